/*
 * Fills a red bill from blue VAT invoices. isFromRedInfo reports whether a red info code is set,
 * and disableControl locks the buyer fields that the invoice carried. copyVatInvoiceDetail clears
 * the detail entry and converts each invoice's items to red values. It appends them through
 * OriginalBillPluginRowControl.warpRow, sets policy, tax code and remaining values on the new
 * rows, and finally recomputes the header totals.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * 红字单据从蓝字发票带出明细
 */
public class OriginalBillPluginCopyRedInfoControl {

    /**
     * Buyer fields that the invoice may carry over; each is locked only if the invoice has a value
     * for it.
     */
    private static final String[] BUYER_FIELDS = {"buyername", "buyertaxno", "buyeraddr", "buyerbank"};

    /**
     * 已选红字信息表的单据，明细以红字信息表为准
     */
    public static boolean isFromRedInfo(AbstractFormPlugin plugin) {
        return StringUtils.isNotBlank(plugin.getModel().getValue("infocode"));
    }

    /**
     * 从蓝字发票带出的购方信息不能修改
     */
    public static void disableControl(AbstractFormPlugin plugin, DynamicObject vatInvoice) {
        for (String field : BUYER_FIELDS) {
            // Fields that are blank on the invoice stay editable so the user can still fill them
            // in.
            if (StringUtils.isNotBlank(vatInvoice.get(field))) {
                plugin.getView().setEnable(Boolean.FALSE, field);
            }
        }
    }

    /**
     * 用蓝字发票的明细替换单据明细，数量金额按红字转换，剩余可开值和表头合计随之更新
     */
    public static void copyVatInvoiceDetail(AbstractFormPlugin plugin, DynamicObject[] vatInvoices) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // Old rows are removed first so that only the invoices' lines remain. Lines from several
        // invoices are appended one invoice after another.
        model.deleteEntryData("sim_original_bill_item");
        for (DynamicObject vatInvoice : vatInvoices) {
            DynamicObjectCollection redItems = RedInvoiceUtil.convertItemsBlueToRed(model.getDataEntity(),
                vatInvoice.getDynamicObjectCollection("items"), "sim_vatinvoice");
            // The row count is captured before warpRow appends, so start + i maps index i of
            // redItems to its new row.
            int start = model.getEntryRowCount("sim_original_bill_item");
            OriginalBillPluginRowControl.warpRow(redItems, plugin, view);
            // warpRow removes fillCopyInfo in its finally block, so the flag is set again here to
            // cover the per-row writes below.
            plugin.getPageCache().put("fillCopyInfo", "1");
            for (int i = 0; i < redItems.size(); i++) {
                DynamicObject redItem = redItems.get(i);
                int row = start + i;
                model.setValue("policylogo", redItem.getString("taxpremark"), row);
                model.setValue("policycontants", redItem.getString("zzstsgl"), row);
                // The tax classification code is looked up from each item's goodscode.
                model.setValue("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(redItem.getString("goodscode")), row);
                OriginalBillPluginBaseControl.updateRowSurplusAndCanCommitAmountNumTax(view,
                    redItem.getBigDecimal("num"), redItem.getBigDecimal("amount"), redItem.getBigDecimal("tax"), row);
            }
            plugin.getPageCache().remove("fillCopyInfo");
        }
        // Header totals are computed once, after all invoices have been appended.
        OriginalBillPluginControl.countHeadAmount(model);
    }
}
