/*
 * Handles the taxation style and the header deduction used by difference taxation. changeZSFS
 * routes style "1" to a confirm dialog; for any other style, it shows and enables the deduction
 * only for "2" and zeroes it otherwise. checkDeduction and editDeduction enforce the deduction
 * limits, and editDeduction also rewrites the remark prefix and recomputes every goods row.
 * recalcZKRow recomputes the discount row under a goods row at a given rate, caps its tax with
 * limitZKTax, and writes while page-cache flags for both rows are set.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 征收方式（taxationstyle）："0" 普通征税，"1" 减按计征，"2" 差额征税。差额征税时表头扣除额参与每个商品行的税额计算
 */
public class OriginalBillPluginZSFSControl extends OriginalBillPluginBaseControl {

    /**
     * The remark text is formatted from the BigDecimal's toString, so removing the old text only
     * matches when the scale is the same: 10.0 and 10.00 produce different text.
     */
    private static final String DEDUCTION_REMARK = "差额征税：%s。";

    /**
     * These keys are suffixed with a row index in recalcZKRow, e.g. do_not_change_amount5.
     */
    private static final String[] ZK_CACHE_KEYS = {"do_not_change_amount", "do_not_change_tax", "do_not_change_tax_amount"};

    public static void changeZSFS(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue) {
        IPageCache pageCache = plugin.getPageCache();
        // 取消切换时还原旧值引起的再次变更不处理
        if (StringUtils.isNotBlank(pageCache.get("NO_CHANGE_ZSFS"))) {
            pageCache.remove("NO_CHANGE_ZSFS");
            return;
        }
        // 减按计征不能开具专票，确认后在 TAXATIONSTYLE_CHANGE 回调中清空专票票种、扣除额和明细，取消则还原 oldZSFS
        if ("1".equals(newValue)) {
            // The old value is kept as text so it can be restored if the user cancels; a null old
            // value is stored as "null".
            pageCache.put("oldZSFS", String.valueOf(oldValue));
            pageCache.put("newZSFS", "1");
            ViewUtil.openConfirm("TAXATIONSTYLE_CHANGE", "切换为减按计征将清空专票票种、扣除额和商品明细，是否继续？", plugin, "取消", "确定");
            return;
        }
        boolean isCE = "2".equals(newValue);
        // Visibility and editability both follow style "2", so the deduction can only be entered
        // under difference taxation.
        view.setVisible(isCE, "deduction");
        view.setEnable(isCE, "deduction");
        if (!isCE) {
            // Leaving difference taxation zeroes the deduction, so it no longer affects row tax.
            view.getModel().setValue("deduction", BigDecimal.ZERO);
        }
    }

    /**
     * 差额征税时含税金额不能小于扣除额
     */
    public static boolean checkDeduction(IFormView view, BigDecimal taxAmount) {
        // Magnitudes are compared so red bills work too: tax-inclusive amount −80 against
        // deduction −100 fails because 80 < 100. Other styles always pass.
        if (isCETaxStyle(view) && taxAmount.abs().compareTo(getDeduction(view.getModel()).abs()) < 0) {
            view.showTipNotification("差额征税，含税金额不能小于扣除额", 3000);
            return false;
        }
        return true;
    }

    /**
     * 修改扣除额：方向须与单据性质一致且不超过价税合计，否则还原；备注中的差额征税说明随之更新，商品行按新扣除额重算
     *
     * @return 是否需要重算表头合计
     */
    public static boolean editDeduction(AbstractFormPlugin plugin, IFormView view, BigDecimal newValue,
            BigDecimal oldValue) {
        IDataModel model = view.getModel();
        // A cleared deduction is handled as zero, which passes both checks and removes the remark
        // text.
        BigDecimal deduction = newValue == null ? BigDecimal.ZERO : newValue;
        // A red bill ("-1") needs a deduction of zero or less, and any other bill needs zero or
        // more. For example, a red bill with deduction 50 gives 1 × −1 < 0 and is rejected.
        int direction = "-1".equals(model.getValue("billproperties")) ? -1 : 1;
        if (deduction.signum() * direction < 0
                || deduction.abs().compareTo(((BigDecimal) model.getValue("totalamount")).abs()) > 0) {
            view.showTipNotification("扣除额须与单据性质方向一致，且不能大于价税合计", 3000);
            // The old value is written back while DOES_NOT_CHANGE is set in the page cache.
            plugin.getPageCache().put(OriginalBillPluginControl.DOES_NOT_CHANGE, OriginalBillPluginControl.DOES_NOT_CHANGE);
            model.setValue("deduction", oldValue);
            plugin.getPageCache().remove(OriginalBillPluginControl.DOES_NOT_CHANGE);
            return false;
        }
        Object remarkValue = model.getValue("invoiceremark");
        String remark = remarkValue == null ? "" : remarkValue.toString();
        // A zero deduction never added remark text, so there is nothing to remove for it.
        if (oldValue != null && oldValue.signum() != 0) {
            remark = remark.replace(String.format(DEDUCTION_REMARK, oldValue), "");
        }
        if (deduction.signum() != 0) {
            // The new text is put in front of the remark, e.g. going from 10 to 20 removes the
            // text for 10 and prepends the text for 20.
            remark = String.format(DEDUCTION_REMARK, deduction) + remark;
        }
        model.setValue("invoiceremark", remark);

        boolean isHS = "1".equals(model.getValue("hsbz"));
        DynamicObjectCollection items = model.getEntryEntity("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Discount rows and rows without a tax rate are skipped; only goods rows are
            // recomputed.
            if ("1".equals(item.getString("rowtype")) || StringUtils.isBlank(item.getString("taxrate"))) {
                continue;
            }
            BigDecimal taxRate = item.getBigDecimal("taxrate");
            BigDecimal num = item.getBigDecimal("num");
            if (isHS) {
                // Tax-inclusive bills keep each row's tax-inclusive amount; tax-exclusive bills
                // keep the amount, which is passed both as the value and as the old value of field
                // "amount".
                updateRowValueByHS(plugin, view, i, taxRate, num, item.getBigDecimal("taxamount"));
            } else {
                updateRowValueByBHS(plugin, view, i, num, taxRate, item.getBigDecimal("amount"), item.get("amount"),
                        "amount");
            }
        }
        // true tells the caller to recompute the header totals; the rejected path returns false
        // because the deduction was reverted.
        return true;
    }

    /**
     * 商品行税额变化后重算其下方折扣行（不含税：金额不变）
     */
    public static void changeZKTaxBHS(AbstractFormPlugin plugin, IFormView view, int index, BigDecimal taxRate,
            BigDecimal tax) {
        // The discount row, if any, is the row right below the goods row at index.
        recalcZKRow(view, index + 1, taxRate, tax, false);
    }

    /**
     * 商品行税额变化后重算其下方折扣行（含税：含税金额不变）
     */
    public static void changeZKTaxHS(AbstractFormPlugin plugin, IFormView view, int index, BigDecimal taxRate,
            BigDecimal tax) {
        recalcZKRow(view, index + 1, taxRate, tax, true);
    }

    /**
     * 按税率重算折扣行，含税时含税金额不变，否则金额不变，税额不超过被折扣行税额 goodsTax
     */
    static void recalcZKRow(IFormView view, int zkIndex, BigDecimal taxRate, BigDecimal goodsTax, boolean isHS) {
        IDataModel model = view.getModel();
        // Returns unless the row at zkIndex exists and is a discount row, so goods rows without a
        // discount are left alone.
        if (zkIndex >= model.getEntryEntity("sim_original_bill_item").size()
                || !"1".equals(model.getValue("rowtype", zkIndex))) {
            return;
        }
        BigDecimal amount = (BigDecimal) model.getValue("amount", zkIndex);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", zkIndex);
        BigDecimal tax;
        if (isHS) {
            // Tax is backed out of the kept tax-inclusive amount, e.g. −113 × 0.13 / 1.13 =
            // −13.00, giving an amount of −100.00.
            tax = limitZKTax(taxAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP),
                    goodsTax);
            amount = taxAmount.subtract(tax);
        } else {
            // Tax is added on top of the kept amount, e.g. −100 × 0.13 = −13.00, giving a
            // tax-inclusive amount of −113.00.
            tax = limitZKTax(amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP), goodsTax);
            taxAmount = amount.add(tax);
        }
        // 值改变按当前编辑行（商品行）处理，写入期间同时缓存商品行与折扣行的不重算标记
        IPageCache pageCache = view.getPageCache();
        // For zkIndex 5, this sets do_not_change_amount5 and do_not_change_amount4, and likewise
        // for the other two keys; all six are removed after the three writes.
        for (String key : ZK_CACHE_KEYS) {
            pageCache.put(key + zkIndex, "1");
            pageCache.put(key + (zkIndex - 1), "1");
        }
        model.setValue("amount", amount, zkIndex);
        model.setValue("tax", tax, zkIndex);
        model.setValue("taxamount", taxAmount, zkIndex);
        for (String key : ZK_CACHE_KEYS) {
            pageCache.remove(key + zkIndex);
            pageCache.remove(key + (zkIndex - 1));
        }
        // Remaining values are updated with the discount row's own quantity and the newly written
        // amount and tax.
        updateRowSurplusAndCanCommitAmountNumTax(view, (BigDecimal) model.getValue("num", zkIndex), amount, tax, zkIndex);
    }
}
