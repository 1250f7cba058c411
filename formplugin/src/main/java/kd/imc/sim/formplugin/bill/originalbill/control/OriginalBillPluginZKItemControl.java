/*
 * Validates amount edits on a goods row and the discount row below it. Both public handlers call
 * checkZKItem with the edited field. On failure they write the old value back through
 * setRowValueWithCache and return false so that the caller can abandon its recalculation.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalFormPlugin;

/**
 * 折扣行（rowtype "1"）与其上方商品行的金额校验：折扣与商品方向相反，折扣后金额与商品方向相同
 */
public class OriginalBillPluginZKItemControl extends OriginalBillPluginBaseControl {

    public static boolean handleZKItemByChangeAmount(InvoiceOriginalFormPlugin formPlugin, IFormView view,
            Object oldValue, int index, BigDecimal amount) {
        if (checkZKItem(view, index, amount, "amount")) {
            return true;
        }
        setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_amount", "amount");
        return false;
    }

    public static boolean handleZKItemByChangeTaxAmount(InvoiceOriginalFormPlugin formPlugin, IFormView view,
            Object oldValue, int index, BigDecimal taxAmount) {
        if (checkZKItem(view, index, taxAmount, "taxamount")) {
            return true;
        }
        setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax_amount", "taxamount");
        return false;
    }

    private static boolean checkZKItem(IFormView view, int index, BigDecimal value, String field) {
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        BigDecimal goods;
        BigDecimal discount;
        // If the edited row is a discount row, it is paired with the row above; if the next row is
        // a discount row, the edited row is the goods row. Rows outside a pair pass unchecked.
        if (index > 0 && "1".equals(items.get(index).getString("rowtype"))) {
            goods = items.get(index - 1).getBigDecimal(field);
            discount = value;
        } else if (index + 1 < items.size() && "1".equals(items.get(index + 1).getString("rowtype"))) {
            goods = value;
            discount = items.get(index + 1).getBigDecimal(field);
        } else {
            return true;
        }
        // Passes when the signs differ or one value is zero, and the sum keeps the goods sign. For
        // example, goods 100 with discount −30 sums to 70 and passes, discount −100 sums to 0 and
        // fails, and discount 20 fails on sign. With goods 0, only a zero discount passes.
        if (discount.signum() * goods.signum() <= 0 && goods.add(discount).signum() == goods.signum()) {
            return true;
        }
        // index + 1 turns the zero-based index of the edited row into the row number shown to the
        // user.
        view.showTipNotification(String.format("第%d行折扣金额须与商品行金额方向相反，且不能超过商品行金额", index + 1), 3000);
        return false;
    }
}
