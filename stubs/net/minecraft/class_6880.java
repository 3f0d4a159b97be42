// Stand-in for Minecraft 1.21.11's RegistryEntry (class_6880); written for running the mod without the game.
package net.minecraft;

/** A registered value. */
@FunctionalInterface
public interface class_6880<T> {
	/** value */
	T comp_349();
}
