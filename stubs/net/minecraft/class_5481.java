// Stand-in for Minecraft 1.21.11's OrderedText (class_5481); written for running the mod without the game.
package net.minecraft;

/** One laid-out line of text, as TextRenderer.wrapLines gives it. */
public interface class_5481 {
	/**
	 * Minecraft's OrderedText has no getString.
	 */
	String getString();
}
