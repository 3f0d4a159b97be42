// Stand-in for Minecraft 1.21.11's ClientPlayerEntity (class_746); written for running the mod without the game.
package net.minecraft;

import java.util.function.Consumer;

/** The local player: its open container and its chat. */
public final class class_746 {
	/** currentScreenHandler */
	public class_1703 field_7512;
	/**
	 * Overlay messages land in chat too, while Minecraft shows them above the hotbar.
	 */
	private final Consumer<class_2561> chat;

	/** @param chat where the player's own chat lines go */
	public class_746(Consumer<class_2561> chat) { this.chat = chat; }

	/** sendMessage */
	public void method_7353(class_2561 message, boolean overlay) { chat.accept(message); }
}
