/*
 * Converts foreign-currency amounts to the base currency according to the quotation style.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.CurrencyConstant;

/**
 * 外币（原币）与本位币换算
 */
public class CurrencyHelper {
    // 间接汇率：1本位币 = 汇率 × 原币
    private static final String QUOTATION_INDIRECT = "1";

    /**
     * 原币币别已填且不是本位币
     */
    public static boolean isFrom(Object fromCurr) {
        // A null or non-DynamicObject value gives false; the currency number is compared with CNY
        // ignoring case.
        return fromCurr instanceof DynamicObject
            && !CurrencyConstant.CHW.equalsIgnoreCase(((DynamicObject)fromCurr).getString("number"));
    }

    /**
     * 原币金额折算为本位币金额，保留2位
     */
    public static BigDecimal calToAmount(String quotation, BigDecimal exRate, BigDecimal fromAmount) {
        // Indirect quotation divides, e.g. 100 / 7.2 = 13.89; otherwise it multiplies, 100 × 7.2 =
        // 720.00. A zero rate on the divide path throws ArithmeticException.
        if (QUOTATION_INDIRECT.equals(quotation)) {
            return fromAmount.divide(exRate, 2, RoundingMode.HALF_UP);
        }
        return fromAmount.multiply(exRate).setScale(2, RoundingMode.HALF_UP);
    }
}
