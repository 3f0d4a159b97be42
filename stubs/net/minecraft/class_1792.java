// Stand-in for Minecraft 1.21.11's Item (class_1792); written for running the mod without the game.
package net.minecraft;

/** A kind of item. */
public final class class_1792 {}
