// Stand-in for Minecraft 1.21.11's ClickableWidget (class_339); written for running the mod without the game.
package net.minecraft;

/** A widget with bounds, a label, a tooltip and an active flag. */
public abstract class class_339 {
	private final int x, y, width, height;
	/** active */
	public boolean field_22763 = true;
	/** visible */
	public boolean field_22764 = true;
	private class_2561 message;
	private class_7919 tooltip;
	private boolean focused;

	protected class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	/** setMessage */
	public void method_25355(class_2561 message) { this.message = message; }

	public class_2561 getMessage() { return message; }

	/** setTooltip */
	public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }

	public class_7919 getTooltip() { return tooltip; }

	/** onClick */
	public void method_25348(class_11909 click, boolean doubled) {}

	/** isValidClickButton: the left button only. */
	protected boolean method_25351(class_11910 input) { return input.comp_4801() == 0; }

	/** onRelease */
	public void method_25357(class_11909 click) {}

	/** isFocused */
	public boolean method_25370() { return focused; }

	public void setFocused(boolean focused) { this.focused = focused; }

	/** isMouseOver */
	public boolean method_25405(double mouseX, double mouseY) {
		return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	/**
	 * Unlike the game's widget, which plays its button-click sound before calling onClick, this
	 * stub calls onClick with no sound.
	 */
	public boolean mouseClicked(class_11909 click, boolean doubled) {
		if (!method_25351(click.input()) || !method_25405(click.comp_4798(), click.comp_4799())) return false;
		method_25348(click, doubled);
		return true;
	}

	public boolean mouseReleased(class_11909 click) {
		if (!method_25351(click.input())) return false;
		method_25357(click);
		return true;
	}

	/** render: the label, centred. */
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		if (!field_22764) return;
		class_327 tr = class_310.method_1551().field_1772;
		String s = message.getString();
		ctx.method_51433(tr, s, x + (width - tr.method_1727(s)) / 2, y + (height - 8) / 2,
				field_22763 ? 0xFFFFFF : 0xA0A0A0, true);
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }
}
