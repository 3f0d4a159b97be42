// Stand-in for Minecraft 1.21.11's TextRenderer (class_327); written for running the mod without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Measures and lays out text at a fixed 6 px a character. */
public final class class_327 {
	private static final int CHAR_W = 6;

	/** getWidth */
	public int method_1727(String s) { return s.length() * CHAR_W; }

	/** trimToWidth */
	public String method_27523(String s, int width) {
		int n = Math.max(0, width / CHAR_W);
		return s.length() <= n ? s : s.substring(0, n);
	}

	/** wrapLines: breaks at spaces so each line fits the width. */
	public List<class_5481> method_1728(class_5348 text, int width) {
		int max = Math.max(1, width / CHAR_W);
		List<class_5481> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.getString().split(" ")) {
			// A word wider than the line stays whole; the game splits it.
			if (line.length() > 0 && line.length() + 1 + word.length() > max) {
				String done = line.toString();
				out.add(() -> done);
				line.setLength(0);
			}
			if (line.length() > 0) line.append(' ');
			line.append(word);
		}
		String last = line.toString();
		out.add(() -> last);
		return out;
	}
}
