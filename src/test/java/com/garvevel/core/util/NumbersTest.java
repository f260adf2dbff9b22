/*
 * Pins the exact text that Numbers produces for amounts, compact figures, percentages and
 * durations, with one assertion per case and no shared state.
 */
package com.garvevel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumbersTest {
    @Test
    void plainFormatsGroupRoundHalfUpAndPrintTheirOwnMinus() {
        assertEquals("1,234.57", Numbers.format(1234.567));
        assertEquals("23", Numbers.format(23.0));
        assertEquals("-1,235", Numbers.whole(-1234.5));
        // 2.5 rounds half up to 3, not half-even to 2.
        assertEquals("3", Numbers.whole(2.5));
        assertEquals("1234.5", Numbers.precise(1234.5));
        // -0.001 rounds to zero and prints with no minus sign.
        assertEquals("0", Numbers.format(-0.001));
        assertEquals("0", Numbers.format(Double.NaN));
        assertEquals("-∞", Numbers.format(Double.NEGATIVE_INFINITY));
        assertEquals("12.5%", Numbers.percent(0.125));
    }

    @Test
    void compactMovesToTheNextUnitWhenRoundingReachesAThousand() {
        assertEquals("950", Numbers.compact(950));
        assertEquals("1.5k", Numbers.compact(1500));
        // 999,960 is 999.96k, which rounds to 1000.0k, so the figure moves up a unit and prints as
        // 1M.
        assertEquals("1M", Numbers.compact(999_960));
        assertEquals("-2.3M", Numbers.compact(-2_300_000));
    }

    @Test
    void durationEndsInTheSecondsFigure() {
        assertEquals("0:05", Numbers.duration(5));
        assertEquals("1:02:03", Numbers.duration(3723));
        assertEquals("2d 3:04:05", Numbers.duration(2 * 86_400 + 3 * 3600 + 4 * 60 + 5));
        assertEquals("0:00", Numbers.duration(-7));
    }
}
