// Stand-in for Minecraft 1.21.11's HandledScreen (class_465); written for running the mod without the game.
package net.minecraft;

/** The screen of an open container, such as the server's Instruments chest. */
public class class_465<T extends class_1703> extends class_437 {
	private final T handler;

	public class_465(T handler, class_2561 title) {
		super(title);
		this.handler = handler;
	}

	/** getScreenHandler */
	public T method_17577() { return handler; }

	/** close: the player closes the container too. */
	@Override
	public void method_25419() {
		// Unlike Minecraft, no close packet goes to the server.
		if (client.field_1724 != null) client.field_1724.field_7512 = null;
		super.method_25419();
	}
}
