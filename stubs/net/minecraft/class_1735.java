// Stand-in for Minecraft 1.21.11's Slot (class_1735); written for running the mod without the game.
package net.minecraft;

/** One slot of a container. */
public final class class_1735 {
	public class_1799 stack;

	public class_1735(class_1799 stack) { this.stack = stack; }

	/** getStack */
	public class_1799 method_7677() { return stack; }
}
