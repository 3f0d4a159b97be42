package net.beldania.metrognome.notes;

/**
 * A chord built on a tile: the tile is its root, and the other two tones come from the fixed
 * interval pattern.
 */
public enum ChordKind {
    /** Root, major third, perfect fifth: {@code :maj}. */
    MAJOR(new int[] {0, 4, 7}, ":maj"),
    /** Root, major third, augmented fifth: {@code :aug}. */
    AUG(new int[] {0, 4, 8}, ":aug");

    /**
     * Shared by every caller; intervals() hands out copies so this array is never changed from
     * outside.
     */
    private final int[] intervals;
    private final String suffix;

    ChordKind(int[] intervals, String suffix) {
        this.intervals = intervals;
        this.suffix = suffix;
    }

    /** The chord's intervals above the root, root-first so {@code [0]} is always zero. */
    public int[] intervals() {
        // Cloned so a caller cannot rewrite the constant's pattern for everyone else.
        return intervals.clone();
    }

    public String suffix() {
        return suffix;
    }

    /** The kind a word names, or null when it names none: {@code maj}, {@code aug}. */
    public static ChordKind fromWord(String w) {
        // Matching is exact and case-sensitive: "Maj" or " maj" gives null.
        if ("maj".equals(w)) return MAJOR;
        if ("aug".equals(w)) return AUG;
        return null;
    }
}
