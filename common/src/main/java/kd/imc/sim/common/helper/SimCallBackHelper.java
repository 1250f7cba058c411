/*
 * Handles two callbacks that form plugins pass on: Yes on the clear-detail confirm deletes all
 * bill detail rows, and closing the split-process dialog with returned data refreshes the view.
 * Other ids are ignored, so a plugin may forward every event here.
 */
package kd.imc.sim.common.helper;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 开票页面共用的回调：页面插件未处理的确认框和弹窗
 */
public class SimCallBackHelper {

    /**
     * 切换货物行性质时确认清空明细
     */
    public static void callBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        if ("CLEAR_BILL_ITEM".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            plugin.getModel().deleteEntryData("sim_original_bill_item");
        }
    }

    /**
     * 拆分处理完成后刷新单据
     */
    public static void callBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // Closing without returned data, e.g. cancelling, does not refresh.
        if ("sim_split_process".equals(event.getActionId()) && event.getReturnData() != null) {
            plugin.getView().invokeOperation("refresh");
        }
    }
}
