/*
 * Fills the buyer block from a scan-submitted sim_vatinvoice record. When the record names a
 * device, its device and terminal are put in the page cache under waitInvoiceJQBH and
 * waitInvoiceTerminalNo so the page can keep that device.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 单张开票：扫码开票
 */
public class CreateInvoiceScanControl {

    private static final String[] BUYER_FIELDS = {"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone",
            "buyeremail"};

    /**
     * 带出扫码提交的购方信息；扫码时已指定设备的，沿用该设备和终端
     */
    public static void initScanInvoice(String scanPk, AbstractFormPlugin plugin, IFormView view) {
        DynamicObject scan = BusinessDataServiceHelper.loadSingle(scanPk, "sim_vatinvoice");
        if (scan == null) {
            // A missing record only shows a tip, and nothing on the page changes.
            view.showTipNotification("扫码开票数据不存在");
            return;
        }
        for (String field : BUYER_FIELDS) {
            view.getModel().setValue(field, scan.getString(field));
        }
        // Without a device number no cache entry is written, so the device chosen on the page is
        // not overridden.
        if (StringUtils.isNotEmpty(scan.getString("jqbh"))) {
            plugin.getPageCache().put("waitInvoiceJQBH", scan.getString("jqbh"));
            plugin.getPageCache().put("waitInvoiceTerminalNo", scan.getString("terminalno"));
        }
    }
}
