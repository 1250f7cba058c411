/*
 * Loads an issued blue invoice as a red one. The loaded object is relabelled red and bound with
 * negated item amounts. The blue invoice's code, number, type and issue time are then recorded as
 * originals, and the copied type and buyer fields are locked.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;

/**
 * 单张开票：按蓝票开具红票
 */
public class CreateInvoiceRedControl {

    /** 红票沿用蓝票的发票种类和购方，不可修改 */
    static final String[] RED_LOCKED_FIELDS = {"invoicetype", "buyername", "buyertaxno", "buyeraddr", "buyerbank"};

    /**
     * 由已开具的蓝票带出红票：购销方、设备、明细（金额取负），并记下原蓝票代码、号码、种类和开票日期
     */
    public static void initRedInvoice(AbstractFormPlugin plugin, Object blueInvoiceFid) {
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(blueInvoiceFid, "sim_vatinvoice");
        // A missing record, or one whose issue type is not blue, stops with an error and leaves
        // the page unchanged.
        if (blue == null || !IssueType.BLUE_INVOICE.getTypeCode().equals(blue.getString("issuetype"))) {
            plugin.getView().showErrorNotification("未找到可红冲的蓝字发票");
            return;
        }
        // Set before binding so that bindInvoiceToView shows the red-reversal button.
        blue.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        CreateInvoiceBaseControl.bindInvoiceToView(plugin, blue, true);
        IDataModel model = plugin.getModel();
        model.beginInit();
        model.setValue("originalinvoicecode", blue.getString("invoicecode"));
        model.setValue("originalinvoiceno", blue.getString("invoiceno"));
        model.setValue("originalinvoicetype", blue.getString("invoicetype"));
        // The bind skipped invoicecode, invoiceno and issuetime, so these values reach the page
        // only through the original* fields set here.
        model.setValue("originalissuetime", blue.getDate("issuetime"));
        model.endInit();
        plugin.getView().setEnable(false, RED_LOCKED_FIELDS);
    }
}
