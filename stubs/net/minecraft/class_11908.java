// Stand-in for Minecraft 1.21.11's KeyInput (class_11908); written for running the mod without the game.
package net.minecraft;

/** A key press: its GLFW key code. */
public record class_11908(int comp_4795) {}
