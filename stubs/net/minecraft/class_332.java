// Stand-in for Minecraft 1.21.11's DrawContext (class_332); written for running the mod without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** One frame's drawing: it keeps the text drawn (what, where, which colour) for the host to show. */
public final class class_332 {
	/** A text drawn this frame; colour is RGB. */
	public record Drawn(String text, int x, int y, int color) {}

	public final List<Drawn> drawn = new ArrayList<>();
	/** The scissor's top and bottom, or null; text outside it isn't seen. */
	private int[] scissor;

	/** drawTextWithShadow */
	public void method_27535(class_327 tr, class_2561 text, int x, int y, int color) {
		method_51439(tr, text, x, y, color, true);
	}

	/** drawText */
	public void method_51439(class_327 tr, class_2561 text, int x, int y, int color, boolean shadow) {
		add(text.getString(), x, y, text.color() != null ? text.color() : color);
	}

	/** drawText */
	public void method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
		add(text, x, y, color);
	}

	/** fill */
	public void method_25294(int x1, int y1, int x2, int y2, int color) {}

	/** enableScissor */
	public void method_44379(int x1, int y1, int x2, int y2) { scissor = new int[] {y1, y2}; }

	/** disableScissor */
	public void method_44380() { scissor = null; }

	/** drawOrderedTooltip */
	public void method_51447(class_327 tr, List<class_5481> lines, int x, int y) {
		for (int i = 0; i < lines.size(); i++) add(lines.get(i).getString(), x + 12, y - 12 + 10 * i, 0xFFFFFF);
	}

	private void add(String text, int x, int y, int color) {
		// Only the text's top y is tested; the game clips pixels in both axes.
		if (scissor != null && (y < scissor[0] || y >= scissor[1])) return;
		drawn.add(new Drawn(text, x, y, color & 0xFFFFFF));
	}
}
