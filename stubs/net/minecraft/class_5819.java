// Stand-in for Minecraft 1.21.11's Random (class_5819); written for running the mod without the game.
package net.minecraft;

/** A random source handed to a sound. */
public interface class_5819 {}
