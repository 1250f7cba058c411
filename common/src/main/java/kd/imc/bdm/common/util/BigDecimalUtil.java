/*
 * Sign tests for amounts using signum, so scale does not matter: 0.00 counts as zero.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * 金额与0比较，null按0处理
 */
public class BigDecimalUtil {

    public static boolean compareZero(BigDecimal value) {
        // Null counts as zero here, while the other two methods return false for null.
        return value == null || value.signum() == 0;
    }

    public static boolean greaterZero(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    public static boolean lessZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }
}
