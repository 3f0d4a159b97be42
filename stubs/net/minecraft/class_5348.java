// Stand-in for Minecraft 1.21.11's StringVisitable (class_5348); written for running the mod without the game.
package net.minecraft;

/** Anything that holds text. */
public interface class_5348 {
	String getString();
}
