// Stand-in for Minecraft 1.21.11's GenericContainerScreenHandler (class_1707); written for running the mod without the game.
package net.minecraft;

/** A chest of 9-slot rows; the player's own inventory slots are left out. */
public final class class_1707 extends class_1703 {
	private final int rows;

	public class_1707(int syncId, int rows) {
		super(syncId);
		this.rows = rows;
		for (int i = 0; i < rows * 9; i++) field_7761.add(new class_1735(new class_1799(null)));
	}

	/** getRows */
	public int method_17388() { return rows; }
}
