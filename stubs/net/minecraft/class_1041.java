// Stand-in for Minecraft 1.21.11's Window (class_1041); written for running the mod without the game.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** The game window: its scaled GUI size and which keys are down. */
public final class class_1041 {
	public int scaledWidth = 640;
	public int scaledHeight = 360;
	/** GLFW key codes held down right now. */
	public final Set<Integer> keysDown = new HashSet<>();
}
