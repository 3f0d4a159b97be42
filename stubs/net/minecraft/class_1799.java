// Stand-in for Minecraft 1.21.11's ItemStack (class_1799); written for running the mod without the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** An item with its data components; a null item is the empty stack. */
public final class class_1799 {
	private final class_1792 item;
	private final Map<class_9331<?>, Object> components = new HashMap<>();

	public class_1799(class_1792 item) { this.item = item; }

	/** isOf */
	public boolean method_31574(class_1792 other) { return item == other; }

	/** get */
	@SuppressWarnings("unchecked")
	public <T> T method_58694(class_9331<T> type) { return (T) components.get(type); }

	/** Sets a component, as the server would. */
	public <T> void set(class_9331<T> type, T value) { components.put(type, value); }
}
