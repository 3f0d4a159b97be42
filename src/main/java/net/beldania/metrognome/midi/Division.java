package net.beldania.metrognome.midi;

/**
 * The SMF header's timing division: metrical (ticks per beat) or timecode (ticks per second).
 */
public sealed interface Division permits Division.Metrical, Division.Timecode {

  /** PPQ division. */
  record Metrical(int ticksPerBeat) implements Division { }

  /** SMPTE division: ticks map straight to seconds. */
  record Timecode(double ticksPerSecond) implements Division { }
}
