package net.beldania.metrognome.track;

import java.util.List;

import net.beldania.metrognome.notes.ChordKind;

/**
 * One event of a {@link Track}: one or more notes sharing a duration in beats,
 * or a rest (empty notes).
 *
 * @param notes the members; empty for a rest
 * @param beats the duration in beats
 */
public record TrackEvent(List<NoteRef> notes, double beats) {

    /** Defensive copy so the record is immutable. */
    public TrackEvent {
        // List.copyOf also rejects null members, so every event holds only real NoteRefs.
        notes = List.copyOf(notes);
    }

    /** A single note without a chord. */
    public static TrackEvent note(int idx, double beats) {
        return new TrackEvent(List.of(NoteRef.of(idx)), beats);
    }

    /** A single note with an explicit chord kind. */
    public static TrackEvent chord(int idx, ChordKind chord, double beats) {
        return new TrackEvent(List.of(new NoteRef(idx, chord)), beats);
    }

    /** An event from any member list. */
    public static TrackEvent of(List<NoteRef> notes, double beats) {
        return new TrackEvent(notes, beats);
    }

    /** A rest: an empty-note event. */
    public static TrackEvent rest(double beats) {
        // List.of() is empty, which is exactly what isRest tests; there is no separate rest flag.
        return new TrackEvent(List.of(), beats);
    }

    /** True for a rest (no notes). */
    public boolean isRest() {
        return notes.isEmpty();
    }
}
