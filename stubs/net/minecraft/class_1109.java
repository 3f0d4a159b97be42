// Stand-in for Minecraft 1.21.11's PositionedSoundInstance (class_1109); written for running the mod without the game.
package net.minecraft;

/** A sound at a place, with its volume and pitch. */
public final class class_1109 implements class_1113 {
	private final class_2960 id;
	private final float volume;
	private final float pitch;

	public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
			int delay, class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
		// Keeps only id, volume and pitch.
		this.id = id;
		this.volume = volume;
		this.pitch = pitch;
	}

	public class_2960 id() { return id; }

	public float volume() { return volume; }

	public float pitch() { return pitch; }
}
