// Stand-in for Minecraft 1.21.11's MinecraftClient (class_310); written for running the mod without the game.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The one client: the player, the world, the open screen and the parts the mod reaches through it.
 * The host fills the fields in and drives the ticks and frames.
 */
public final class class_310 {
	private static final class_310 INSTANCE = new class_310();

	/** player */
	public class_746 field_1724;
	/** world */
	public class_638 field_1687;
	/** currentScreen */
	public class_437 field_1755;
	/** textRenderer */
	public final class_327 field_1772 = new class_327();

	public class_634 networkHandler;
	public class_1144 soundManager;
	public final class_1041 window = new class_1041();
	private final class_9919 fpsLimiter = new class_9919();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	private class_310() {}

	/** getInstance */
	public static class_310 method_1551() { return INSTANCE; }

	/** setScreen: the new screen gets the GUI size and runs its init. */
	public void method_1507(class_437 screen) {
		// Unlike the game, the old screen's removed() isn't called.
		field_1755 = screen;
		if (screen != null) screen.init(this, window.scaledWidth, window.scaledHeight);
	}

	/** getSoundManager */
	public class_1144 method_1483() { return soundManager; }

	/** getNetworkHandler */
	public class_634 method_1562() { return networkHandler; }

	/** isPaused: never, as on a server. */
	public boolean method_1493() { return false; }

	/** getWindow */
	public class_1041 method_22683() { return window; }

	/** getInactivityFpsLimiter */
	public class_9919 method_61964() { return fpsLimiter; }

	/** Queues work for the client thread. */
	public void execute(Runnable task) { tasks.add(task); }

	/** Runs the queued work; the host calls this on the client thread. */
	public void runTasks() {
		for (Runnable r; (r = tasks.poll()) != null; ) r.run();
	}
}
