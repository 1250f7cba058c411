/*
 * Recomputes one original-bill detail row when its amount changes. updateRowValueByBHS starts from
 * the amount before tax and updateRowValueByHS from the tax-inclusive amount; each picks the tax
 * formula (differential taxation with a deduction, a reduced-rate policy, or plain rate) and
 * writes the derived fields through setRowValueWithCache, whose page-cache flags let the form's
 * change handlers skip recomputing a value written here. Both finish by updating the row's
 * remaining invoiceable number, tax and amount.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 原始单据明细行计算的公共方法：按金额或含税金额重算一行，差额征税税额，剩余可开数量金额税额
 */
public class OriginalBillPluginBaseControl {

    /**
     * 征收方式为差额征税（"2"）
     */
    public static boolean isCETaxStyle(IFormView view) {
        // Only "2" counts as differential taxation; any other value, null included, does not.
        return "2".equals(view.getModel().getValue("taxationstyle"));
    }

    /**
     * 按明细重算表头合计
     */
    public static void updateBillTotalAmount(AbstractFormPlugin plugin) {
        OriginalBillPluginControl.countHeadAmount(plugin.getView().getModel());
    }

    /**
     * 单价不能小于0，小于0时还原旧值
     */
    public static boolean checkUnitPriceGreaterZero(AbstractFormPlugin plugin, IFormView view, Object oldValue,
            int index, BigDecimal unitPrice, String cacheKey, String field) {
        // The row number in the message is index + 1 because rows are shown counting from 1, and
        // the old value is restored through the cache so the restore does not start another
        // recomputation.
        if (BigDecimalUtil.lessZero(unitPrice)) {
            view.showTipNotification(String.format("第%d行单价不能小于0", index + 1), 3000);
            setRowValueWithCache(plugin, view, oldValue, index, cacheKey, field);
            return false;
        }
        return true;
    }

    /**
     * 写入明细字段，写入期间缓存 cacheKey + 行号，该字段的值改变处理不再重算
     */
    public static void setRowValueWithCache(AbstractFormPlugin plugin, IFormView view, Object value, int index,
            String cacheKey, String field) {
        // The flag key is the cache key plus the row index, for example "do_not_change_amount3",
        // and it exists only while setValue runs. If setValue throws, the remove is not reached
        // and the flag stays.
        plugin.getPageCache().put(cacheKey + index, "1");
        view.getModel().setValue(field, value, index);
        plugin.getPageCache().remove(cacheKey + index);
    }

    /**
     * 差额征税不含税金额算税额：商品行按（金额 - 扣除额）× 税率；折扣行按金额 × 税率，且不超过被折扣行税额
     */
    public static BigDecimal updateDeductionTaxBHS(IFormView view, int index, BigDecimal taxRate, BigDecimal amount) {
        IDataModel model = view.getModel();
        // A discount row ("1") is limited by the row above it (index - 1), so it needs index > 0.
        if ("1".equals(model.getValue("rowtype", index))) {
            // For example, amount -10 at 0.13 gives -1.30; against a goods tax of 1.00 the sum is
            // -0.30, which is opposite in sign, so -1.00 is returned.
            return limitZKTax(amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP),
                    (BigDecimal) model.getValue("tax", index - 1));
        }
        // For example, (1000 - 200) × 0.06 gives 48.00.
        return amount.subtract(getDeduction(model)).multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 差额征税含税金额算税额：商品行按（含税金额 - 扣除额）÷（1 + 税率）× 税率；折扣行不减扣除额，且不超过被折扣行税额
     */
    public static BigDecimal updateDeductionTaxHS(IFormView view, int index, BigDecimal taxAmount, BigDecimal taxRate) {
        IDataModel model = view.getModel();
        boolean isZK = "1".equals(model.getValue("rowtype", index));
        BigDecimal base = isZK ? taxAmount : taxAmount.subtract(getDeduction(model));
        // For example, 1060 at 0.06 with no deduction gives 1060 × 0.06 / 1.06 = 60.00; with a
        // deduction of 106 it gives 954 × 0.06 / 1.06 = 54.00.
        BigDecimal tax = base.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
        return isZK ? limitZKTax(tax, (BigDecimal) model.getValue("tax", index - 1)) : tax;
    }

    /**
     * 折扣行税额与被折扣行税额相加后不能与被折扣行方向相反，超过时取被折扣行税额的相反数
     */
    static BigDecimal limitZKTax(BigDecimal zkTax, BigDecimal goodsTax) {
        // A zero goods tax makes the product 0, so the discount tax is kept as it is.
        return goodsTax.add(zkTax).signum() * goodsTax.signum() < 0 ? goodsTax.negate() : zkTax;
    }

    static BigDecimal getDeduction(IDataModel model) {
        // A missing deduction counts as zero.
        BigDecimal deduction = (BigDecimal) model.getValue("deduction");
        return deduction == null ? BigDecimal.ZERO : deduction;
    }

    /**
     * 更新剩余可开票数量、税额和金额，金额随含税标志取含税或不含税金额
     */
    public static void updateRowSurplusAndCanCommitAmountNumTax(IFormView view, BigDecimal num, BigDecimal amount,
            BigDecimal tax, int index) {
        IDataModel model = view.getModel();
        model.setValue("remainvalidnum", num, index);
        model.setValue("remainvalidtax", tax, index);
        // With hsbz "1", the remaining amount includes tax; for example, 100 and 13 give 113.
        model.setValue("remainvalidamount", "1".equals(model.getValue("hsbz")) ? amount.add(tax) : amount, index);
    }

    /**
     * 按不含税金额重算一行的税额、含税金额、含税单价和剩余可开值；差额征税时金额不能小于扣除额，否则还原 field 的旧值
     */
    public static void updateRowValueByBHS(AbstractFormPlugin plugin, IFormView view, int index, BigDecimal num,
            BigDecimal taxRate, BigDecimal amount, Object oldValue, String field) {
        IDataModel model = view.getModel();
        BigDecimal tax;
        if (isCETaxStyle(view)) {
            // Only goods rows are checked against the deduction; when the check fails, the old
            // value is restored and nothing else on the row changes.
            if (!"1".equals(model.getValue("rowtype", index))
                    && amount.abs().compareTo(getDeduction(model).abs()) < 0) {
                view.showTipNotification("差额征税，不含税金额不能小于扣除额", 3000);
                model.setValue(field, oldValue, index);
                return;
            }
            tax = updateDeductionTaxBHS(view, index, taxRate, amount);
            OriginalBillPluginZSFSControl.changeZKTaxBHS(plugin, view, index, taxRate, tax);
        } else {
            Object policyContants = model.getValue("policycontants", index);
            // The reduced-rate formula applies only when both the taxation style and the row's
            // policy call for it; otherwise tax is amount × rate rounded half up, for example 100
            // × 0.13 = 13.00.
            tax = ReducedHelper.isReduced(model.getValue("taxationstyle")) && ReducedHelper.isSpecialCalc(policyContants)
                    ? ReducedHelper.calcTaxWithoutTax(policyContants, amount)
                    : amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        }
        BigDecimal taxAmount = amount.add(tax);
        // Each write uses its own cache key, so the handler of each field skips recomputing while
        // its value is written; the tax-inclusive unit price is then derived from the written
        // total and the current unit price.
        setRowValueWithCache(plugin, view, amount, index, "do_not_change_amount", "amount");
        setRowValueWithCache(plugin, view, tax, index, "do_not_change_tax", "tax");
        setRowValueWithCache(plugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");
        BigDecimal unitPrice = (BigDecimal) model.getValue("unitprice", index);
        setRowValueWithCache(plugin, view, UnitPriceHelper.getTaxUnitPriceByBHS(taxRate, num, taxAmount, unitPrice),
                index, "do_not_change_tax_unit_price", "taxunitprice");
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
    }

    /**
     * 按含税金额重算一行的不含税金额、税额、不含税单价和剩余可开值
     */
    public static void updateRowValueByHS(AbstractFormPlugin plugin, IFormView view, int index, BigDecimal taxRate,
            BigDecimal num, BigDecimal taxAmount) {
        IDataModel model = view.getModel();
        Object policyContants = model.getValue("policycontants", index);
        BigDecimal tax;
        if (isCETaxStyle(view)) {
            tax = updateDeductionTaxHS(view, index, taxAmount, taxRate);
            OriginalBillPluginZSFSControl.changeZKTaxHS(plugin, view, index, taxRate, tax);
        } else if (ReducedHelper.isReduced(model.getValue("taxationstyle")) && ReducedHelper.isSpecialCalc(policyContants)) {
            tax = ReducedHelper.calcTaxWithTax(policyContants, taxAmount);
        } else {
            // Tax is taken as the difference, so amount + tax always equals the entered total; for
            // example, 113 / 1.13 = 100.00 gives tax 13.00.
            tax = taxAmount.subtract(taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP));
        }
        BigDecimal amount = taxAmount.subtract(tax);
        // The entered total is written back first, followed by the derived amount and tax, and
        // then the unit price before tax, derived from the current tax-inclusive unit price.
        setRowValueWithCache(plugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");
        setRowValueWithCache(plugin, view, amount, index, "do_not_change_amount", "amount");
        setRowValueWithCache(plugin, view, tax, index, "do_not_change_tax", "tax");
        BigDecimal taxUnitPrice = (BigDecimal) model.getValue("taxunitprice", index);
        setRowValueWithCache(plugin, view, UnitPriceHelper.getUnitPriceByHS(taxRate, num, amount, taxUnitPrice),
                index, "do_not_change_unit_price", "unitprice");
        updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, index);
    }
}
