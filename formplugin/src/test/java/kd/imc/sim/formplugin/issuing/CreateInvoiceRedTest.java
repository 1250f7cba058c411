/*
 * Covers red invoices against the stored blue invoice 5001. It tests switching the issue type on a
 * new form, opening directly with redInvoiceFid, the reversal limit and returning to blue.
 * Switching to red first asks because data will be cleared. The blue invoice's code and number
 * then come back from sim_input_red_invoice through host.close, and the form loads the blue
 * invoice's bill, buyer and negated rows.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

import org.junit.Test;

public class CreateInvoiceRedTest extends CreateInvoiceTestBase {

    /**
     * A full reversal of the single blue item: -1 times 100 gives -100, with -6 tax, so -106 in
     * total.
     */
    private static final String FULL_RED_ROW = rows(row("3040201000000000000", "-1", "100", "-100", "-6"));

    /**
     * The data the input form returns on close: the code and number of the blue invoice to
     * reverse.
     */
    private static JSONObject blueInput(String invoiceNo) {
        JSONObject input = new JSONObject();
        input.put("invoicecode", "044031900111");
        input.put("invoiceno", invoiceNo);
        return input;
    }

    @Test
    public void redFlushTheStoredBlueInvoice() {
        open();
        host.set("issuetype", "1");
        assertTrue(view.getMessageBox().contains("需要清空数据"));
        host.answer(MessageBoxResult.Yes);
        host.close("sim_input_red_invoice", blueInput("00012345"));

        assertEquals("1", value("issuetype"));
        assertEquals("044031900111", value("originalinvoicecode"));
        assertEquals("00012345", value("originalinvoiceno"));
        assertEquals("B5001", value("billno"));
        assertEquals("示例贸易公司", value("buyername"));
        assertEquals(-100, sent("init").getJSONArray("items").getJSONObject(0).getIntValue("xmje"));
        assertTrue(view.isVisible("btnred"));
        assertFalse(view.isVisible("openinvoice"));
        assertFalse(view.isEnabled("buyername"));

        // Reversing the full 100 must bring the blue invoice's remaining red amount to zero and
        // set its invoice status to 6.
        issue("btnred", FULL_RED_ROW);
        DynamicObject red = stored(new QFilter("issuetype", "=", "1"));
        assertEquals(DEVICE, red.getString("invoicecode"));
        assertEquals(0, new BigDecimal("-106").compareTo(red.getBigDecimal("totalamount")));
        DynamicObject blue = DataStore.get("sim_vatinvoice", 5001L);
        assertEquals(0, blue.getBigDecimal("remainredamount").signum());
        assertEquals("6", blue.getString("invoicestatus"));
    }

    @Test
    public void redLimitOfTheBlueInvoice() {
        open("redInvoiceFid", 5001L);
        // Reversing 60 leaves 40 of the 100. The later full reversal exceeds that and is refused
        // with 40.00, so only one red invoice is added.
        issue("btnred", rows(row("3040201000000000000", "-1", "60", "-60", "-3.6")));
        assertEquals(0, new BigDecimal("40").compareTo(DataStore.get("sim_vatinvoice", 5001L).getBigDecimal("remainredamount")));

        open("redInvoiceFid", 5001L);
        issue("btnred", FULL_RED_ROW);
        assertEquals("error: 超过可红冲限额，剩余可红冲金额（不含税）为:40.00", lastNotification());
        assertEquals(2, DataStore.find("sim_vatinvoice", null).size());
    }

    @Test
    public void openWithRedInvoiceFid() {
        open("redInvoiceFid", 5001L);
        assertEquals("1", value("issuetype"));
        assertEquals("026", value("originalinvoicetype"));
        assertEquals(DEVICE, value("jqbh"));
        assertEquals("T2", value("terminalno"));
        assertFalse(view.isEnabled("orgid"));
        assertFalse(view.isEnabled("invoicetype"));
        assertTrue(view.isVisible("btnred"));
        assertEquals(1, sent("init").getJSONArray("items").size());
    }

    @Test
    public void cancelledOrUnknownBlueInvoiceKeepsBlue() {
        // Three ways back to blue, each restoring issue type 0. Answering No opens no input form.
        // An unknown blue number shows an error. Closing the input form with null data gives no
        // invoice. The last check shows that the next switch asks again.
        open();
        host.set("issuetype", "1");
        host.answer(MessageBoxResult.No);
        assertEquals("0", value("issuetype"));
        assertTrue(view.getShownForms().isEmpty());

        host.set("issuetype", "1");
        host.answer(MessageBoxResult.Yes);
        host.close("sim_input_red_invoice", blueInput("99999999"));
        assertEquals("error: 未找到已开具的蓝字发票，请核对发票代码、号码", lastNotification());
        assertEquals("0", value("issuetype"));

        host.set("issuetype", "1");
        host.answer(MessageBoxResult.Yes);
        host.close("sim_input_red_invoice", null);
        assertEquals("0", value("issuetype"));
        // 恢复后再切换仍会询问
        host.set("issuetype", "1");
        assertTrue(view.getMessageBox().contains("需要清空数据"));
    }

    @Test
    public void backToBlueClearsTheRedInvoice() {
        open("redInvoiceFid", 5001L);
        // Going back to blue clears the original invoice, the buyer and the rows and restores the
        // blue buttons.
        host.set("issuetype", "0");
        host.answer(MessageBoxResult.Yes);
        assertEquals("", value("originalinvoicecode"));
        assertEquals("", value("buyername"));
        assertTrue(view.isEnabled("buyername"));
        assertTrue(view.isVisible("openinvoice"));
        assertFalse(view.isVisible("btnred"));
        assertEquals(0, sent("init").getJSONArray("items").size());
    }
}
