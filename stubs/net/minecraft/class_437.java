// Stand-in for Minecraft 1.21.11's Screen (class_437); written for running the mod without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen: its title, size and widgets. A click goes to the widget under the pointer, Escape
 * closes, and render draws the widgets.
 */
public class class_437 {
	/** width */
	public int field_22789;
	/** height */
	public int field_22790;
	/** textRenderer */
	protected class_327 field_22793;
	protected class_310 client;
	private final class_2561 title;
	private final List<class_339> children = new ArrayList<>();
	private class_339 focused;

	protected class_437(class_2561 title) { this.title = title; }

	/** Takes the client and the GUI size, drops the old widgets and runs {@link #method_25426}. */
	public final void init(class_310 client, int width, int height) {
		this.client = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		children.clear();
		focused = null;
		method_25426();
	}

	/** init */
	protected void method_25426() {}

	/** render */
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		for (class_339 w : children) w.method_25394(ctx, mouseX, mouseY, delta);
	}

	/** close */
	public void method_25419() { client.method_1507(null); }

	/** shouldPause */
	public boolean method_25421() { return true; }

	/** getTitle */
	public class_2561 method_25440() { return title; }

	/** addDrawableChild */
	protected <T extends class_339> T method_37063(T widget) {
		children.add(widget);
		return widget;
	}

	/** keyPressed: Escape closes. */
	public boolean method_25404(class_11908 input) {
		// Escape (GLFW key 256) always closes here. Minecraft first asks shouldCloseOnEsc, and
		// also moves focus on Tab and the arrow keys.
		if (input.comp_4795() == 256) {
			method_25419();
			return true;
		}
		return false;
	}

	/** mouseClicked: the first widget that takes the click gets the focus. */
	public boolean method_25402(class_11909 click, boolean doubled) {
		for (class_339 w : List.copyOf(children)) {
			if (w.mouseClicked(click, doubled)) {
				setFocused(w);
				return true;
			}
		}
		return false;
	}

	/** The release after a click goes to the focused widget. */
	public boolean mouseReleased(class_11909 click) {
		return focused != null && focused.mouseReleased(click);
	}

	/** mouseScrolled */
	public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

	public List<class_339> children() { return children; }

	public void setFocused(class_339 widget) {
		if (focused != null) focused.setFocused(false);
		focused = widget;
		if (widget != null) widget.setFocused(true);
	}
}
