/*
 * Handlers for the single-invoice page's entry points and user actions: loading a batch-saved or
 * voided invoice, switching invoice type, tax method or blue/red mode, clearing the page, buyer
 * title lookup, and showing the device's next code and number. Loading goes through
 * CreateInvoiceBaseControl.bindInvoiceToView, after which each entry adjusts a field or button, so
 * those adjustments must stay after the bind. Updates to the custom control are sent as eventkey
 * maps on CUSTOM_CONTROL_KEY.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.QueryTitleHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import taxdevice.TaxDevice;

/**
 * 单张开票：按钮、字段变化和各入口的页面处理
 */
public class CreateInvoiceControl {

    /** 清空页面时清除的购方、备注、扣除额 */
    private static final String[] FLUSH_FIELDS = {"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone",
            "buyeremail", "remark", "deduction"};

    /**
     * Fields a red invoice records about the blue invoice it reverses, plus the red reason; they
     * are cleared together when switching back to blue.
     */
    private static final String[] ORIGINAL_INVOICE_FIELDS = {"originalinvoicecode", "originalinvoiceno",
            "originalinvoicetype", "originalissuetime", "redreason"};

    /**
     * 批量开票跳转：带出待开发票的数据和开票人，可修改后保存或开具
     */
    public static void batchJumpShowView(Object invoiceBatchFid, AbstractFormPlugin plugin) {
        // Items are bound without negation. The cancel button is hidden afterwards because
        // bindInvoiceToView does not touch it.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceBatchFid, "sim_vatinvoice");
        CreateInvoiceBaseControl.bindInvoiceToView(plugin, invoice, false);
        plugin.getView().setVisible(false, "cancel");
    }

    /**
     * 作废后重开：带出原发票数据，使用新的订单号
     */
    public static void bindViewFromReIssue(String orderNo, Object invalidFid, AbstractFormPlugin plugin) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invalidFid, "sim_vatinvoice");
        CreateInvoiceBaseControl.bindInvoiceToView(plugin, invoice, false);
        // Set after the bind so that the new order number replaces any order number copied from
        // the voided invoice.
        plugin.getModel().setValue("orderno", orderNo);
    }

    public static void changeInvoiceType(String invoiceType, AbstractFormPlugin plugin) {
        CreateInvoiceBaseControl.updateInvoiceTypeView(InvoiceUtils.isSpecialInvoice(invoiceType),
                InvoiceType.getInvoiceDescription(invoiceType), plugin.getView());
    }

    /**
     * 确认切换征税方式：通知控件，差额征税以外不保留扣除额
     */
    public static void changeZsff(String taxedType, AbstractFormPlugin plugin, IFormView view) {
        // Only the deduction tax method keeps the deduction field enabled; any other value
        // disables the field and clears it.
        boolean deduction = String.valueOf(TaxedTypeEnum.deduction.getValue()).equals(taxedType);
        view.setEnable(deduction, "deduction");
        if (!deduction) {
            plugin.getModel().setValue("deduction", null);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("eventkey", "setzsfs");
        data.put("zsfs", taxedType);
        ViewUtil.bindDataToHtml(plugin, data, CreateInvoiceBaseControl.CUSTOM_CONTROL_KEY);
    }

    /**
     * 清空购方、备注、扣除额和明细
     */
    public static void flushPageData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // No beginInit wraps this loop, so each null assignment runs normal change handling.
        for (String field : FLUSH_FIELDS) {
            model.setValue(field, null);
        }
        // Passing null items makes initCustomViewData send an empty array, which clears the rows
        // while keeping the page's current hsbz and tax method.
        CreateInvoiceCustomViewControl.initCustomViewData(plugin, (String) model.getValue("hsbz"),
                (String) model.getValue("taxedtype"), null);
    }

    /**
     * 红票切回蓝票：清除原蓝票信息，恢复可编辑和开票按钮
     */
    public static void selectBlueInvoice(String invoiceType, AbstractFormPlugin plugin, IFormView view) {
        for (String field : ORIGINAL_INVOICE_FIELDS) {
            plugin.getModel().setValue(field, null);
        }
        // Re-enables exactly the fields that CreateInvoiceRedControl locked, which is why both use
        // the shared RED_LOCKED_FIELDS.
        view.setEnable(true, CreateInvoiceRedControl.RED_LOCKED_FIELDS);
        view.setVisible(true, "openinvoice");
        view.setVisible(false, "btnred");
        // Refreshes the required-field tips and the title for this type, since the red flow may
        // have shown another type.
        changeInvoiceType(invoiceType, plugin);
    }

    public static void queryBuyerTitle(String buyerName, String controlKey, AbstractFormPlugin plugin, String pageId) {
        QueryTitleHelper.queryBuyerTitle(buyerName, controlKey, plugin);
    }

    /**
     * 当前设备下一张发票的代码、号码显示在票面
     */
    public static void setNextInvoiceCodeNo(IFormView view) {
        String jqbh = (String) view.getModel().getValue("jqbh");
        // Without a device number no lookup is made, and the control keeps what it showed before.
        if (StringUtils.isEmpty(jqbh)) {
            return;
        }
        // Looks up the device by jqbh; the returned code and no are forwarded to the control under
        // setnextinvoice.
        TaxDevice.Invoice next = TaxDevice.next(jqbh);
        Map<String, Object> data = new HashMap<>(4);
        data.put("eventkey", "setnextinvoice");
        data.put("invoicecode", next.code);
        data.put("invoiceno", next.no);
        CreateInvoiceBaseControl.sendToCustomView(view, data);
    }
}
