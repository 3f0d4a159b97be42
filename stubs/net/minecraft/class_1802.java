// Stand-in for Minecraft 1.21.11's Items (class_1802); written for running the mod without the game.
package net.minecraft;

/** The items the mod names. */
public final class class_1802 {
	private class_1802() {}

	/** WHITE_STAINED_GLASS_PANE */
	public static final class_1792 field_8736 = new class_1792();
	/** BLACK_STAINED_GLASS_PANE */
	public static final class_1792 field_8157 = new class_1792();
}
