package net.beldania.metrognome.util;

/**
 * Small numeric helpers, free of any Minecraft type.
 */
public final class Numbers {

    private Numbers() {}

    /** Floor modulo 12 in any direction: {@code mod12(-1) == 11}. */
    public static int mod12(final int v) {
        return Math.floorMod(v, 12);
    }

    /**
     * Three-way comparison using {@code <} and {@code >}: {@code NaN} compares equal to everything,
     * and {@code -0.0} equals {@code 0.0}.
     */
    public static int cmpF64(final double a, final double b) {
        // Not Double.compare: using this to sort NaN-bearing data breaks transitivity, since NaN
        // ties with both larger and smaller values.
        return a < b ? -1 : a > b ? 1 : 0;
    }

    /**
     * The index of the last element of {@code ticks} at or before {@code sampleTick} — never below
     * {@code 0}. {@code ticks} must be in ascending order.
     */
    public static int lastAtOrBefore(final long[] ticks, final long sampleTick) {
        int lo = 0, hi = ticks.length;
        while (lo < hi) {
            // Unsigned shift keeps the midpoint non-negative even if lo + hi overflows int.
            final int mid = (lo + hi) >>> 1; // lo < hi ⇒ mid < ticks.length
            if (ticks[mid] <= sampleTick) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // lo counts elements <= sampleTick; when none are, 0 is returned as well, so the caller
        // cannot tell "first element" from "before everything". An empty array also yields 0,
        // which is not a valid index.
        return lo == 0 ? 0 : lo - 1;
    }
}
