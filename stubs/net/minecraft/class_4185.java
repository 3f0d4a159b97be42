// Stand-in for Minecraft 1.21.11's ButtonWidget (class_4185); written for running the mod without the game.
package net.minecraft;

/** A button: a click runs its press action. */
public abstract class class_4185 extends class_339 {
	/** DEFAULT_NARRATION_SUPPLIER */
	protected static final class_7841 field_40754 = new class_7841() {};
	private final class_4241 onPress;

	/**
	 * This stub ignores the narration argument and never stores it, unlike Minecraft's
	 * ButtonWidget, which keeps the narration supplier to build the button's narration.
	 */
	protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
		super(x, y, width, height, message);
		this.onPress = onPress;
	}

	/** builder */
	public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

	@Override
	public void method_25348(class_11909 click, boolean doubled) { onPress.onPress(this); }

	/** The concrete text button. */
	public static class class_12231 extends class_4185 {
		public class_12231(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
			super(x, y, width, height, message, onPress, narration);
		}
	}

	/** PressAction */
	@FunctionalInterface
	public interface class_4241 {
		void onPress(class_4185 button);
	}

	/** NarrationSupplier */
	public interface class_7841 {}

	/** Builder */
	public static final class class_7840 {
		private final class_2561 message;
		private final class_4241 onPress;
		private int x, y, width = 150, height = 20;
		private class_7919 tooltip;

		private class_7840(class_2561 message, class_4241 onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		/** dimensions */
		public class_7840 method_46434(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			return this;
		}

		/** tooltip */
		public class_7840 method_46436(class_7919 tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		/** build */
		public class_4185 method_46431() {
			class_4185 b = new class_12231(x, y, width, height, message, onPress, field_40754);
			b.method_47400(tooltip);
			return b;
		}
	}
}
