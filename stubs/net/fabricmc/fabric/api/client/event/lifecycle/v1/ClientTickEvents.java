// Stand-in for Fabric API's ClientTickEvents; written for running the mod without the game.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Client tick events. */
public final class ClientTickEvents {
	private ClientTickEvents() {}

	/** At the end of every client tick, 20 times a second. */
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>(listeners -> client -> {
		for (EndTick l : listeners) l.onEndTick(client);
	});

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(class_310 client);
	}
}
