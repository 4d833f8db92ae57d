/*
 * Float comparisons, either by exact decimal value or within an absolute tolerance.
 */
package io.summa.coligo.softphone.helper;

import java.math.BigDecimal;

public class NumberHelper {

    public static final float DEFAULT_EPSILON = 1e-6f;

    public static boolean nearlyEqualWithBigDecimal(float a, float b) {
        BigDecimal aBig = BigDecimal.valueOf(a);
        BigDecimal bBig = BigDecimal.valueOf(b);
        return aBig.compareTo(bBig) == 0;
    }

    /**
     * Example: 1.0f and 1.0000005f differ by less than 1e-6, so they count as equal.
     */
    public static boolean nearlyEqual(float a, float b) {
        return a == b || Math.abs(a - b) <= DEFAULT_EPSILON;
    }
}
