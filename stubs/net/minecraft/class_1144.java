// Stand-in for Minecraft 1.21.11's SoundManager (class_1144); written for running the mod without the game.
package net.minecraft;

import java.util.function.Consumer;

/** Plays sounds: each one goes to the host. */
public final class class_1144 {
	private final Consumer<class_1113> speaker;

	/** @param speaker what receives the sounds */
	public class_1144(Consumer<class_1113> speaker) { this.speaker = speaker; }

	/** play */
	public void method_4873(class_1113 sound) { speaker.accept(sound); }
}
