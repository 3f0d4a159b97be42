// Stand-in for Fabric API's KeyBindingHelper; written for running the mod without the game.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Registers mod key bindings with the game's controls. */
public final class KeyBindingHelper {
	private KeyBindingHelper() {}

	/** The bindings registered so far, in order. */
	public static final List<class_304> REGISTERED = new ArrayList<>();

	public static class_304 registerKeyBinding(class_304 binding) {
		// Duplicates are kept here; Fabric API rejects them.
		REGISTERED.add(binding);
		return binding;
	}

	public static class_3675.class_306 getBoundKeyOf(class_304 binding) { return binding.boundKey(); }
}
