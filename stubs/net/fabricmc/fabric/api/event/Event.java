// Stand-in for Fabric API's Event; written for running the mod without the game.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Listeners of one event, and an invoker that calls them all in order. */
public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();
	private final Function<List<T>, T> invokerFactory;

	/** @param invokerFactory builds the invoker that calls the given listeners */
	public Event(Function<List<T>, T> invokerFactory) { this.invokerFactory = invokerFactory; }

	/**
	 * Null is accepted here; Fabric API throws at once.
	 */
	public void register(T listener) { listeners.add(listener); }

	public T invoker() { return invokerFactory.apply(List.copyOf(listeners)); }
}
