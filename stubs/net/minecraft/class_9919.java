// Stand-in for Minecraft 1.21.11's InactivityFpsLimiter (class_9919); written for running the mod without the game.
package net.minecraft;

/** Keeps the frame rate up while there is input; the host always runs at full rate. */
public final class class_9919 {
	/** onInput */
	public void method_61939() {}
}
