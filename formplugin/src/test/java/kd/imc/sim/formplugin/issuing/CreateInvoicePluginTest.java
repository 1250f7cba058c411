/*
 * Covers opening a new blue invoice and the issue, save and lock paths of the single-invoice form.
 * Issuing takes two steps. A button click sends an event to the custom control. The control's
 * answer with item rows, given through issue or host.custom, then runs the checks and writes to
 * sim_vatinvoice. The tests count stored invoices to prove whether a write happened; the loaded
 * data starts with one.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Test;

public class CreateInvoicePluginTest extends CreateInvoiceTestBase {

    /**
     * Quantity 2 at 50 gives an amount of 100 and tax 6, so the tax-included sum is 106. That is
     * the total the issue and save tests expect.
     */
    private static final String GOOD_ROW = rows(row("3040201000000000000", "2", "50", "100", "6"));

    @Test
    public void openNewInvoice() {
        open();
        // A new form gets an order number of at least 16 digits, org 1, issue type 0 and a bill
        // number such as 200_<digits>_0001.
        assertTrue(((String) value("orderno")).matches("\\d{16,}"));
        assertTrue(value("issuetime") instanceof Date);
        assertEquals(1L, value("orgid"));
        assertEquals("0", value("issuetype"));
        assertTrue(((String) value("billno")).matches("200_\\d+_0001"));
        assertEquals(7, ((ComboEdit) view.getControl("invoicetype")).getComboItems().size());
        assertEquals("开票组织", value("salername"));
        assertEquals("91440300MA5G000001", value("salertaxno"));
        assertEquals("默认地址", value("saleraddr"));
        assertEquals("默认银行", value("salerbank"));
        assertEquals("张三", value("drawer"));
        assertEquals("李四", value("payee"));
        assertEquals("王五", value("reviewer"));
        assertEquals(DEVICE, value("jqbh"));
        assertEquals("T1", value("terminalno"));
        assertTrue(view.isVisible("terminalno"));
        assertFalse(view.isVisible("btnred"));
        assertEquals(0, sent("init").getJSONArray("items").size());
        assertEquals(DEVICE, sent("setnextinvoice").getString("invoicecode"));
        assertTrue(sent("setnextinvoice").getString("invoiceno").matches("\\d{8}"));
    }

    @Test
    public void pagesOpenedInOneSecondGetTheirOwnBillNumbers() {
        // Two opens right after each other must still yield different bill numbers.
        open();
        Object first = value("billno");
        open();
        assertFalse(first.equals(value("billno")));
    }

    @Test
    public void issueInvoice() {
        open();
        fillBuyer();
        String nextNo = sent("setnextinvoice").getString("invoiceno");
        // The click only sends the openinvoice event and disables the button; nothing is stored
        // until the control answers.
        host.click("openinvoice");
        assertEquals("openinvoice", sent("openinvoice").getString("eventkey"));
        assertFalse(view.isEnabled("openinvoice"));
        host.custom("customcontrolap", "openinvoice", GOOD_ROW);

        DynamicObject invoice = stored(new QFilter("billno", "=", value("billno")));
        assertEquals(DEVICE, invoice.getString("invoicecode"));
        assertEquals(nextNo, invoice.getString("invoiceno"));
        assertEquals("0", invoice.getString("issuestatus"));
        // 100 plus 6 tax gives a total of 106, while the remaining red amount holds the 100
        // without tax.
        assertEquals(0, new BigDecimal("106").compareTo(invoice.getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("100").compareTo(invoice.getBigDecimal("remainredamount")));
        assertEquals(0, new BigDecimal("2").compareTo(invoice.getDynamicObjectCollection("items").get(0).getBigDecimal("num")));
        assertEquals("success: 开票成功，发票代码：" + DEVICE + "，发票号码：" + nextNo, lastNotification());
        assertFalse(view.isEnabled("openinvoice"));
        assertNull(view.getLoading());

        // 再开新页面时带出上次开具的发票种类，号码顺延
        open();
        assertEquals("026", value("invoicetype"));
        // Reopening brings back the last issued type. It also offers the number after the one just
        // issued, zero-padded to eight digits, for example 00000041 after 00000040.
        assertEquals(String.format("%08d", Integer.parseInt(nextNo) + 1), sent("setnextinvoice").getString("invoiceno"));
    }

    @Test
    public void issueErrorsAreShownAndButtonEnabledAgain() {
        // Each case pairs rows with the error they must raise. A null quantity or price gives the
        // two mismatched-pair errors. After every error the button must be enabled again.
        String[][] cases = {
            {"", "error: 请填写明细行信息"},
            {rows(row("3040201000000000000", null, "50", "100", "6")), "error: 第1行明细单价不为空，数量为空"},
            {rows(row("3040201000000000000", "2", null, "100", "6")), "error: 第1行明细单价为空，数量不为空"},
            {rows(row("", "2", "50", "100", "6")), "error: 发票明细第1行,未选择商品分类编码"},
        };
        for (String[] c : cases) {
            open();
            fillBuyer();
            issue("openinvoice", c[0]);
            assertEquals(c[1], lastNotification());
            assertTrue(view.isEnabled("openinvoice"));
        }
        // Without fillBuyer the buyer name is empty, so even a good row is refused and the store
        // keeps its single invoice.
        open();
        host.set("invoicetype", "026");
        issue("openinvoice", GOOD_ROW);
        assertEquals("error: 购买方名称不能为空", lastNotification());
        assertEquals(1, DataStore.find("sim_vatinvoice", null).size());
    }

    @Test
    public void specialGoodsCodeWithoutRemarkAsksFirst() {
        // This goods code without a remark asks for confirmation first. No aborts, re-enables the
        // button and clears the loading state. Yes issues anyway, and with a remark no question is
        // asked.
        String building = rows(row("3050100000000000000", "1", "100", "100", "6"));
        open();
        fillBuyer();
        issue("openinvoice", building);
        assertTrue(view.getMessageBox().contains("备注为空"));
        host.answer(MessageBoxResult.No);
        assertTrue(view.isEnabled("openinvoice"));
        assertNull(view.getLoading());
        assertEquals(1, DataStore.find("sim_vatinvoice", null).size());

        issue("openinvoice", building);
        host.answer(MessageBoxResult.Yes);
        assertEquals(2, DataStore.find("sim_vatinvoice", null).size());

        // 有备注时不再询问
        open();
        fillBuyer();
        host.set("remark", "项目地址：深圳");
        issue("openinvoice", building);
        assertNull(view.getMessageBox());
        assertEquals(3, DataStore.find("sim_vatinvoice", null).size());
    }

    @Test
    public void saveWithoutIssuing() {
        // An unissued copy, with empty code and number and issue status 2, opened in batch show.
        // The save button stays hidden until edit is clicked.
        storeCopy(6001L, "invoicecode", "", "invoiceno", "", "issuestatus", "2");
        open("invoiceBatchShowFid", 6001L);
        assertFalse(view.isVisible("btnsave"));
        host.click("edit");
        assertEquals("edit", sent("edit").getString("eventkey"));
        host.set("buyername", "改后的购方");
        issue("btnsave", GOOD_ROW);

        // Saving updates 6001 in place: it keeps status 2 and no number, takes the new buyer and
        // total, and adds no record.
        DynamicObject saved = DataStore.get("sim_vatinvoice", 6001L);
        assertEquals("改后的购方", saved.getString("buyername"));
        assertEquals("2", saved.getString("issuestatus"));
        assertEquals("", saved.getString("invoiceno"));
        assertEquals(0, new BigDecimal("106").compareTo(saved.getBigDecimal("totalamount")));
        assertEquals("success: 保存成功", lastNotification());
        assertEquals(2, DataStore.find("sim_vatinvoice", null).size());
    }

    @Test
    public void taxAdjustmentReachesTheOriginalBillOnlyOnceChecked() {
        storeCopy(6001L, "invoicecode", "", "invoiceno", "", "issuestatus", "2");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("hsbz", "0");
        bill.getDynamicObjectCollection("sim_original_bill_item").addNew().set("remainvalidtax", "6");
        DynamicObject item = SaveServiceHelper.save(new DynamicObject[] {bill})[0]
                .getDynamicObjectCollection("sim_original_bill_item").get(0);
        // The relation links detail row 9 of invoice 6001 to the original bill row, whose
        // remaining tax is 6.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
        relation.set("sbillid", bill.getPkValue());
        relation.set("sdetailid", item.getPkValue());
        relation.set("tbillid", 6001L);
        relation.set("tdetailid", 9L);
        relation.set("ttable", "sim_vatinvoice");
        SaveServiceHelper.save(new DynamicObject[] {relation});
        open("invoiceBatchShowFid", 6001L);
        host.click("edit");
        JSONObject row = row("", "2", "50", "100", "6");
        row.put("id", 9L);
        row.put("adjustedData", "0.01");
        issue("btnsave", rows(row));
        // The first save fails on the missing goods code and must leave the remaining tax at 6.
        // With the code set, the 0.01 adjustment brings it to 5.99.
        assertEquals("error: 发票明细第1行,未选择商品分类编码", lastNotification());
        assertEquals(0, new BigDecimal("6").compareTo(DataStore.get("sim_original_bill", bill.getPkValue())
                .getDynamicObjectCollection("sim_original_bill_item").get(0).getBigDecimal("remainvalidtax")));
        row.put("spbm", "3040201000000000000");
        issue("btnsave", rows(row));
        assertEquals(0, new BigDecimal("5.99").compareTo(DataStore.get("sim_original_bill", bill.getPkValue())
                .getDynamicObjectCollection("sim_original_bill_item").get(0).getBigDecimal("remainvalidtax")));
    }

    @Test
    public void oneIssueAtATimePerUser() {
        // Holding issueInvoiceLock1 beforehand makes the issue fail with the repeat-submission
        // error and store nothing.
        DLock held = DLock.create("issueInvoiceLock1");
        assertTrue(held.tryLock());
        open();
        fillBuyer();
        issue("openinvoice", GOOD_ROW);
        assertEquals("error: 正在开票，请勿重复提交", lastNotification());
        assertEquals(1, DataStore.find("sim_vatinvoice", null).size());

        // 关闭本页不释放另一页持有的锁
        host.release();
        assertFalse(held.tryLock());
        // Only after the holder unlocks does the same issue go through and store a second invoice.
        held.unlock();
        issue("openinvoice", GOOD_ROW);
        assertEquals(2, DataStore.find("sim_vatinvoice", null).size());
    }
}
