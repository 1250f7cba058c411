/*
 * Recalculates a detail row after its quantity changes. When the relevant unit price is nonzero,
 * the row total is rebuilt as quantity × price; otherwise the totals stay as they are and both
 * unit prices are back-calculated from them. Both the tax-inclusive path (changeNumByHS) and the
 * tax-exclusive path (changeNumByBHS) first run the goods/discount pair check, and the inclusive
 * path also runs the deduction check. If a check fails, the old quantity is written back; if all
 * pass, the work goes to the base-class row updates.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.form.IFormView;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalFormPlugin;

/**
 * 修改数量：有单价时按数量 × 单价重算金额，无单价时按金额反算单价
 */
public class OriginalBillPluginChangeNumControl extends OriginalBillPluginBaseControl {

    /**
     * 含税：含税金额 = 数量 × 含税单价
     */
    public static void changeNumByHS(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object oldValue, int index,
            BigDecimal num, BigDecimal taxRate, BigDecimal taxUnitPrice, BigDecimal taxAmount, BigDecimal amount) {
        // A zero tax-inclusive unit price leaves nothing to multiply, so the amounts are kept and
        // the prices are derived from them instead.
        if (MathUtils.isZero(taxUnitPrice)) {
            updateUnitPriceByAmount(formPlugin, view, index, num, taxAmount, amount);
            return;
        }
        // Rounded half-up to 2 decimals, e.g. 3 × 33.335 = 100.005 becomes 100.01.
        BigDecimal newTaxAmount = num.multiply(taxUnitPrice).setScale(2, RoundingMode.HALF_UP);
        // The || short-circuits, so checkDeduction runs only after the discount check passes. A
        // failing discount check has already written back the taxamount field.
        if (!OriginalBillPluginZKItemControl.handleZKItemByChangeTaxAmount(formPlugin, view, taxAmount, index,
                newTaxAmount) || !OriginalBillPluginZSFSControl.checkDeduction(view, newTaxAmount)) {
            // Writes the previous quantity back under the do_not_change_num key and stops, so no
            // amounts are changed.
            setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
            return;
        }
        updateRowValueByHS(formPlugin, view, index, taxRate, num, newTaxAmount);
    }

    /**
     * 不含税：金额 = 数量 × 单价
     */
    public static void changeNumByBHS(InvoiceOriginalFormPlugin formPlugin, IFormView view, Object oldValue, int index,
            BigDecimal num, BigDecimal taxRate, BigDecimal unitPrice, BigDecimal taxAmount, BigDecimal amount) {
        if (MathUtils.isZero(unitPrice)) {
            updateUnitPriceByAmount(formPlugin, view, index, num, taxAmount, amount);
            return;
        }
        // Same rounding as the inclusive path, but applied to the tax-exclusive unit price to give
        // the tax-exclusive amount.
        BigDecimal newAmount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
        if (!OriginalBillPluginZKItemControl.handleZKItemByChangeAmount(formPlugin, view, amount, index, newAmount)) {
            setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
            return;
        }
        updateRowValueByBHS(formPlugin, view, index, num, taxRate, newAmount, oldValue, "num");
    }

    /**
     * 无单价时金额不变，有数量则按金额反算两个单价
     */
    private static void updateUnitPriceByAmount(InvoiceOriginalFormPlugin formPlugin, IFormView view, int index,
            BigDecimal num, BigDecimal taxAmount, BigDecimal amount) {
        // With a zero quantity the prices are left untouched, which avoids division by zero; the
        // remaining values below are still updated.
        if (MathUtils.isNotZero(num)) {
            // Prices keep 8 decimals, e.g. amount 100 and quantity 3 give 33.33333333.
            setRowValueWithCache(formPlugin, view, amount.divide(num, 8, RoundingMode.HALF_UP), index,
                    "do_not_change_unit_price", "unitprice");
            setRowValueWithCache(formPlugin, view, taxAmount.divide(num, 8, RoundingMode.HALF_UP), index,
                    "do_not_change_tax_unit_price", "taxunitprice");
        }
        // The tax passed on is the difference between the two kept totals, e.g. 113 − 100 = 13.
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, taxAmount.subtract(amount), index);
    }
}
