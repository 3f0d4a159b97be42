// Stand-in for Minecraft 1.21.11's ScreenHandler (class_1703); written for running the mod without the game.
package net.minecraft;

/** An open container: its slots, sync id and revision. */
public abstract class class_1703 {
	/** slots */
	public final class_2371<class_1735> field_7761 = new class_2371<>();
	/** syncId */
	public final int field_7763;
	/**
	 * No setter, so the cursor stays empty.
	 */
	private final class_1799 cursor = new class_1799(null);

	protected class_1703(int syncId) { this.field_7763 = syncId; }

	/** getSlot */
	public class_1735 method_7611(int index) { return field_7761.get(index); }

	/** getCursorStack */
	public class_1799 method_34255() { return cursor; }

	/** getRevision */
	public int method_37421() { return 0; }
}
