package net.beldania.metrognome.midi;

import java.util.List;

/** One track's events, held as an immutable copy. */
public record MidiTrack(List<MidiEvent> events) {
  public MidiTrack {
    // Copying makes the events list immutable and rejects null elements.
    events = List.copyOf(events);
  }
}
