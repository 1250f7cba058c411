/*
 * Null-aware zero tests on BigDecimal by signum, so 0.00 counts as zero at any scale; isNotZero is
 * false for null.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

public class MathUtils {

    /**
     * null不算0
     */
    public static boolean isZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotZero(BigDecimal value) {
        return !isNullOrZero(value);
    }
}
