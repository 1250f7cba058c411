/*
 * Derives the missing unit price at 8 decimals, half-up, for tax-excluded or tax-included entry.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.imc.sim.common.utils.MathUtils;

/**
 * 单价换算，保留8位：有数量时按金额除以数量，无数量时按另一单价与税率换算
 */
public class UnitPriceHelper {
    private static final int PRICE_SCALE = 8;

    /**
     * 不含税录入时的含税单价
     */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount,
        BigDecimal unitPrice) {
        if (!MathUtils.isNullOrZero(num)) {
            // With a quantity, the tax-included total is divided by it, e.g. 113 / 10 =
            // 11.30000000.
            return taxAmount.divide(num, PRICE_SCALE, RoundingMode.HALF_UP);
        }
        // Without a quantity, price × (1 + rate), e.g. 10 at 0.13 gives 11.30000000.
        return unitPrice.multiply(BigDecimal.ONE.add(taxRate)).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 含税录入时的不含税单价
     */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal num, BigDecimal amount,
        BigDecimal taxUnitPrice) {
        if (!MathUtils.isNullOrZero(num)) {
            // With a quantity, the amount is divided by it, e.g. 100 / 10 = 10.00000000.
            return amount.divide(num, PRICE_SCALE, RoundingMode.HALF_UP);
        }
        // Without a quantity, tax-included price / (1 + rate), e.g. 11.3 / 1.13 = 10.00000000.
        return taxUnitPrice.divide(BigDecimal.ONE.add(taxRate), PRICE_SCALE, RoundingMode.HALF_UP);
    }
}
