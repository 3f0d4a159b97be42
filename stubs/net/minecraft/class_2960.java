// Stand-in for Minecraft 1.21.11's Identifier (class_2960); written for running the mod without the game.
package net.minecraft;

/** A namespaced id such as {@code minecraft:block.note_block.harp}. */
public record class_2960(String namespace, String path) {
	/** of */
	public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

	@Override public String toString() { return namespace + ":" + path; }
}
