// Stand-in for Minecraft 1.21.11's MutableText (class_5250); written for running the mod without the game.
package net.minecraft;

/** Plain text with one colour. */
public final class class_5250 implements class_2561 {
	private final String text;
	private Integer color;

	class_5250(String text) { this.text = text; }

	/** formatted */
	public class_5250 method_27692(class_124 f) {
		// Only the colour is kept, while Minecraft also keeps styles such as bold.
		color = f.method_532();
		return this;
	}

	/** withColor */
	public class_5250 method_54663(int rgb) {
		color = rgb & 0xFFFFFF;
		return this;
	}

	@Override public String getString() { return text; }

	@Override public Integer color() { return color; }

	@Override public String toString() { return text; }
}
