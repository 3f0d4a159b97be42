// Stand-in for Minecraft 1.21.11's Tooltip (class_7919); written for running the mod without the game.
package net.minecraft;

/** A widget's hover text. */
public final class class_7919 {
	private final class_2561 content;

	private class_7919(class_2561 content) { this.content = content; }

	/** of */
	public static class_7919 method_47407(class_2561 content) { return new class_7919(content); }

	public class_2561 content() { return content; }
}
