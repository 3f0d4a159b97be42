package net.beldania.metrognome;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.beldania.metrognome.config.MetrognomeConfig;
import net.beldania.metrognome.config.SongLibrary;
import net.beldania.metrognome.config.SongMemory;
import net.beldania.metrognome.play.Audition;
import net.beldania.metrognome.play.InstrumentGui;
import net.beldania.metrognome.play.PlayController;
import net.beldania.metrognome.util.Fmt;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point for Metrognome: registers the key bindings, the tick and HUD hooks, and holds
 * the play cursor.
 *
 * <p>Keys (rebindable in Controls, "Metrognome" category): B = play/cancel the configured source,
 * H = pause/resume, U = audition, M = the menu. The status line shows while a run is active.
 */
@Environment(EnvType.CLIENT)
public class MetrognomeClient implements ClientModInitializer {

	/** Mod id - also the log namespace. */
	public static final String MOD_ID = "metrognome";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private MetrognomeConfig config;
	private PlayController controller;
	/** The last-seen {@link PlayController.State}, to print the terminal chat line once per run. */
	private PlayController.State lastState = PlayController.State.IDLE;

	/**
	 * The surface last noted open: the library (true), the panel (false), or none noted yet (null).
	 */
	private Boolean lastMenuWasLibrary;

	private class_304 playKey;
	private class_304 pauseKey;
	/** Audition the song locally. */
	private class_304 auditionKey;
	private class_304 guiKey;

	/** Whether the run was already paused when the menu key opened the screen. */
	private boolean pausedBeforeMenu;
	/** The HUD readout of the running / last-finished run (see {@link MetrognomeHud}). */
	private final MetrognomeHud hud = new MetrognomeHud();
	/** Last-seen raw key state, for edge detection on our raw poll. */
	private final Map<class_304, Boolean> rawDown = new IdentityHashMap<>();
	/**
	 * The play cursor: one position, tied to the source by {@link SongMemory#key}. Held in memory
	 * only - it survives switching files and closing the panel, but not a game restart.
	 */
	private String cursorSongKey;
	/**
	 * NaN means no cursor; it is meaningful only while cursorSongKey is non-null, and clearCursor
	 * resets both together.
	 */
	private double cursorSourceSeconds = Double.NaN;
	/** Memo for {@link #keyOf}: the key is recomputed only when the path changes. */
	private String cursorKeyPath;
	/**
	 * Valid only for cursorKeyPath; keyOf overwrites both together, so a stale pairing cannot be
	 * returned.
	 */
	private String cursorKeyCached;

	/** The local audition of the configured song. */
	private Audition audition;

	@Override
	public void onInitializeClient() {
		MetrognomePaths.clearCache(); // temp files from earlier sessions must not pile up
		config = MetrognomeConfig.load();
		controller = new PlayController(config);
		audition = new Audition(config);

		class_304.class_11900 cat = class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, "controls"));
		playKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.metrognome.play", class_3675.class_307.field_1668, GLFW.GLFW_KEY_B, cat));
		pauseKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.metrognome.pause", class_3675.class_307.field_1668, GLFW.GLFW_KEY_H, cat));
		auditionKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.metrognome.audition", class_3675.class_307.field_1668, GLFW.GLFW_KEY_U, cat));
		guiKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.metrognome.gui", class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, cat));

		ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
		HudRenderCallback.EVENT.register(this::onHud);
		// A live run can't outlive its connection: abort it - whatever already played, played.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			if (controller.isRunning()) {
				LOGGER.warn("[Metrognome] disconnected mid-song - aborting (whatever already played, played)");
				controller.abort("disconnected");
			}
			// audition is client-only; stop it too
			audition.stop();
		});
		LOGGER.info("[Metrognome] client initialized (press M for the menu, B to play, U to audition)");
	}

	public MetrognomeConfig config() { return config; }

	public void saveConfig() { config.save(); }

	/** Re-read the config from disk. */
	public void reloadConfig() { config.copyFrom(MetrognomeConfig.load()); }

	/** The remembered play cursor (source seconds) for {@code sourcePath}, or NaN if none. */
	public double cursorFor(String sourcePath) {
		if (cursorSongKey == null || sourcePath == null || sourcePath.isBlank()) return Double.NaN;
		// The cursor applies only to the source whose SongMemory key matches, so switching files
		// hides it without clearing it, and switching back restores it.
		return cursorSongKey.equals(keyOf(sourcePath)) ? cursorSourceSeconds : Double.NaN;
	}

	/** Set the play cursor, in SOURCE seconds - what the timeline works in. No-op on nothing to hang it on. */
	public void setCursor(String sourcePath, double srcSeconds) {
		// A NaN position is refused here, so a set cursor always carries a number and NaN stays
		// reserved for "no cursor".
		if (sourcePath == null || sourcePath.isBlank() || Double.isNaN(srcSeconds)) return;
		cursorSongKey = keyOf(sourcePath);
		cursorSourceSeconds = srcSeconds;
	}

	/** Forget the play cursor - the timeline's right-click. Play-from restarts from the top. */
	public void clearCursor() {
		cursorSongKey = null;
		cursorSourceSeconds = Double.NaN;
	}

	private String keyOf(String sourcePath) {
		// memoized: only recompute when the path changed
		if (!sourcePath.equals(cursorKeyPath)) {
			cursorKeyPath = sourcePath;
			cursorKeyCached = SongMemory.key(sourcePath);
		}
		return cursorKeyCached;
	}

	public boolean running() { return controller.isRunning(); }

	public boolean isPaused() { return controller.isPaused(); }

	/** A no-side-effect dry run of the configured source - what the GUI shows before you click Play. */
	public PlayController.Preview preview() {
		// A fresh controller, so previewing never touches the live run's state.
		return new PlayController(config).preview();
	}

	/** Start a run with the current config. For the menu / key. */
	public void startRun() {
		// Stopping the audition comes first, so the two never sound together.
		stopAudition(); // no audition alongside a run
		// A new controller per run drops the previous run's position and state; the HUD and the
		// terminal chat line then see this run's state change.
		controller = new PlayController(config);
		// With no cursor for this source, cursorFor gives NaN, which is what start receives.
		controller.start(cursorFor(config.sourcePath())); // starts from the play cursor, when one is set
	}

	public void cancelRun() {
		if (controller.isRunning()) {
			chat("stopped at " + controller.position() + "/" + controller.runTotal(), class_124.field_1065);
		}
		// Cancel runs even when nothing is running, while the chat line is printed only for a live
		// run.
		controller.cancel();
	}

	public void pauseRun() { controller.pause(); }

	public void resumeRun() { controller.resume(); }

	/**
	 * Start auditioning the configured source locally, from the play cursor when one is set.
	 */
	public void startAudition() {
		PlayController.Preview p = preview();
		if (!p.ok() || p.score() == null) {
			LOGGER.warn("[Metrognome] audition not started: {}", p.summary());
			return;
		}
		// Audition from the cursor, not from 0. Nothing to hear at or after the cursor - say so and stop.
		int idx = 0;
		double cur = cursorFor(config.sourcePath());
		if (!Double.isNaN(cur) && p.timeMap() != null) {
			// The cursor is in source seconds, matching what the time map is indexed by; a
			// negative result means no note lies at or after it.
			idx = p.timeMap().firstIndexAtOrAfterSource(cur);
			if (idx < 0) {
				// A zero or negative tempo scale is treated as 1.0, which also keeps the division
				// below finite. For example, a cursor of 90 s at scale 1.5 is logged as 60 s.
				double scale = config.tempoScale > 0 ? config.tempoScale : 1.0;
				LOGGER.warn("[Metrognome] audition not started: nothing to audition at or after {} - right-click the timeline to clear the start cursor, or un-mute a track", Fmt.mmss(cur / scale));
				return;
			}
		}
		// The open instrument GUI's instrument, if one is open.
		audition.startFrom(p.score(), auditionTimbre(""), idx);
	}

	/**
	 * The instrument of the open instrument GUI, or {@code fallbackInstrument} when none is open.
	 */
	public String auditionTimbre(String fallbackInstrument) {
		InstrumentGui.Handle h = InstrumentGui.find();
		return h == null ? fallbackInstrument : h.instrumentName();
	}

	public void stopAudition() { audition.stop(); }

	/** The live audition, for the HUD/menu progress readout. */
	public Audition audition() { return audition; }

	/** The live controller, for the HUD/menu status readout. */
	public PlayController controller() { return controller; }

	/**
	 * Remember which surface was last open, so the menu key reopens it.
	 */
	public void noteSurface(boolean library) { lastMenuWasLibrary = library; }

	/**
	 * Open the panel while a run is active; otherwise the surface last noted, or, when none was
	 * noted, the library if it has songs.
	 */
	public void openScreen() {
		// While a run is active the panel always opens. An explicitly noted surface wins over the
		// library-has-songs default, so a noted false keeps opening the panel even when the
		// library has songs.
		boolean library = !controller.isRunning()
				&& (lastMenuWasLibrary != null ? lastMenuWasLibrary : !SongLibrary.isEmpty());
		if (library) {
			class_310.method_1551().method_1507(new MetrognomeLibraryScreen(this));
		} else {
			class_310.method_1551().method_1507(new MetrognomeScreen(this, pausedBeforeMenu));
		}
	}

	/** One-line status to the player's own chat (not broadcast). */
	public static void chat(String msg, class_124 color) {
		class_746 player = class_310.method_1551().field_1724;
		if (player != null) {
			player.method_7353(class_2561.method_43470("[Metrognome] " + msg).method_27692(color), false);
		}
	}

	private void onTick(class_310 mc) {
		// The controller ticks before the world check, so a run keeps advancing even when there is
		// no player.
		controller.tick();
		if (mc.field_1724 == null) return; // no keys, no chat, outside a world
		if (pressed(mc, guiKey)) {
			// Record whether the run was already paused before the menu pauses it.
			pausedBeforeMenu = controller.isPaused();
			if (controller.isRunning()) controller.pause();
			// Not running: re-read the config so the menu shows what is on disk.
			else reloadConfig();
			openScreen();
		}
		if (pressed(mc, auditionKey)) {
			if (audition.isPlaying()) stopAudition();
			else { reloadConfig(); startAudition(); }
		}
		if (pressed(mc, playKey)) {
			if (controller.isRunning()) cancelRun();
			else {
				// Reload so the configured source is the one on disk.
				reloadConfig();
				startRun();
			}
		}
		// The pause key does nothing unless a run is active.
		if (pressed(mc, pauseKey) && controller.isRunning()) {
			if (controller.isPaused()) resumeRun(); else pauseRun();
		}
		// One terminal chat line when a run ends (failed/done). IDLE (after cancel) is silent;
		// cancelRun prints its own line.
		PlayController.State st = controller.state();
		// The state is tracked on every tick, including IDLE, so a later DONE or FAILED after a
		// restart counts as a new transition.
		if (st != lastState) {
			if (st == PlayController.State.FAILED) chat(controller.status(), class_124.field_1061);
			else if (st == PlayController.State.DONE) chat(controller.status(), class_124.field_1060);
			lastState = st;
		}
	}

	/**
	 * Whether {@code kb} fired this tick: drains the vanilla press queue, and also counts a raw
	 * key-down edge of the bound key while an instrument GUI is open.
	 */
	private boolean pressed(class_310 mc, class_304 kb) {
		boolean fired = false;
		while (kb.method_1436()) fired = true;
		// Physical state of the bound key (keyboard keys only).
		class_3675.class_306 key = KeyBindingHelper.getBoundKeyOf(kb);
		// An unbound key never reads as down, and a mouse binding is excluded because only
		// keyboard keys are polled here.
		boolean down = !kb.method_1415()
				&& key.method_1442() == class_3675.class_307.field_1668
				&& class_3675.method_15987(mc.method_22683(), key.method_1444());
		// The state is stored for every key on every tick, so the edge is measured against the
		// previous tick whether or not a GUI was open.
		boolean was = rawDown.getOrDefault(kb, false);
		rawDown.put(kb, down);
		// The raw edge is counted only while an instrument GUI is open, where it stands in for
		// vanilla presses that do not reach the key binding.
		return fired || (down && !was && InstrumentGui.find() != null);
	}

	private void onHud(class_332 ctx, class_9779 tickCounter) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return;
		// Per-frame hooks for the run and the audition.
		controller.onFrame();
		audition.onFrame();
		// The extra call below is made only while something is scheduled.
		boolean scheduled = controller.isRunning() || audition.isPlaying();
		if (scheduled) {
			mc.method_61964().method_61939();
		}
		hud.render(ctx, mc, controller, audition, pauseKey);
	}
}
