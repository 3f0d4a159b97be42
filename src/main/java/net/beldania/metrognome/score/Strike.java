package net.beldania.metrognome.score;

import net.beldania.metrognome.notes.ChordKind;
import net.beldania.metrognome.notes.Notes;

/**
 * One strike of an expanded score.
 *
 * @param time absolute onset, seconds from t=0
 * @param ring seconds the strike sounds from its onset
 * @param idx the note index
 * @param chord the chord kind, or {@code null} for a single note
 * @param ord insertion ordinal
 */
public record Strike(double time, double ring, int idx, ChordKind chord, int ord) {

    /** The raw slot of this strike's note, as given by {@link Notes#rawSlot(int)}. */
    public int rawSlot() { return Notes.rawSlot(idx); }

    /** Copy at a new onset; other fields unchanged. */
    public Strike at(double newTime) { return new Strike(newTime, ring, idx, chord, ord); }
}
