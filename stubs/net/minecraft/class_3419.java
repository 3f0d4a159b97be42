// Stand-in for Minecraft 1.21.11's SoundCategory (class_3419); written for running the mod without the game.
package net.minecraft;

/** The volume slider a sound answers to. */
public enum class_3419 {
	/** RECORDS */
	field_15247
}
