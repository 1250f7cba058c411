/*
 * Tax rates held as exact decimals; 1.5% is built from the string "0.015", so BigDecimal keeps
 * value and scale exactly.
 */
package kd.imc.bdm.common.constant;

import java.math.BigDecimal;

/**
 * 税率
 */
public enum TaxRate {
    ONE_POINT_FIVE_PERCENT(new BigDecimal("0.015"));

    private final BigDecimal numValue;

    TaxRate(BigDecimal numValue) {
        this.numValue = numValue;
    }

    public BigDecimal getNumValue() {
        return numValue;
    }
}
