// Stand-in for Minecraft 1.21.11's SlotActionType (class_1713); written for running the mod without the game.
package net.minecraft;

/** How a slot is clicked. */
public enum class_1713 {
	/** PICKUP: a plain click */
	field_7790,
	/** QUICK_MOVE: a shift-click */
	field_7794;

	/** The readable name, for the host's printout. */
	public String readable() { return this == field_7790 ? "PICKUP" : "QUICK_MOVE"; }
}
