// Stand-in for Minecraft 1.21.11's InputUtil (class_3675); written for running the mod without the game.
package net.minecraft;

/** Keys and the window's key-down table. */
public final class class_3675 {
	private class_3675() {}

	/** isKeyPressed */
	public static boolean method_15987(class_1041 window, int code) { return window.keysDown.contains(code); }

	/** Key */
	public static final class class_306 {
		private final class_307 type;
		private final int code;

		public class_306(class_307 type, int code) {
			this.type = type;
			this.code = code;
		}

		/** getCategory */
		public class_307 method_1442() { return type; }

		/** getCode */
		public int method_1444() { return code; }
	}

	/** Type */
	public enum class_307 {
		/** KEYSYM */
		field_1668
	}
}
