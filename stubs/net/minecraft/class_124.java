// Stand-in for Minecraft 1.21.11's Formatting (class_124); written for running the mod without the game.
package net.minecraft;

/** Text formatting codes; only the colours the mod uses. */
public enum class_124 {
	field_1054(0xFFFF55),
	field_1060(0x55FF55),
	field_1061(0xFF5555),
	field_1065(0xFFAA00),
	field_1068(0xFFFFFF),
	field_1075(0x55FFFF),
	field_1080(0xAAAAAA);

	private final Integer color;

	class_124(int color) { this.color = color; }

	/** getColorValue: the RGB colour. */
	public Integer method_532() { return color; }

	/** strip: the text without its section-sign codes. */
	public static String method_539(String s) {
		return s == null ? null : s.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
	}
}
