// Stand-in for Minecraft 1.21.11's ClickSlotC2SPacket (class_2813); written for running the mod without the game.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

/** A click on a slot of the open container, kept as it was built. */
public record class_2813(int syncId, int revision, short slot, byte button, class_1713 action,
		Int2ObjectMap<class_10938> changed, class_10938 cursor) implements class_2596 {}
