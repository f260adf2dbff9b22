package com.garvevel.core.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formatting for messages, menus and lore.
 *
 * <p>Every format uses a '.' decimal point whatever the server locale, trims trailing zeros and
 * prints the minus sign of a negative value itself, so callers only add a '+' for values
 * {@code >= 0}. NaN prints as "0" and infinities as "∞".</p>
 */
public final class Numbers {

    private static final String[] UNITS = {"", "k", "M", "B", "T"};

    /** DecimalFormat is not thread-safe; menus and async tasks format at the same time. */
    private static final ThreadLocal<DecimalFormat> GROUPED = pattern("#,##0.##");
    private static final ThreadLocal<DecimalFormat> WHOLE = pattern("#,##0");
    private static final ThreadLocal<DecimalFormat> PRECISE = pattern("0.##");
    private static final ThreadLocal<DecimalFormat> ONE_DECIMAL = pattern("0.#");

    private Numbers() {
    }

    /** A general number: grouped thousands, at most two decimals, e.g. 1,234.5 or 23. */
    public static String format(double value) {
        return apply(GROUPED, value);
    }

    /** Rounded to a whole number with grouped thousands, e.g. 1,235. */
    public static String whole(double value) {
        return apply(WHOLE, value);
    }

    /** Up to two decimals without grouping, e.g. 2.5; callers append their own unit. */
    public static String precise(double value) {
        return apply(PRECISE, value);
    }

    /** A 0..1 fraction as a percentage with the sign, e.g. 0.125 gives 12.5%. */
    public static String percent(double fraction) {
        return apply(ONE_DECIMAL, fraction * 100.0D) + "%";
    }

    /** Short form for large numbers: 950, 1.5k, 2.3M. */
    public static String compact(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return apply(ONE_DECIMAL, value);
        }
        double magnitude = Math.abs(value);
        int unit = 0;
        while (unit < UNITS.length - 1 && magnitude >= 1000.0D) {
            magnitude /= 1000.0D;
            unit++;
        }
        // 999,960 rounds to "1000k" at one decimal (and 999.96 to "1000"), which reads better
        // as the next unit.
        if (unit < UNITS.length - 1 && Math.round(magnitude * 10.0D) >= 10_000L) {
            magnitude /= 1000.0D;
            unit++;
        }
        return apply(ONE_DECIMAL, Math.copySign(magnitude, value)) + UNITS[unit];
    }

    /**
     * Seconds as clock time that ends in the seconds figure: 0:05, 1:23, 1:02:03, 2d 3:04:05.
     * Negative values print as 0:00.
     */
    public static String duration(long seconds) {
        long total = Math.max(0L, seconds);
        long days = total / 86_400L;
        long hours = (total % 86_400L) / 3_600L;
        long minutes = (total % 3_600L) / 60L;
        long rest = total % 60L;
        if (days > 0L) {
            return String.format(Locale.ROOT, "%dd %d:%02d:%02d", days, hours, minutes, rest);
        }
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, rest);
    }

    private static String apply(ThreadLocal<DecimalFormat> format, double value) {
        if (Double.isNaN(value)) {
            return "0";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "∞" : "-∞";
        }
        String text = format.get().format(value);
        // A small negative value that rounds to zero would otherwise print as "-0".
        return text.startsWith("-") && text.chars().noneMatch(c -> c >= '1' && c <= '9')
                ? text.substring(1) : text;
    }

    private static ThreadLocal<DecimalFormat> pattern(String pattern) {
        return ThreadLocal.withInitial(() -> {
            DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
            // Halves round away from zero, as players expect (2.5 shows as 3, not 2).
            format.setRoundingMode(RoundingMode.HALF_UP);
            return format;
        });
    }
}
