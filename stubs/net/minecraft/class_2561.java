// Stand-in for Minecraft 1.21.11's Text (class_2561); written for running the mod without the game.
package net.minecraft;

/** A piece of chat or screen text. */
public interface class_2561 extends class_5348 {
	/** literal */
	static class_5250 method_43470(String s) { return new class_5250(s); }

	/** empty */
	static class_5250 method_43473() { return new class_5250(""); }

	/** The RGB colour the text carries, or null for none. */
	Integer color();
}
