/*
 * Opens the single-invoice form from the stored invoice 5001 through four entry parameters: batch
 * show, copy, reissue and scan. Each test checks which stored fields are carried over and which
 * are regenerated, whether the org can still be changed, and what item rows reach the custom
 * control. The scan test first stores a copy under id 7001 and opens that copy instead.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import kd.bos.form.control.CustomControl;
import kd.bos.orm.DataStore;

import org.junit.Test;

/**
 * 由已存发票打开单张开票的各入口
 */
public class CreateInvoiceEntryTest extends CreateInvoiceTestBase {

    @Test
    public void batchShowsTheStoredInvoiceWithoutNextNumber() {
        // Batch show keeps the stored bill number, drawer and terminal and locks the org. The
        // stream check goes through every payload sent to the control and requires that none
        // carries setnextinvoice.
        open("invoiceBatchShowFid", 5001L);
        assertEquals("B5001", value("billno"));
        assertEquals("原开票人", value("drawer"));
        assertEquals("T2", value("terminalno"));
        assertEquals("1", value("buyertype"));
        assertFalse(view.isEnabled("orgid"));
        assertEquals(1, sent("init").getJSONArray("items").size());
        assertTrue(((CustomControl) view.getControl("customcontrolap")).getData().stream()
                .noneMatch(data -> data.toString().contains("setnextinvoice")));
    }

    @Test
    public void copyIssuesANewBlueInvoice() {
        // Copy gets a fresh 200_ bill number and issue type 0 but keeps the buyer, the drawer and
        // the item amount of 100. Issuing the sent rows unchanged must add a second invoice to the
        // store.
        open("copyissueid", 5001L);
        assertNotEquals("B5001", value("billno"));
        assertTrue(((String) value("billno")).startsWith("200_"));
        assertEquals("0", value("issuetype"));
        assertEquals("示例贸易公司", value("buyername"));
        assertEquals("原开票人", value("drawer"));
        assertTrue(view.isEnabled("orgid"));
        assertEquals(100, sent("init").getJSONArray("items").getJSONObject(0).getIntValue("xmje"));
        issue("openinvoice", sent("init").getJSONArray("items").toJSONString());
        assertEquals(2, DataStore.find("sim_vatinvoice", null).size());
    }

    @Test
    public void reissueKeepsTheBillWithANewOrderNumber() {
        // Reissue keeps bill B5001 and fills a non-empty order number. The drawer comes out as 张三,
        // not the stored 原开票人.
        open("invalidPrimaryKey", 5001L);
        assertEquals("B5001", value("billno"));
        assertNotEquals("", value("orderno"));
        assertEquals("张三", value("drawer"));
        assertFalse(view.isEnabled("orgid"));
        assertTrue(view.isEnabled("inventorymark"));
        assertEquals(1, sent("init").getJSONArray("items").size());
    }

    @Test
    public void scanTakesTheBuyerAndItsDevice() {
        // The copy gets its own device number and an empty terminal. The scan entry can then be
        // shown to take the device from that record.
        storeCopy(7001L, "jqbh", "661000000018", "terminalno", "");
        open("scan_pk", 7001L);
        assertEquals("示例贸易公司", value("buyername"));
        assertEquals("91440300MA5G000002", value("buyertaxno"));
        assertEquals("661000000018", value("jqbh"));
        assertEquals("赵六", value("drawer"));
        assertTrue(((String) value("billno")).startsWith("200_"));
        assertEquals(0, sent("init").getJSONArray("items").size());
    }
}
