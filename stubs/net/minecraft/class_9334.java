// Stand-in for Minecraft 1.21.11's DataComponentTypes (class_9334); written for running the mod without the game.
package net.minecraft;

/** The data components the mod reads. */
public final class class_9334 {
	private class_9334() {}

	/** CUSTOM_NAME */
	public static final class_9331<class_2561> field_49631 = new class_9331<>();
}
