/*
 * Holds decimal tolerances and a reduced tax rate for invoice amount checks, built from strings so
 * the values are exact.
 */
package kd.imc.sim.common.constant;

import java.math.BigDecimal;

public class InvoiceConstant {

    // 单价*数量与金额允许的误差
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");
    // 明细金额与税额计算允许的误差
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");
    // 减按1.5%计征税率
    public static final BigDecimal TAX_015 = new BigDecimal("0.015");
}
