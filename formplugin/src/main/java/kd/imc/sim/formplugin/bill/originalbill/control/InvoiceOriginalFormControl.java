/*
 * Wires the original-bill form plugin into its controls and locks fields whose values come from
 * elsewhere: the F7 and button listeners register the plugin itself as handler, and the setEnable
 * calls disable bill fields taken from the receivable bill, the buyer fields once an application
 * exists, and the header totals.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalFormPlugin;

/**
 * 原始单据表单的监听注册和字段锁定
 */
public class InvoiceOriginalFormControl {

    public static void addF7SelectListener(InvoiceOriginalFormPlugin plugin, String... keys) {
        for (String key : keys) {
            // Keys for base-data fields that the form lacks are skipped.
            BasedataEdit basedataEdit = plugin.getControl(key);
            // 表单上没有的字段不注册
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(plugin);
                basedataEdit.addAfterF7SelectListener(plugin);
            }
        }
    }

    public static void addTextEditClickListener(InvoiceOriginalFormPlugin plugin, String... keys) {
        for (String key : keys) {
            // Every key must name a text field on the form, since the control is used without a
            // null check.
            TextEdit textEdit = plugin.getControl(key);
            textEdit.addButtonClickListener(plugin);
        }
    }

    /**
     * 财务应收单生成的单据，组织、单号、日期、含税标志、币别和购方信息以应收单为准，不能修改
     */
    public static void botpNotEdit(InvoiceOriginalFormPlugin plugin) {
        plugin.getView().setEnable(Boolean.FALSE, "orgid", "billno", "billdate", "hsbz", "fromcurr", "exrate",
            "buyername", "buyertaxno");
    }

    /**
     * 已申请（confirmstate "1" 部分申请、"2" 已申请）的单据，购方名称和税号以申请时为准，不能修改
     */
    public static void buyerNameEdit(InvoiceOriginalFormPlugin plugin) {
        Object confirmState = plugin.getModel().getValue("confirmstate");
        // Any other confirm state, null included, leaves the buyer fields editable.
        plugin.getView().setEnable(!"1".equals(confirmState) && !"2".equals(confirmState), "buyername", "buyertaxno");
    }

    /**
     * 表头合计由明细计算，不能手工修改
     */
    public static void notEdit(InvoiceOriginalFormPlugin plugin) {
        plugin.getView().setEnable(Boolean.FALSE, "invoiceamount", "totaltax", "totalamount", "surplusamount",
            "surplustax", "mainissuedamount", "mainissuedtax");
    }
}
