// Stand-in for Minecraft 1.21.11's SoundInstance (class_1113); written for running the mod without the game.
package net.minecraft;

/** A sound to play. */
public interface class_1113 {
	/** createRandom */
	static class_5819 method_43221() { return new class_5819() {}; }

	/** AttenuationType */
	enum class_1114 {
		/** NONE */
		field_5478
	}
}
