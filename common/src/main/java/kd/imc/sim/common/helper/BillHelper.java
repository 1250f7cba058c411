/*
 * Issues VAT invoices from original bills and opens the invoices already issued from them.
 * checkIssuePushSpecialCodeRemark reloads each selected bill; issue validates it, lets
 * buildInvoice turn its remaining uninvoiced line amounts into a new invoice, checks and issues
 * that invoice, then saves bill-to-invoice line relations and writes issued and remaining totals
 * back to the bill. nextQuery reads those relation rows to list the invoices. buildInvoice and
 * issue share the billItems list, whose order must match the invoice line order.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 原始单据开票与下查
 */
public class BillHelper {

    private static final Log LOGGER = LogFactory.getLog(BillHelper.class);

    // 单据与发票同名的表头字段
    private static final List<String> SAME_FIELDS = Arrays.asList("billno", "orgid", "invoicetype", "specialtype",
        "jqbh", "terminalno", "systemsource", "applicant", "buyername", "buyertaxno", "buyeraddr", "buyerbank",
        "buyeremail", "buyerphone", "salername", "salertaxno", "saleraddr", "salerbank", "drawer", "payee",
        "reviewer", "deduction", "redreason", "originalissuetime");

    /**
     * Put before the red information form code in the remark, and also used to spot a remark that
     * already has it so the prefix is not added twice.
     */
    private static final String RED_SPECIAL_REMARK = "开具红字增值税专用发票信息表编号";

    /**
     * 下查：打开由单据开出的发票
     */
    public static void nextQuery(AbstractFormPlugin plugin, Object[] billPks) {
        // Only relations to the VAT invoice table that are not marked deleted count; tbillid holds
        // the invoice id.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation", "tbillid",
            new QFilter("sbillid", "in", billPks).and("ttable", "=", "sim_vatinvoice").and("isdelete", "!=", "Y")
                .toArray());
        // With no relations there is nothing to open, so a tip is shown instead of an empty list.
        if (relations.isEmpty()) {
            plugin.getView().showTipNotification("单据没有已开具的发票");
            return;
        }
        // A set drops duplicates, since one invoice has a relation row for each of its lines.
        Set<Long> invoiceIds = relations.stream().map(relation -> relation.getLong("tbillid")).collect(Collectors.toSet());
        // The action id nextquery comes back to the plugin's close handler.
        ViewUtil.openListPage(plugin, new QFilter("id", "in", invoiceIds), "sim_vatinvoice", "nextquery");
    }

    /**
     * 逐张单据开票：校验单据，按明细未开票的数量、金额和税额生成发票，校验后开具；typeSet 含"-1"时为按红字信息表开具的红字专票，
     * 备注写明红字信息表编号。开具后记录单据与发票的明细关联，更新单据的已开票和剩余金额
     */
    public static void checkIssuePushSpecialCodeRemark(AbstractFormPlugin plugin, DynamicObject[] bills,
        Set<Object> typeSet) {
        IFormView view = plugin.getView();
        // Errors are collected so one failing bill does not stop the rest; only MsgException is
        // caught, and any other exception ends the loop.
        List<String> errors = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Reloaded by primary key, so issuing reads the stored bill rather than the object
            // passed in.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
            try {
                // typeSet containing -1 marks every bill in this call as a red special invoice.
                DynamicObject invoice = issue(stored, typeSet.contains("-1"));
                view.showSuccessNotification(String.format("单据编号[%s]开票成功，发票代码[%s]号码[%s]",
                    stored.getString("billno"), invoice.getString("invoicecode"), invoice.getString("invoiceno")));
            } catch (MsgException e) {
                LOGGER.info(String.format("单据编号[%s]开票失败:%s", stored.getString("billno"), e.getErrorMsg()));
                errors.add(String.format("单据编号[%s]%s", stored.getString("billno"), e.getErrorMsg()));
            }
        }
        if (!errors.isEmpty()) {
            // All failures are shown together, one per line.
            view.showErrorNotification(String.join("\r\n", errors));
        }
    }

    private static DynamicObject issue(DynamicObject bill, boolean redSpecial) {
        // Bill-level validation runs first; a failure becomes a MsgException, which the caller
        // reports for this bill.
        ApiResult result = BillValidaterHelper.validBillInvoice(bill);
        if (!result.getSuccess()) {
            throw new MsgException(result.getMessage());
        }
        // buildInvoice fills this with the bill lines that got an invoice line, in the same order.
        List<DynamicObject> billItems = new ArrayList<>();
        DynamicObject invoice = buildInvoice(bill, redSpecial, billItems);
        // Any non-empty message from the parameter check stops the process before issuing.
        String errMsg = InvoiceCheckService.checkParams(invoice, true);
        if (StringUtils.isNotEmpty(errMsg)) {
            throw new MsgException(errMsg);
        }
        // Relations and bill totals are written only after issue returns; if it throws, nothing
        // below runs and the bill keeps its values.
        IssueInvoiceService.issue(invoice);
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        DynamicObject[] relations = new DynamicObject[items.size()];
        // Invoice line i matches billItems i because buildInvoice adds both together; zero lines
        // it skipped are in neither list.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            DynamicObject billItem = billItems.get(i);
            relations[i] = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
            relations[i].set("sbillid", bill.getPkValue());
            relations[i].set("sdetailid", billItem.getPkValue());
            relations[i].set("tbillid", invoice.getPkValue());
            relations[i].set("tdetailid", item.getPkValue());
            relations[i].set("ttable", "sim_vatinvoice");
            relations[i].set("amount", item.getBigDecimal("amount"));
            relations[i].set("tax", item.getBigDecimal("tax"));
            // Issued amounts add up across invoices, while remaining quantity, amount and tax drop
            // to zero because each line is issued in full.
            billItem.set("issuedamount", billItem.getBigDecimal("issuedamount").add(item.getBigDecimal("amount")));
            billItem.set("issuedtax", billItem.getBigDecimal("issuedtax").add(item.getBigDecimal("tax")));
            billItem.set("issuedtotaltaxamount",
                billItem.getBigDecimal("issuedtotaltaxamount").add(item.getBigDecimal("taxamount")));
            billItem.set("remainvalidnum", BigDecimal.ZERO);
            billItem.set("remainvalidamount", BigDecimal.ZERO);
            billItem.set("remainvalidtax", BigDecimal.ZERO);
        }
        // The bill lines changed above are objects in the bill's own entry collection, not copies.
        SaveServiceHelper.save(relations);
        BigDecimal amount = invoice.getBigDecimal("invoiceamount");
        BigDecimal tax = invoice.getBigDecimal("totaltax");
        bill.set("mainissuedamount", bill.getBigDecimal("mainissuedamount").add(amount));
        bill.set("mainissuedtax", bill.getBigDecimal("mainissuedtax").add(tax));
        bill.set("invoicedamount", bill.getBigDecimal("invoicedamount").add(amount));
        bill.set("invoicedtax", bill.getBigDecimal("invoicedtax").add(tax));
        // Total invoiced grows by amount plus tax, e.g. 100 and 13 add 113.
        bill.set("invoicedtotalamount", bill.getBigDecimal("invoicedtotalamount").add(amount).add(tax));
        // Surplus falls by what this invoice covered; a red invoice with a negative amount raises
        // it.
        bill.set("surplusamount", bill.getBigDecimal("surplusamount").subtract(amount));
        bill.set("surplustax", bill.getBigDecimal("surplustax").subtract(tax));
        bill.set("invoicecode", invoice.get("invoicecode"));
        bill.set("invoiceno", invoice.get("invoiceno"));
        bill.set("issuetime", invoice.get("issuetime"));
        // 明细已全部开具
        bill.set("confirmstate", "2");
        SaveServiceHelper.update(new DynamicObject[] {bill});
        return invoice;
    }

    /**
     * 发票明细与 billItems 中的单据明细一一对应，已开完的明细不再开具
     */
    private static DynamicObject buildInvoice(DynamicObject bill, boolean redSpecial, List<DynamicObject> billItems) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : SAME_FIELDS) {
            invoice.set(field, bill.get(field));
        }
        // Fields named differently on the two entities are mapped one by one: taxation style, and
        // the blue invoice code, number and type as the original invoice.
        invoice.set("taxedtype", bill.get("taxationstyle"));
        invoice.set("originalinvoicecode", bill.get("blueinvoicecode"));
        invoice.set("originalinvoiceno", bill.get("blueinvoiceno"));
        invoice.set("originalinvoicetype", bill.get("blueinvoicetype"));
        String remark = bill.getString("invoiceremark");
        if (redSpecial && !remark.contains(RED_SPECIAL_REMARK)) {
            // The prefix and red form code go before the existing remark, e.g. remark X with code
            // 123 becomes prefix, 123, then X; a remark already holding the prefix is kept as is.
            remark = RED_SPECIAL_REMARK + bill.getString("infocode") + remark;
        }
        invoice.set("remark", remark);
        // hsbz 1 marks a tax-included bill; any other value, empty included, is treated as
        // tax-excluded.
        boolean includeTax = "1".equals(bill.getString("hsbz"));
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (DynamicObject billItem : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            BigDecimal tax = billItem.getBigDecimal("remainvalidtax");
            // 未开票金额随含税标志为含税或不含税金额
            BigDecimal amount = includeTax ? billItem.getBigDecimal("remainvalidamount").subtract(tax)
                : billItem.getBigDecimal("remainvalidamount");
            // Lines with nothing left to issue, zero amount and zero tax, are skipped and not
            // added to billItems.
            if (amount.signum() == 0 && tax.signum() == 0) {
                continue;
            }
            DynamicObject item = items.addNew();
            // seq is the 1-based position among lines actually added, so skipped lines leave no
            // gaps.
            item.set("seq", items.size());
            item.set("rowtype", billItem.get("rowtype"));
            item.set("goodsname", billItem.get("goodsname"));
            // Goods code and short name come from the linked tax classification code record.
            item.set("goodscode", billItem.get("taxratecodeid.number"));
            item.set("simplegoodsname", billItem.get("taxratecodeid.simplename"));
            item.set("specification", billItem.get("specification"));
            item.set("unit", billItem.get("unit"));
            // The quantity issued is the remaining quantity, not the original one.
            item.set("num", billItem.get("remainvalidnum"));
            item.set("unitprice", billItem.get("unitprice"));
            item.set("taxunitprice", billItem.get("taxunitprice"));
            item.set("taxrate", billItem.get("taxrate"));
            item.set("amount", amount);
            item.set("tax", tax);
            item.set("taxamount", amount.add(tax));
            item.set("taxpremark", billItem.get("policylogo"));
            // Only policy logo 1 carries the preferential policy content onto the line.
            if ("1".equals(billItem.getString("policylogo"))) {
                item.set("zzstsgl", billItem.get("policycontants"));
            }
            billItems.add(billItem);
            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);
        }
        invoice.set("invoiceamount", invoiceAmount);
        invoice.set("totaltax", totalTax);
        invoice.set("totalamount", invoiceAmount.add(totalTax));
        // A negative total makes a red invoice and zero or more a blue one, e.g. amount -100 and
        // tax -13 total -113, red.
        invoice.set("issuetype", invoiceAmount.add(totalTax).signum() < 0 ? IssueType.RED_INVOICE.getTypeCode()
            : IssueType.BLUE_INVOICE.getTypeCode());
        return invoice;
    }
}
