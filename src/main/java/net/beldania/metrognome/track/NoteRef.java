package net.beldania.metrognome.track;

import net.beldania.metrognome.notes.ChordKind;

/**
 * One note of a track event: a notes-table index, optionally played as a chord.
 * Chords live at this level so group syntax stays flat - {@code C:maj,G:maj} is two members.
 *
 * @param idx notes-table index
 * @param chord optional chord kind, {@code null} for a single note
 */
public record NoteRef(int idx, ChordKind chord) {
    /** A single note with no chord. */
    public static NoteRef of(int idx) {
        // A null chord is what marks a single note everywhere else, e.g. strikeKey maps it to 0.
        return new NoteRef(idx, null);
    }
}
