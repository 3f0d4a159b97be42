// Stand-in for Minecraft 1.21.11's MouseInput (class_11910); written for running the mod without the game.
package net.minecraft;

/** A mouse button: 0 left, 1 right. */
public record class_11910(int comp_4801) {}
