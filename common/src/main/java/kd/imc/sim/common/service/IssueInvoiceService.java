/*
 * Moves an invoice DynamicObject to its stored state. reverseBuyerSellerByPurchase swaps buyer and
 * seller fields for purchase invoices. issue takes code, number and time from TaxDevice and saves
 * the invoice with its red-offset balances, while save stores it as waiting without a device call.
 * For a red invoice, issue first rewrites the balances of the blue invoice it offsets, found by
 * original code and number, and only then saves the red invoice.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import taxdevice.TaxDevice;

/**
 * 开票：校验通过的发票交设备开具并保存
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);

    /** 开具状态：0 开具成功，2 待开具 */
    private static final String ISSUE_STATUS_SUCCESS = "0";
    private static final String ISSUE_STATUS_WAIT = "2";
    /** 发票状态：0 正常，6 全额红冲 */
    private static final String INVOICE_STATUS_NORMAL = "0";
    private static final String INVOICE_STATUS_RED = "6";

    /**
     * Suffixes shared by the buyer and saler field names, such as buyertaxno and salertaxno; a
     * swap covers exactly these four pairs.
     */
    private static final String[] BUYER_SELLER_FIELDS = {"name", "taxno", "addr", "bank"};

    /**
     * 收购发票（特殊票种02）页面上开票方填在购买方一栏，入库前购销双方互换
     */
    public static void reverseBuyerSellerByPurchase(DynamicObject invoice) {
        if (!"02".equals(invoice.getString("specialtype"))) {
            return;
        }
        // The swap goes through a temporary, so it is its own inverse: a second call on the same
        // object restores the page layout.
        for (String field : BUYER_SELLER_FIELDS) {
            Object buyer = invoice.get("buyer" + field);
            invoice.set("buyer" + field, invoice.get("saler" + field));
            invoice.set("saler" + field, buyer);
        }
    }

    /**
     * 设备赋予发票代码、号码和开票时间后保存发票及明细。蓝票可红冲额为其金额、税额；
     * 红票扣减原蓝票的可红冲额，冲完时原蓝票为全额红冲
     */
    public static DynamicObject issue(DynamicObject invoice) {
        // The device call comes first, so if it throws, no field is set and nothing is saved.
        TaxDevice.Invoice issued = TaxDevice.issue(invoice.getString("jqbh"));
        invoice.set("invoicecode", issued.code);
        invoice.set("invoiceno", issued.no);
        invoice.set("issuetime", issued.time);
        invoice.set("issuestatus", ISSUE_STATUS_SUCCESS);
        invoice.set("invoicestatus", INVOICE_STATUS_NORMAL);
        // Any issuetype other than the red code takes the else branch and starts its own balances.
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            // Only the balance and status fields are loaded. If no blue invoice matches the
            // original code and number, the red invoice is still saved but no balance changes.
            DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "remainredamount,canredtaxamount,invoicestatus",
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoice.getString("originalinvoicecode"),
                            invoice.getString("originalinvoiceno")).and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode()).toArray());
            if (blue != null) {
                // Red amounts are added. A red invoice of -100 against a remaining 100 leaves 0,
                // and signum 0 marks the blue invoice as fully offset; a red -40 leaves 60 and
                // keeps its status.
                blue.set("remainredamount", blue.getBigDecimal("remainredamount").add(invoice.getBigDecimal("invoiceamount")));
                blue.set("canredtaxamount", blue.getBigDecimal("canredtaxamount").add(invoice.getBigDecimal("totaltax")));
                if (blue.getBigDecimal("remainredamount").signum() <= 0) {
                    blue.set("invoicestatus", INVOICE_STATUS_RED);
                }
                ImcSaveServiceHelper.update(new DynamicObject[] {blue});
            }
        } else {
            invoice.set("remainredamount", invoice.get("invoiceamount"));
            invoice.set("canredtaxamount", invoice.get("totaltax"));
        }
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        LOGGER.info(String.format("发票开具成功：%s %s", issued.code, issued.no));
        return invoice;
    }

    /**
     * 保存为待开具，不开票
     */
    public static DynamicObject save(DynamicObject invoice) {
        invoice.set("issuestatus", ISSUE_STATUS_WAIT);
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        return invoice;
    }
}
