package net.beldania.metrognome.midi;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts describing what the conversion did to the song.
 */
public final class ConvertStats {

  public int voices;
  public int rawNotes;
  public int collapsed;
  public int folded;
  public int droppedLow;
  public int droppedHigh;
  public int kept;
  public double sourceBpm;
  /** Denominator for the percentage views. */
  public int shaped;
  public int spanSemitones;
  public final List<Integer> autoShifts = new ArrayList<>();
  public int spaced;
  public int sourceTracks;
  public int chordsEmitted;

  /** % of shaped notes kept without folding; 0 when none. */
  public double inWindowPct() {
    if (shaped == 0) return 0;
    // Clamped at 0 so a folded count above kept never yields a negative percentage.
    return 100.0 * Math.max(0, kept - folded) / shaped;
  }

  /** % of shaped notes folded; 0 when none. */
  public double foldedPct() {
    // Example: 30 folded of 200 shaped gives 15.0.
    return shaped == 0 ? 0 : 100.0 * folded / shaped;
  }

  /** % of shaped notes dropped (low + high); 0 when none. */
  public double droppedPct() {
    int d = droppedLow + droppedHigh;
    return shaped == 0 ? 0 : 100.0 * d / shaped;
  }
}
