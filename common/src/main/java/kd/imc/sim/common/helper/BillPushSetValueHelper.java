/*
 * Fills in tax rate, tax, amount and tax-included amount on pushed bill lines. setDetailTaxRate
 * normalises the rate string first, and setDetailHS and setDetailBHS then parse it with new
 * BigDecimal, so they rely on it having run. Tax is computed only when none was passed, picking
 * difference taxation, the reduced-rate helper or the plain rate by the bill's taxation style; the
 * sums done here round half-up to two decimals.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 单据推送时补全明细的税率、金额、税额
 */
public class BillPushSetValueHelper {

    /**
     * 税率统一为小数：带%或不小于1的按百分数处理，如 13、13% 和 0.13 都为 0.13
     */
    public static void setDetailTaxRate(BillVo bill, BillDetailVo detail, int index) {
        String text = detail.getTaxRate().trim();
        // Only digits with an optional fraction and optional percent sign are read; negatives,
        // commas or words give null and so the error below.
        BigDecimal taxRate = text.matches("\\d+(\\.\\d+)?%?") ? new BigDecimal(text.replace("%", "")) : null;
        // Values with % or at least 1 are divided by 100: 13 and 13% become 0.13, 0.5% becomes
        // 0.005, and 0.5 stays 0.5.
        if (taxRate != null && (text.endsWith("%") || taxRate.compareTo(BigDecimal.ONE) >= 0)) {
            taxRate = taxRate.movePointLeft(2);
        }
        // A rate still at or above 1 after the shift, e.g. 150 giving 1.50, is rejected.
        if (taxRate == null || taxRate.compareTo(BigDecimal.ONE) >= 0) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format("单据编号[%s]第[%s]行明细税率[%s]不合法", bill.getBillNo(), index, detail.getTaxRate()));
        }
        // Trailing zeros are dropped, so 13.00% is stored as 0.13.
        detail.setTaxRate(taxRate.stripTrailingZeros().toPlainString());
    }

    /**
     * 折扣行不带折扣信息、数量和单价，商品名称、分类编码、税率和优惠政策取被折扣行
     */
    public static void clearAndFillDiscountData(BillVo bill, BillDetailVo detail, int i) {
        // The discounted goods line is the one just before, so i must be at least 1.
        BillDetailVo goodsLine = bill.getBillDetail().get(i - 1);
        detail.setDiscountAmount(BigDecimal.ZERO);
        detail.setDiscountTaxAmount(BigDecimal.ZERO);
        // Only discount, quantity and price are cleared; the line's amount and tax are left as
        // passed.
        detail.setDiscountRate("");
        detail.setQuantity("");
        detail.setPrice("");
        detail.setGoodsName(goodsLine.getGoodsName());
        detail.setRevenueCode(goodsLine.getRevenueCode());
        detail.setTaxRate(goodsLine.getTaxRate());
        detail.setPrivilegeFlag(goodsLine.getPrivilegeFlag());
        detail.setPrivilegeContent(goodsLine.getPrivilegeContent());
    }

    /**
     * 含税单据：价税合计未传入时取传入的金额；税额未传入时按征税方式计算，金额 = 价税合计 - 税额
     */
    public static void setDetailHS(BillVo bill, BillDetailVo detail, int index) {
        BigDecimal taxRate = new BigDecimal(detail.getTaxRate());
        // A null or zero tax-included amount falls back to the amount, so a tax-included bill may
        // send its total in amount.
        if (MathUtils.isNullOrZero(detail.getIncludeTaxAmount())) {
            detail.setIncludeTaxAmount(detail.getAmount());
        }
        if (MathUtils.isNullOrZero(detail.getTaxAmount())) {
            BigDecimal tax;
            // Style 2 uses difference taxation with the bill deduction, style 1 with special
            // privilege content uses the reduced-rate helper, and anything else uses the plain
            // rate.
            if (bill.getTaxationStyle() == 2) {
                tax = getCETaxHS(detail, getDeduction(bill, detail), taxRate);
            } else if (bill.getTaxationStyle() == 1 && ReducedHelper.isSpecialCalc(detail.getPrivilegeContent())) {
                tax = ReducedHelper.calcTaxWithTax(detail.getPrivilegeContent(), detail.getIncludeTaxAmount());
            } else {
                tax = taxOfIncludeTax(detail.getIncludeTaxAmount(), taxRate);
            }
            detail.setTaxAmount(tax);
        }
        // Amount is always recomputed as total minus tax, replacing any passed amount, e.g. 113 -
        // 13 = 100.
        detail.setAmount(detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()));
        // Discount tax is derived only when a discount exists and no discount tax was passed,
        // treating the discount as tax-included.
        if (!MathUtils.isNullOrZero(detail.getDiscountAmount()) && MathUtils.isNullOrZero(detail.getDiscountTaxAmount())) {
            detail.setDiscountTaxAmount(taxOfIncludeTax(detail.getDiscountAmount(), taxRate));
        }
    }

    /**
     * 不含税单据：税额未传入时按征税方式计算，价税合计 = 金额 + 税额
     */
    public static void setDetailBHS(BillVo bill, BillDetailVo detail, int index) {
        BigDecimal taxRate = new BigDecimal(detail.getTaxRate());
        if (MathUtils.isNullOrZero(detail.getTaxAmount())) {
            BigDecimal tax;
            if (bill.getTaxationStyle() == 2) {
                tax = getCETaxBHS(detail, getDeduction(bill, detail), taxRate);
            } else if (bill.getTaxationStyle() == 1 && ReducedHelper.isSpecialCalc(detail.getPrivilegeContent())) {
                tax = ReducedHelper.calcTaxWithoutTax(detail.getPrivilegeContent(), detail.getAmount());
            } else {
                // e.g. 100 × 0.13 = 13.00.
                tax = detail.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
            }
            detail.setTaxAmount(tax);
        }
        // Tax-included amount is always recomputed, e.g. 100 + 13 = 113.
        detail.setIncludeTaxAmount(detail.getAmount().add(detail.getTaxAmount()));
        if (!MathUtils.isNullOrZero(detail.getDiscountAmount()) && MathUtils.isNullOrZero(detail.getDiscountTaxAmount())) {
            detail.setDiscountTaxAmount(detail.getDiscountAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP));
        }
    }

    private static BigDecimal taxOfIncludeTax(BigDecimal includeTaxAmount, BigDecimal taxRate) {
        // Multiplying before dividing keeps to one rounding step, e.g. 113 × 0.13 = 14.69, / 1.13
        // = 13.00.
        return includeTaxAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
    }

    /**
     * 差额征税的扣除额只扣在商品行上
     */
    public static BigDecimal getDeduction(BillVo bill, BillDetailVo detail) {
        // Line property 1 gets no deduction; any other line gets the whole bill deduction, or zero
        // when the bill has none.
        return detail.getLineProperty() == 1 || bill.getDeduction() == null ? BigDecimal.ZERO : bill.getDeduction();
    }

    /**
     * 差额征税（含税）：税额 = (价税合计 - 扣除额) * 税率 / (1 + 税率)
     */
    public static BigDecimal getCETaxHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // e.g. total 113, deduction 13, rate 0.06: 100 × 0.06 / 1.06 = 5.66.
        return taxOfIncludeTax(detail.getIncludeTaxAmount().subtract(deduction), taxRate);
    }

    /**
     * 差额征税（不含税）：税额 = (金额 - 扣除额) * 税率
     */
    public static BigDecimal getCETaxBHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // e.g. amount 100, deduction 20, rate 0.06: 80 × 0.06 = 4.80.
        return detail.getAmount().subtract(deduction).multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 剩余可开票金额和数量
     */
    public static void setRemainAmount(BillDetailVo detail, BigDecimal remainAmount) {
        detail.setRemainValidAmount(remainAmount);
        // The remaining quantity is the full line quantity.
        detail.setRemainValidNum(detail.getQuantity());
    }
}
