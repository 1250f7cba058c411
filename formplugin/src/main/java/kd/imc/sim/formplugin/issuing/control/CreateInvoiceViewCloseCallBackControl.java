/*
 * Dispatches close callbacks from popups opened by the issuing page, by action id: the seller
 * address list and the red-invoice input dialog. The address handler copies address and bank from
 * the chosen invoice setting. The red handler looks up an issued blue invoice by the entered code
 * and number, then either builds the red invoice through CreateInvoiceRedControl or rolls
 * issuetype back to the value cached before the switch.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;

/**
 * 单张开票：弹窗、列表关闭后的处理
 */
public class CreateInvoiceViewCloseCallBackControl {

    public static void handleCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        switch (event.getActionId()) {
            case "close_call_back_seller_bank_addr":
                handleChooseSaleAddress(event, plugin.getView());
                break;
            case "callback_sim_input_red_invoice":
                handleInputRedInvoice(plugin, event.getReturnData());
                break;
            default:
                break;
        }
    }

    /**
     * 选中的销方地址银行配置带出地址电话、开户行及账号
     */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        // A null or empty selection changes nothing; with several rows, only the first is used.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_invoice_setting");
        view.getModel().setValue("saleraddr", setting.getString("invoiceaddr"));
        view.getModel().setValue("salerbank", setting.getString("openuserbank"));
    }

    /**
     * 输入的蓝票代码、号码找到已开具的蓝票后带出红票；取消或找不到时恢复原开票类型
     */
    @SuppressWarnings("unchecked")
    private static void handleInputRedInvoice(AbstractFormPlugin plugin, Object returnData) {
        DynamicObject blue = null;
        // Any non-map return, for instance null, leaves blue null and falls through to the
        // rollback below.
        if (returnData instanceof Map) {
            Map<String, Object> input = (Map<String, Object>) returnData;
            // Matches only blue invoices with issuestatus "0" for the given code and number, and
            // loads only the id needed for the next step.
            blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id",
                    new QFilter("invoicecode", "=", input.get("invoicecode")).and("invoiceno", "=", input.get("invoiceno"))
                            .and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode()).and("issuestatus", "=", "0").toArray());
            if (blue == null) {
                plugin.getView().showErrorNotification("未找到已开具的蓝字发票，请核对发票代码、号码");
            }
        }
        if (blue == null) {
            // The has_change_issue_type flag is put before the reset, so it is already in the
            // cache when the issuetype change is processed.
            plugin.getPageCache().put("has_change_issue_type", "yes");
            plugin.getModel().setValue("issuetype", plugin.getPageCache().get("issue_type_old_value"));
            return;
        }
        CreateInvoiceRedControl.initRedInvoice(plugin, blue.getPkValue());
        // initRedInvoice fills the original code, number, type and time but not the reason, so the
        // reason comes from the dialog input here; the cast holds because blue is non-null only on
        // the map branch.
        plugin.getModel().setValue("redreason", ((Map<String, Object>) returnData).get("redreason"));
    }
}
