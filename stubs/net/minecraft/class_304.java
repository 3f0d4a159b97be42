// Stand-in for Minecraft 1.21.11's KeyBinding (class_304); written for running the mod without the game.
package net.minecraft;

/** A named key binding in a controls category; presses queue up until drained. */
public class class_304 {
	private final String translationKey;
	private final class_3675.class_306 key;
	private final class_11900 category;
	private int timesPressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
		// Unlike the game's constructor, nothing here indexes the binding by id or key.
		this.translationKey = translationKey;
		this.key = new class_3675.class_306(type, code);
		this.category = category;
	}

	/** wasPressed: drains one queued press. */
	public boolean method_1436() {
		if (timesPressed == 0) return false;
		timesPressed--;
		return true;
	}

	/** isUnbound */
	public boolean method_1415() { return key.method_1444() == -1; }

	/** getBoundKeyLocalizedText */
	public class_2561 method_16007() { return class_2561.method_43470(Character.toString(key.method_1444())); }

	/** Queues a press, as the game does when the bound key goes down. */
	public void press() { timesPressed++; }

	public class_3675.class_306 boundKey() { return key; }

	public String translationKey() { return translationKey; }

	public class_11900 category() { return category; }

	/** Category */
	public record class_11900(class_2960 id) {
		/** create */
		public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
	}
}
