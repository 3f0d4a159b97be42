// Stand-in for Minecraft 1.21.11's SoundEvents (class_3417); written for running the mod without the game.
package net.minecraft;

/** The note-block sounds. */
public final class class_3417 {
	private class_3417() {}

	public static final class_6880<class_3414> field_15114 = noteBlock("harp");
	public static final class_6880<class_3414> field_15047 = noteBlock("basedrum");
	public static final class_6880<class_3414> field_14708 = noteBlock("snare");
	public static final class_6880<class_3414> field_15204 = noteBlock("hat");
	public static final class_6880<class_3414> field_14624 = noteBlock("bass");
	public static final class_6880<class_3414> field_14989 = noteBlock("flute");
	public static final class_6880<class_3414> field_14793 = noteBlock("bell");
	public static final class_6880<class_3414> field_14903 = noteBlock("guitar");
	public static final class_6880<class_3414> field_14725 = noteBlock("chime");
	public static final class_6880<class_3414> field_14776 = noteBlock("xylophone");
	public static final class_6880<class_3414> field_18308 = noteBlock("iron_xylophone");
	public static final class_6880<class_3414> field_18309 = noteBlock("cow_bell");
	public static final class_6880<class_3414> field_18310 = noteBlock("didgeridoo");
	public static final class_6880<class_3414> field_18311 = noteBlock("bit");
	public static final class_6880<class_3414> field_18312 = noteBlock("banjo");
	public static final class_6880<class_3414> field_14622 = noteBlock("pling");

	/**
	 * Each sound here is wrapped in a plain lambda; the game instead registers its note-block
	 * sounds in the sound-event registry.
	 */
	private static class_6880<class_3414> noteBlock(String name) {
		class_3414 sound = new class_3414(class_2960.method_60655("minecraft", "block.note_block." + name));
		return () -> sound;
	}
}
