package net.beldania.metrognome.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Locale-independent number formatting. The digits are built directly from {@link BigDecimal}
 * with a {@code '.'} radix, whatever the host locale is. This class depends on nothing but the
 * standard library.
 */
public final class Fmt {

    private Fmt() {}

    /** Three fractional digits, e.g. {@code 12.345}. */
    public static String f3(final double v) {
        return fixed(v, 3);
    }

    /** Integer with half-even rounding. */
    public static String f0(final double v) {
        return fixed(v, 0);
    }

    /** One fractional digit, e.g. {@code 120.0}. */
    public static String f1(final double v) {
        return fixed(v, 1);
    }

    /**
     * {@code v} at fixed {@code scale} with a {@code '.'} radix and
     * {@link RoundingMode#HALF_EVEN} rounding; non-finite values are spelled
     * {@code "NaN"}/{@code "inf"}/{@code "-inf"}.
     */
    public static String fixed(final double v, final int scale) {
        if (Double.isNaN(v)) {
            return "NaN";
        }
        if (Double.isInfinite(v)) {
            return v > 0 ? "inf" : "-inf";
        }
        // new BigDecimal(double) takes the exact binary value, so 2.675 (stored just below)
        // becomes 2.67 at scale 2, not 2.68; HALF_EVEN applies only to exact ties such as 0.5 ->
        // 0.
        return sign(v, new BigDecimal(v).setScale(scale, RoundingMode.HALF_EVEN).toPlainString());
    }

    /**
     * {@code v} as a compact decimal: whole values render without a fraction ({@code "120"}, never
     * {@code "120.0"}), other values to six fractional digits with trailing zeros trimmed.
     */
    public static String g(final double v) {
        if (Double.isNaN(v)) {
            return "NaN";
        }
        if (Double.isInfinite(v)) {
            return v > 0 ? "inf" : "-inf";
        }
        // Below 1e15 every whole double fits a long exactly, so the cast prints all digits; larger
        // whole values fall through to BigDecimal and lose nothing either.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        String s = sign(v, new BigDecimal(v).setScale(6, RoundingMode.HALF_EVEN).toPlainString());
        int end = s.length();
        // Trim only after setScale(6), so the string always has a '.' and the zeros stripped are
        // fractional: 0.1 gives "0.100000" -> "0.1".
        while (end > 0 && s.charAt(end - 1) == '0') {
            end--;
        }
        // Drop a bare radix left when all six digits were zero, e.g. 1e15 gives
        // "1000000000000000".
        if (end > 0 && s.charAt(end - 1) == '.') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Seconds as {@code M:SS}; negative input counts as zero.
     */
    public static String mmss(final double seconds) {
        // Math.round rounds half up, so 59.5 becomes 60 and prints "1:00", not "0:60".
        final long s = Math.round(Math.max(0.0, seconds));
        final long r = s % 60;
        return (s / 60) + ":" + (r < 10 ? "0" + r : Long.toString(r));
    }

    /**
     * Restore the sign {@link BigDecimal} drops on a negative value that rounds to zero, and on
     * {@code -0.0}.
     */
    private static String sign(final double v, final String s) {
        // Raw bits catch -0.0, which compares equal to 0; any -0.0 or negative v whose text lacks
        // a '-' gets one, e.g. -0.0004 at scale 3 gives "-0.000".
        if ((v < 0 || (v == 0 && Double.doubleToRawLongBits(v) != 0))
                && !s.isEmpty() && s.charAt(0) != '-') {
            return "-" + s;
        }
        return s;
    }
}
