/*
 * Switches the page into edit mode for a pending invoice: it sets a click_edit page-cache flag,
 * swaps the edit and issue buttons for save and cancel, and sends eventkey edit to the custom
 * control.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 单张开票：修改待开发票
 */
public class CreateInvoiceEditControl {

    /**
     * 进入修改状态：明细可编辑，可保存或取消修改
     */
    public static void clickEdit(AbstractFormPlugin plugin) {
        plugin.getView().getPageCache().put("click_edit", "1");
        plugin.getView().setVisible(false, "edit", "openinvoice");
        plugin.getView().setVisible(true, "btnsave", "cancel");
        Map<String, Object> data = new HashMap<>(2);
        data.put("eventkey", "edit");
        ViewUtil.bindDataToHtml(plugin, data, CreateInvoiceBaseControl.CUSTOM_CONTROL_KEY);
    }
}
