package net.beldania.metrognome.notes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beldania.metrognome.util.Numbers;

/**
 * The 24 pitches of the instrument's note strip in canonical order, with their names, container
 * slots, chest positions and sounds.
 */
public final class Notes {

    /**
     * Only static lookups live here.
     */
    private Notes() {}

    /** Default MIDI note of pitch index 0 (F#3). */
    public static final int DEFAULT_MIDI_BASE = 54;

    /** The 24 pitches, strip-left to strip-right. Index 0 = F#, 6 = C, 12 = F#+, 23 = F+. */
    private static final String[] NOTE_ORDER = {
            "F#", "G", "G#", "A", "A#", "B",
            "C", "C#", "D", "D#", "E", "F",
            "F#+", "G+", "G#+", "A+", "A#+", "B+",
            "C+", "C#+", "D+", "D#+", "E+", "F+"
    };

    /** Largest valid pitch index. */
    public static final int MAX_IDX = NOTE_ORDER.length - 1;

    /**
     * Offset between a tile's position within its octave of the strip and its pitch class
     * (C = 0): position 0 is F#, six semitones above C.
     */
    private static final int COLOR_TO_CHROMA = 6;

    /** The 24 pitches as raw vanilla container slots. */
    private static final int[] RAW_SLOT = {
        37, 46, 38, 47, 39, 48,
        49, 41, 50, 42, 51, 52,
        10, 19, 11, 20, 12, 21,
        22, 14, 23, 15, 24, 25
    };

    /** The 24 pitches as [row,column] within the Instruments chest. */
    private static final int[][] ROW_COL = {
        {5,2},{6,2},{5,3},{6,3},{5,4},{6,4},
        {6,5},{5,6},{6,6},{5,7},{6,7},{6,8},
        {2,2},{3,2},{2,3},{3,3},{2,4},{3,4},
        {3,5},{2,6},{3,6},{2,7},{3,7},{3,8}
    };

    /**
     * Built once from NOTE_ORDER, so a name and its index always agree. The copy cannot be
     * modified.
     */
    private static final Map<String, Integer> BY_NAME = buildIndex();

    private static Map<String, Integer> buildIndex() {
        final Map<String, Integer> m = new HashMap<>(48);
        // Names are unique, so no entry is overwritten.
        for (int i = 0; i < NOTE_ORDER.length; i++) m.put(NOTE_ORDER[i], i);
        return Map.copyOf(m);
    }

    /** Number of pitches in the strip (24). */
    public static int count() {
        return NOTE_ORDER.length;
    }

    /** The immutable canonical order, F# to F+. */
    public static List<String> order() {
        return List.of(NOTE_ORDER);
    }

    /** 0-based index of a pitch name, or -1. */
    public static int nameToIndex(String name) {
        // Map.copyOf maps reject null keys on lookup, so null is caught before the get.
        final Integer i = name == null ? null : BY_NAME.get(name);
        return i == null ? -1 : i;
    }

    /** Pitch name for a valid index, or null out of range. */
    public static String indexToName(int idx) {
        // Every index-based accessor bounds-checks like this, so an out-of-range index never
        // throws.
        return (idx >= 0 && idx <= MAX_IDX) ? NOTE_ORDER[idx] : null;
    }

    /** {row,column} for a pitch, or null for an unknown pitch. */
    public static int[] rowCol(String name) {
        final int idx = nameToIndex(name);
        // The row is cloned so callers cannot alter the shared table.
        return idx < 0 ? null : ROW_COL[idx].clone();
    }

    /** Raw vanilla container slot for a pitch, or -1 for an unknown pitch. */
    public static int rawSlot(String name) {
        return rawSlot(nameToIndex(name));
    }

    /** Raw vanilla container slot for a valid index, or -1 out of range. */
    public static int rawSlot(int idx) {
        return (idx >= 0 && idx <= MAX_IDX) ? RAW_SLOT[idx] : -1;
    }

    /**
     * Equal temperament, anchored at A4 = 440 Hz (MIDI 69), with {@code midiBase} the MIDI note of
     * index 0.
     */
    public static double indexToFreq(int idx, int midiBase) {
        final int midi = midiBase + idx;
        // For example, index 15 with base 54 is MIDI 69 and gives exactly 440 Hz. Each step of 12
        // doubles the frequency.
        return 440.0 * StrictMath.pow(2.0, (midi - 69.0) / 12.0);
    }

    /**
     * The sound pitch multiplier for a tile: half speed at index 0, doubling every 12 tiles.
     */
    public static float pitchMultiplier(int idx) {
        // For example, index 0 gives 0.5, index 12 gives 1.0 and index 23 gives about 1.89.
        return (float) (0.5 * StrictMath.pow(2.0, idx / 12.0));
    }

    /**
     * The three tiles a chord strikes, kept within the root's octave of the strip. {@code [0]} is
     * always the root.
     */
    public static int[] chordMemberIndices(int rootIdx, ChordKind kind) {
        // The octave start is 0 or 12. Members wrap within it rather than spilling into the other
        // octave.
        final int oct = (rootIdx / 12) * 12;
        final int rootColor = rootIdx % 12;
        // The strip position is turned into a pitch class so the intervals apply musically. The
        // same +6 converts back, because 6 + 6 = 12.
        final int rootChroma = Numbers.mod12(rootColor + COLOR_TO_CHROMA);
        final int[] out = new int[3];
        final int[] iv = kind.intervals();
        for (int i = 0; i < 3; i++) {
            final int memberChroma = Numbers.mod12(rootChroma + iv[i]);
            // For example, root 6 (C) with MAJOR gives pitch classes 0, 4 and 7, which map to
            // indices 6, 10 and 1: C, E and the lower G.
            final int memberColor = Numbers.mod12(memberChroma + COLOR_TO_CHROMA);
            out[i] = oct + memberColor;
        }
        return out;
    }
}
