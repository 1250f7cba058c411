/*
 * Decides whether a tax code or policy falls under reduced levy and computes the tax for it. The
 * tax is a 1.5% charge on the amount net of the 5% simple-levy rate, taken from either the
 * tax-inclusive or the tax-exclusive amount, rounded half up to two decimals.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;

/**
 * 减按征收：按5%简易征收减按1.5%计征，税额 = 含税金额 / (1+5%) * 1.5%
 */
public class ReducedHelper {

    private static final String REDUCED_POLICY = "按5%简易征收减按1.5%计征";
    private static final BigDecimal LEVY_RATE = new BigDecimal("0.05");
    private static final BigDecimal REDUCED_RATE = new BigDecimal("0.015");
    // 减按计征只能开具优惠政策内容为简易征收的项目
    private static final String SIMPLE_LEVY = "简易征收";

    /**
     * 征税方式为减按计征（taxationstyle 1）
     */
    public static boolean isReduced(Object taxationStyle) {
        return "1".equals(taxationStyle);
    }

    public static boolean isPrivilegeTypeNotReduced(Object privilegeType) {
        // True for null or for any privilege text lacking 简易征收, meaning the code cannot be used
        // for reduced levy.
        return privilegeType == null || !privilegeType.toString().contains(SIMPLE_LEVY);
    }

    public static boolean isTaxRateCodeisReduced(DynamicObject taxRateCode) {
        // Inverse of isPrivilegeTypeNotReduced, applied to the tax code's privilegetype.
        return !isPrivilegeTypeNotReduced(taxRateCode.get("privilegetype"));
    }

    /**
     * 该优惠政策的税额不能按金额乘税率计算
     */
    public static boolean isSpecialCalc(Object policyContent) {
        return REDUCED_POLICY.equals(policyContent);
    }

    /**
     * 税收分类编码的原税率，编码不存在时为null
     */
    public static BigDecimal getOriTaxRate(String taxCode) {
        DynamicObject code = TaxClassCodeCheckHelper.geTaxCode(taxCode);
        // Reads taxrate from the code that TaxClassCodeCheckHelper loads, whose query includes
        // that column.
        return code == null ? null : code.getBigDecimal("taxrate");
    }

    public static BigDecimal calcTaxWithTax(Object policyContent, BigDecimal includeTaxAmount) {
        // Multiplies before dividing so that only one rounding happens; e.g. 1050.00 gives 1050 ×
        // 0.015 = 15.75, and 15.75 / 1.05 = 15.00.
        return includeTaxAmount.multiply(REDUCED_RATE).divide(BigDecimal.ONE.add(LEVY_RATE), 2, RoundingMode.HALF_UP);
    }

    /**
     * 由不含税金额反算：含税 = 金额 + 税额，故税额 = 金额 * 1.5% / (1 + 5% - 1.5%)
     */
    public static BigDecimal calcTaxWithoutTax(Object policyContent, BigDecimal amount) {
        // The divisor is 1.035; e.g. an amount of 1035.00 gives 15.525 / 1.035 = 15.00, which
        // matches the inclusive example since 1035 + 15 = 1050.
        return amount.multiply(REDUCED_RATE).divide(BigDecimal.ONE.add(LEVY_RATE).subtract(REDUCED_RATE), 2,
                RoundingMode.HALF_UP);
    }
}
