/*
 * Opens the split workbench at the preview step for one saved bill, identified by its primary key;
 * an unsaved bill gets a tip instead.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalBillPlugin;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalFormPlugin;

/**
 * 开票预览：在拆分工作台中预览单据将开出的发票
 */
public class OriginalBillPluginPreviewIssueControl {

    public static void openProcessPreview(DynamicObject bill, InvoiceOriginalFormPlugin plugin) {
        // A zero id is treated as unsaved; the workbench is opened by primary key, so there would
        // be nothing to load.
        if (bill.getLong("id") == 0L) {
            plugin.getView().showTipNotification("请先保存单据再预览");
            return;
        }
        Map<String, Object> param = new HashMap<>(1);
        param.put("step", "preview");
        new InvoiceOriginalBillPlugin().openWorkBench(plugin, new Object[] {bill.getPkValue()}, param);
    }
}
