/*
 * Computes tax from an amount, an optional deduction and a rate given as decimal text, rounded
 * half up to the requested scale.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 税额计算
 */
public class TaxCalcUtil {

    /**
     * 按金额减扣除额计税。含税金额时税额取价税分离的差额，与先算不含税金额（四舍五入）再相减一致，
     * 如113.00按0.13得13.00
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean isTaxAmount,
        int scale) {
        // new BigDecimal throws NumberFormatException for text such as "13%", so the rate must
        // arrive as a decimal like "0.13".
        BigDecimal rate = new BigDecimal(taxRate);
        // A null deduction counts as zero. For example, a non-inclusive 100 less 20 at 0.13 gives
        // 80 × 0.13 = 10.40 at scale 2.
        BigDecimal base = amount.subtract(deduction == null ? BigDecimal.ZERO : deduction);
        if (isTaxAmount) {
            return base.subtract(base.divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP));
        }
        return base.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }
}
