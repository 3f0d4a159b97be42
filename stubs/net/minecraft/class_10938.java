// Stand-in for Minecraft 1.21.11's hashed item stack (class_10938); written for running the mod without the game.
package net.minecraft;

/** An item stack as a click packet carries it: a hash of its item and components. */
public record class_10938(int hash) {
	/** The hasher the network handler hands out (the real type's name is not in the mod's table). */
	@FunctionalInterface
	public interface Hasher {
		int hash(class_1799 stack);
	}

	/** fromItemStack */
	public static class_10938 method_68853(class_1799 stack, Hasher hasher) { return new class_10938(hasher.hash(stack)); }
}
