package net.beldania.metrognome.midi;

import java.util.ArrayList;
import java.util.List;

import net.beldania.metrognome.notes.Notes;

/**
 * Conversion diagnostics: each note is counted under its outcome (in-window / folded /
 * dropped) in a pitch bin at its effective midi and a time bucket at its onset.
 */
public final class ConvertDiag {

  /** Outcome row: in-window note. */
  public static final int IN = 0;
  /** Outcome row: folded note. */
  public static final int FOLD = 1;
  /** Outcome row: dropped note. */
  public static final int DROP = 2;

  /** Number of time buckets across the song. */
  public static final int TIME_BUCKETS = 96;

  /** Lowest and highest effective midi covered by the pitch bins. */
  public static final int PITCH_LO = -120;
  /**
   * Range -120..247 gives 368 bins per outcome; notes outside it count only in pitchOverflow and
   * timeBins.
   */
  public static final int PITCH_HI = 247;

  /** Per-outcome counts binned by effective midi, {@code [outcome][midi - PITCH_LO]}. */
  public final int[][] pitchBins = new int[3][PITCH_HI - PITCH_LO + 1];

  /** Per window index counts of where folded notes landed. */
  public final int[] foldLanding = new int[Notes.MAX_IDX + 1];
  /** Per-outcome counts binned by onset time, [outcome][bucket]. */
  public final int[][] timeBins = new int[3][TIME_BUCKETS];
  /** Melody-spaced notes binned by onset time. */
  public final int[] spacedBins = new int[TIME_BUCKETS];

  public double songSeconds;
  public int windowBase;
  public double maxPushSeconds;
  public final List<Integer> voiceShifts = new ArrayList<>();
  /** Notes whose effective midi fell outside PITCH_LO..PITCH_HI. */
  public int pitchOverflow;

  /** Map an onset (seconds) to its time bucket; 0 when the song length is unknown. */
  public int bucketOf(double onsetSeconds) {
    // Guards the division below; every note falls in bucket 0 until songSeconds is set.
    if (songSeconds <= 0) return 0;
    // Example: onset 30 s of a 120 s song gives 30/120*96 = bucket 24; onsets at or past the end
    // clamp to 95.
    int b = (int) (onsetSeconds / songSeconds * TIME_BUCKETS);
    return Math.max(0, Math.min(b, TIME_BUCKETS - 1));
  }

  /** Per-outcome count at an effective midi; out-of-range midis read 0. */
  public int pitchAt(int outcome, int effMidi) {
    int i = effMidi - PITCH_LO;
    // The bounds check lets callers ask about any midi without knowing PITCH_LO/PITCH_HI.
    return (i >= 0 && i < pitchBins[outcome].length) ? pitchBins[outcome][i] : 0;
  }

  /** Lowest effective midi with any note across all outcomes; -1 when empty. */
  public int effLo() {
    for (int i = 0; i < pitchBins[0].length; i++) {
      // Returns PITCH_LO + i, which may itself be negative; -1 as "empty" is only unambiguous when
      // no note sits at midi -1.
      if (pitchBins[IN][i] + pitchBins[FOLD][i] + pitchBins[DROP][i] > 0) return PITCH_LO + i;
    }
    return -1;
  }

  /** Highest effective midi with any note across all outcomes; -1 when empty. */
  public int effHi() {
    for (int i = pitchBins[0].length - 1; i >= 0; i--) {
      if (pitchBins[IN][i] + pitchBins[FOLD][i] + pitchBins[DROP][i] > 0) return PITCH_LO + i;
    }
    return -1;
  }

  void count(int outcome, int effMidi, double onsetSeconds) {
    int i = effMidi - PITCH_LO;
    // Out-of-range notes still count in timeBins, so time totals can exceed pitch totals.
    if (i >= 0 && i < pitchBins[outcome].length) pitchBins[outcome][i]++;
    else pitchOverflow++;
    timeBins[outcome][bucketOf(onsetSeconds)]++;
  }
}
