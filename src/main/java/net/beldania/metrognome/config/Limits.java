package net.beldania.metrognome.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The numeric input ranges and defaults in one place.
 */
@Environment(EnvType.CLIENT)
public final class Limits {
	private Limits() {}

	/** An integer parameter's range, default, step and big step. */
	@Environment(EnvType.CLIENT)
	public record IntLimit(int min, int max, int def, int step, int bigStep) {
		public int clamp(int v) {
			// Assumes min <= max; with TRANSPOSE, 60 clamps to 48 and -60 to -48.
			return Math.max(min, Math.min(max, v));
		}
	}

	// --- Transpose (semitones, ±4 octaves) ---
	public static final IntLimit TRANSPOSE = new IntLimit(-48, 48, 0, 1, 12);

	// --- Tempo scale (× of the MIDI's own tempo) ---
	public static final double TEMPO_SCALE_MIN = 0.25;
	public static final double TEMPO_SCALE_MAX = 4.0;
	public static final double TEMPO_SCALE_DEFAULT = 1.0;
	// BPM units for the absolute tempo widgets.
	public static final double TEMPO_BPM_MIN = 20;
	public static final double TEMPO_BPM_MAX = 400;
	public static final double TEMPO_STEP_BPM = 5;
	public static final double TEMPO_BIG_STEP_BPM = 25;

	// --- Audition volume ---
	public static final double VOLUME_DEFAULT = 1.0;

	public static double clampTempoScale(double s) {
		// NaN, infinities, zero and negatives fall back to 1.0 rather than clamping to the
		// minimum.
		if (!Double.isFinite(s) || s <= 0) return TEMPO_SCALE_DEFAULT;
		// 0.1 becomes 0.25 and 10 becomes 4.0.
		return Math.max(TEMPO_SCALE_MIN, Math.min(TEMPO_SCALE_MAX, s));
	}

	public static double clampTempoBpm(double bpm) {
		// Unlike the scale clamp there is no NaN guard here; a NaN input passes through.
		return Math.max(TEMPO_BPM_MIN, Math.min(TEMPO_BPM_MAX, bpm));
	}

	public static double clampVolume(double v) {
		// NaN and infinities go to the default; finite values clamp into 0.0-1.0, so 1.5 becomes
		// 1.0.
		if (!Double.isFinite(v)) return VOLUME_DEFAULT;
		return Math.max(0.0, Math.min(1.0, v));
	}
}
