// Stand-in for Minecraft 1.21.11's RenderTickCounter (class_9779); written for running the mod without the game.
package net.minecraft;

/** The frame timing handed to the HUD. */
public interface class_9779 {}
