/*
 * Opens a new blue invoice prefilled from an existing one: the stored invoice is relabelled blue,
 * bound to the page, and then given a fresh bill number.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;

/**
 * 单张开票：复制开票
 */
public class CreateInvoiceCopyControl {

    /**
     * 按已有发票的购销方、开票人、设备和明细开一张新的蓝票
     */
    public static void initCopyIssueView(AbstractFormPlugin plugin, Object copyIssueId, IDataModel model) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
        // Set on the loaded object before binding, so the page shows the issue button rather than
        // the red-reversal button, even when the source is a red invoice.
        invoice.set("issuetype", String.valueOf(IssueTypeEnum.blue.getValue()));
        CreateInvoiceBaseControl.bindInvoiceToView(plugin, invoice, false);
        model.beginInit();
        // Written inside beginInit/endInit so the new number runs no change handling; billno is
        // not in the skip list, so without this line it would repeat the source's number.
        model.setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        model.endInit();
    }
}
