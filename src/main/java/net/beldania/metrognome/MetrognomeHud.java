package net.beldania.metrognome;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.beldania.metrognome.play.Audition;
import net.beldania.metrognome.play.PlayController;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The corner readout while a song is running / just finished - the status line, the position
 * count, and the audition progress. Split out so {@link MetrognomeClient} wires the hook and this
 * draws.
 */
@Environment(EnvType.CLIENT)
public final class MetrognomeHud {

	/** How long a DONE/FAILED run stays shown before the readout retires. */
	private static final long TERMINAL_LINGER_MS = 4_000;

	/** Last-seen state, to stamp the moment a run turns terminal. */
	private PlayController.State lastState = PlayController.State.IDLE;
	private long terminalSinceMs;

	public void render(class_332 ctx, class_310 mc, PlayController controller, Audition audition,
			class_304 pauseKey) {
		// Linger past a terminal state for a while so you see the result, then retire. The rising edge
		// into a terminal state stamps the clock.
		PlayController.State st = controller.state();
		if (st != lastState) {
			lastState = st;
			// The clock is stamped only on entry into DONE or FAILED, so repeated frames in the
			// same terminal state do not extend the linger.
			if (st == PlayController.State.DONE || st == PlayController.State.FAILED) terminalSinceMs = now();
		}
		boolean terminal = st == PlayController.State.DONE || st == PlayController.State.FAILED;
		boolean showRun = st != PlayController.State.IDLE
				&& (!terminal || now() - terminalSinceMs <= TERMINAL_LINGER_MS);
		boolean auditioning = audition.isPlaying();
		// Show NOTHING when neither a recent run NOR an audition is live.
		if (!showRun && !auditioning) return;

		int x = 6, y = 6;
		boolean paused = controller.isPaused();
		class_124 col; String head;
		// With an audition only, the header is the audition line rather than the run status.
		if (!showRun) { col = class_124.field_1054; head = "Metrognome: auditioning (local only)"; }
		else {
			// Paused overrides the state colour.
			col = paused ? class_124.field_1065 : switch (st) {
				case FAILED -> class_124.field_1061;
				case DONE -> class_124.field_1060;
				default -> class_124.field_1075;
			};
			head = paused
					? "Metrognome [PAUSED, " + pauseKey.method_16007().getString() + " to resume]: " + controller.status()
					: "Metrognome: " + controller.status();
		}
		ctx.method_27535(mc.field_1772, class_2561.method_43470(head).method_27692(col), x, y, -1);
		String detail = null;
		// The strike count line is shown only when the run has a positive total; otherwise only
		// the audition detail can appear.
		if (showRun && controller.total() > 0) {
			detail = controller.position() + "/" + controller.runTotal() + " strikes  (" + controller.progress() + "%)";
			if (auditioning) detail += "   audition " + audition.progress() + "%";
		} else if (auditioning) detail = "audition " + audition.progress() + "%";
		if (detail != null) {
			ctx.method_27535(mc.field_1772, class_2561.method_43470(detail).method_27692(class_124.field_1080), x, y + 11, -1);
		}
	}

	/**
	 * nanoTime is monotonic, so the linger is unaffected by wall-clock changes; it is good only
	 * for differences.
	 */
	private static long now() { return System.nanoTime() / 1_000_000; }
}
