package net.beldania.metrognome.midi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.beldania.metrognome.util.Numbers;

/**
 * Tempo map: SMF tempo meta events flattened to (absoluteTick, cumulativeSeconds) breakpoints.
 * Cumulative seconds stay exact across tempo changes.
 *
 * Tick -> seconds under each division:
 *   Metrical   : seconds = deltaTicks * (usPerBeat / 1e6) / ticksPerBeat
 *   Timecode   : seconds = deltaTicks / ticksPerSecond   (tempo ignored)
 */
public final class TempoMap {

  private final long[] ticks;      // breakpoint start ticks, ascending
  private final double[] cumSecs;  // seconds elapsed at each breakpoint
  private final int[] tempoUs;     // microseconds per quarter note in effect FROM each breakpoint
  private final Division division;

  private TempoMap(Division division, long[] ticks, double[] cumSecs, int[] tempoUs) {
    this.division = division;
    this.ticks = ticks;
    this.cumSecs = cumSecs;
    this.tempoUs = tempoUs;
  }

  /**
   * Build a tempo map from parsed tracks:
   *  - meta 0x51 (len 3) gives us = 24-bit big-endian microseconds per quarter note;
   *  - a change at tick 0 replaces the default tempo; later changes slice new breakpoints;
   *  - Timecode divisions ignore tempo in the tick->seconds conversion.
   * Determinism: at equal ticks, changes apply in (tick, trackIndex, eventSeq) order.
   */
  public static TempoMap build(Smf smf, Division division, int initTempoUs) {
    // Gather all set-tempo metas with their stable sort keys.
    record Change(long tick, int trackIdx, int seq, int tempoUs) {}
    List<Change> changes = new ArrayList<>();
    for (int ti = 0; ti < smf.tracks.size(); ti++) {
      for (MidiEvent e : smf.tracks.get(ti).events()) {
        if (e.isTempo() && e.tempoUs() > 0) {
          changes.add(new Change(e.tick(), ti, e.seq(), e.tempoUs()));
        }
      }
    }
    changes.sort(Comparator.comparingLong((Change c) -> c.tick())
        .thenComparingInt(Change::trackIdx).thenComparingInt(Change::seq));

    List<Long> ticks = new ArrayList<>();
    List<Double> cum = new ArrayList<>();
    List<Integer> tempos = new ArrayList<>();
    ticks.add(0L); cum.add(0.0); tempos.add(initTempoUs);
    for (Change c : changes) {
      // Tempo at tick 0 overwrites the initial tempo instead of adding a zero-length breakpoint;
      // with several, the last one in sort order wins.
      if (c.tick() == 0) {
        tempos.set(0, c.tempoUs());
        continue;
      }
      int last = ticks.size() - 1;
      // Each breakpoint's seconds add the span from the previous breakpoint at the previous tempo;
      // e.g. 960 ticks at 480 ticks per beat and 500000 µs is 1.0 s.
      double secs = cum.get(last)
          + seconds(division, c.tick() - ticks.get(last), tempos.get(last));
      // Equal nonzero ticks add zero-length breakpoints; the later one in sort order governs from
      // that tick.
      ticks.add(c.tick());
      cum.add(secs);
      tempos.add(c.tempoUs());
    }
    long[] tk = new long[ticks.size()];
    double[] cs = new double[ticks.size()];
    int[] tu = new int[ticks.size()];
    for (int i = 0; i < ticks.size(); i++) {
      tk[i] = ticks.get(i); cs[i] = cum.get(i); tu[i] = tempos.get(i);
    }
    return new TempoMap(division, tk, cs, tu);
  }

  /** Builds a map from explicit breakpoints (the arrays are copied). */
  public static TempoMap of(Division division, long[] ticks, double[] cumSecs, int[] tempoUs) {
    return new TempoMap(division, ticks.clone(), cumSecs.clone(), tempoUs.clone());
  }

  /** Absolute song seconds at absolute tick. */
  public double secondsAt(long tick) {
    // Ticks starts at 0 and ascends, so a lookup finds the breakpoint whose tempo covers this
    // tick.
    int i = Numbers.lastAtOrBefore(ticks, tick);
    return cumSecs[i] + seconds(division, tick - ticks[i], tempoUs[i]);
  }

  /** Seconds spanned by deltaTicks at a single interval's tempo. */
  public static double seconds(Division d, long deltaTicks, int usPerBeat) {
    return switch (d) {
      case Division.Metrical m -> deltaTicks * (usPerBeat / 1e6) / m.ticksPerBeat();
      case Division.Timecode t -> deltaTicks / t.ticksPerSecond();
    };
  }

  public Division division() { return division; }
  public int size() { return ticks.length; }
  public long tickAt(int i) { return ticks[i]; }
  public double cumSecondsAt(int i) { return cumSecs[i]; }
  public int tempoUsAt(int i) { return tempoUs[i]; }
}
