package net.beldania.metrognome.score;

import java.util.List;

/**
 * The map between a source strike train and a schedule strike train in one-to-one
 * correspondence (strike i of the source is strike i of the schedule), queryable in
 * both directions.
 */
public final class SourceTimeMap {
    /**
     * Both arrays are owned here and never exposed, so sortedness checked in of() holds for the
     * map's life.
     */
    private final double[] source;   // source onsets, nondecreasing
    private final double[] schedule; // schedule onsets for the same strikes, nondecreasing

    private SourceTimeMap(double[] source, double[] schedule) {
        this.source = source;
        this.schedule = schedule;
    }

    /**
     * Build the map from two trains in one-to-one correspondence.
     *
     * @throws IllegalArgumentException if the counts differ or either train is not sorted by time
     */
    public static SourceTimeMap of(Score source, Score schedule) {
        List<Strike> src = source.strikes();
        List<Strike> sch = schedule.strikes();
        // Any pass that adds or drops strikes between the two scores breaks the index
        // correspondence, so it fails here.
        if (src.size() != sch.size())
            throw new IllegalArgumentException("source has " + src.size()
                + " strikes but the schedule has " + sch.size() + " - the passes are no longer 1:1");
        double[] a = new double[src.size()];
        double[] b = new double[sch.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = src.get(i).time();
            b[i] = sch.get(i).time();
            // Equal times are allowed; only a decrease is rejected, which is what both binary
            // searches need.
            if (i > 0 && (a[i] < a[i - 1] || b[i] < b[i - 1]))
                throw new IllegalArgumentException("strike times decrease at index " + i
                    + " - a score must be sorted by time");
        }
        return new SourceTimeMap(a, b);
    }

    /** Strike count. */
    public int size() { return source.length; }

    /** Source onset of strike {@code i}. */
    public double sourceOnsetAt(int i) { return source[i]; }

    /** Schedule time of strike {@code i}. */
    public double scheduleTimeAt(int i) { return schedule[i]; }

    /**
     * First strike whose source onset is ≥ {@code srcSeconds}, or −1 if there is none.
     */
    public int firstIndexAtOrAfterSource(double srcSeconds) {
        int lo = 0;
        int hi = source.length;
        while (lo < hi) {
            // The unsigned shift avoids int overflow in lo + hi.
            int mid = (lo + hi) >>> 1;
            if (source[mid] < srcSeconds) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Equal onsets resolve to the lowest index, e.g. source [1, 2, 2, 3] and 2.0 give 2...
        // index 1.
        return lo == source.length ? -1 : lo;
    }

    /**
     * Source time at schedule time {@code scheduleSeconds}, interpolated linearly between
     * neighbouring strikes (from 0 before the first one). 0 for an empty map or a
     * non-positive time, the last source onset at or after the last schedule time.
     */
    public double sourceAt(double scheduleSeconds) {
        int n = schedule.length;
        if (n == 0) return 0;
        // Checked before the 0 test so an all-zero schedule maps any time ≥ 0 to the last source
        // onset rather than to 0.
        if (scheduleSeconds >= schedule[n - 1]) return source[n - 1];
        if (scheduleSeconds <= 0) return 0;
        int lo = 0;
        int hi = n - 1;
        // The early return above guarantees some schedule onset exceeds the time, so lo stays in
        // range and t1 > t0.
        while (lo < hi) {        // first index with schedule[lo] > t
            int mid = (lo + hi) >>> 1;
            if (schedule[mid] <= scheduleSeconds) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Before the first strike the segment starts at the point (0, 0), i.e. both trains are
        // taken to begin at t=0.
        double t0 = lo == 0 ? 0 : schedule[lo - 1];
        double s0 = lo == 0 ? 0 : source[lo - 1];
        double t1 = schedule[lo];
        double s1 = source[lo];
        // Example: schedule 1 → 3 s, source 2 → 6 s; at 2 s gives 2 + 4 × 0.5 = 4 s.
        return s0 + (s1 - s0) * ((scheduleSeconds - t0) / (t1 - t0));
    }

    /**
     * Convert seconds to the smallest {@code long} nanoseconds that is ≥ {@code s}.
     * Ceil, never round, so the result never lies before the given time.
     */
    public static long nanosAtLeast(double s) { return (long) Math.ceil(s * 1e9); }
}
