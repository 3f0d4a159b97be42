// Stand-in for Minecraft 1.21.11's ClientWorld (class_638); written for running the mod without the game.
package net.minecraft;

/** The world the player is in. */
public final class class_638 {}
