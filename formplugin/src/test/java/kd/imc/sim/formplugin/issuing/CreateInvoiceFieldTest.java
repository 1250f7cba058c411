/*
 * Drives field changes and button clicks on a newly opened single-invoice form through the host.
 * The tests check visibility, enabled state and values on the page, plus the events sent to the
 * custom control. Several tests rely on a fixed order of host calls. A change that needs
 * confirmation first sends a check event. The test echoes it back with host.custom, and only the
 * answer to the message box then commits or rolls back the change.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;

import org.junit.Test;

/**
 * 单张开票页面上的字段变化和按钮
 */
public class CreateInvoiceFieldTest extends CreateInvoiceTestBase {

    @Test
    public void invoiceTypeShowsRequiredBuyerTips() {
        open();
        // Type 028 shows the buyer tax number tip and is sent to the control under the name
        // 电子专用发票.
        host.set("invoicetype", "028");
        assertTrue(view.isVisible("tipnsrsbh"));
        assertEquals("电子专用发票", sent("setinvoicetype").getString("invoicetype"));
        host.set("invoicetype", "026");
        assertFalse(view.isVisible("tipyhzh"));
    }

    @Test
    public void taxedTypeConfirmRollbackAndSubtractRefusedOnSpecial() {
        open();
        // Taxed type 2 first sends setzsfs with check 1. The value reaches the control as zsfs 2
        // only after the callback and a Yes answer, and that also enables deduction.
        host.set("taxedtype", "2");
        assertEquals("1", sent("setzsfs").getString("check"));
        host.custom("customcontrolap", "setzsfs", null);
        host.answer(MessageBoxResult.Yes);
        assertEquals("2", sent("setzsfs").getString("zsfs"));
        assertTrue(view.isEnabled("deduction"));

        host.set("deduction", "10");
        // Answering No to the switch to 0 restores 2 and leaves deduction at zero rather than the
        // 10 set before. The comparison uses compareTo, so the scale of the stored value does not
        // matter.
        host.set("taxedtype", "0");
        host.custom("customcontrolap", "setzsfs", null);
        host.answer(MessageBoxResult.No);
        assertEquals("2", value("taxedtype"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("deduction")));

        // Under type 028, taxed type 1 is refused. A tip is shown and the field is emptied rather
        // than restored.
        host.set("invoicetype", "028");
        host.set("taxedtype", "1");
        assertEquals("tip: 减按计征不能开专票，请重新选择", view.getNotifications().get(view.getNotifications().size() - 1));
        assertEquals("", value("taxedtype"));
    }

    @Test
    public void purchaseInvoiceSwapsBuyerAndSeller() {
        open();
        host.set("buyername", "农户");
        // Special type 02 moves the typed buyer name to the seller and fills the buyer from the
        // org. It also makes the seller tax number editable, and the seller address then opens no
        // list. Setting 00 swaps them back.
        host.set("specialtype", "02");
        assertEquals("开票组织", value("buyername"));
        assertEquals("91440300MA5G000001", value("buyertaxno"));
        assertEquals("农户", value("salername"));
        assertTrue(view.isEnabled("salertaxno"));
        host.click("saleraddr");
        assertTrue(view.getShownForms().isEmpty());

        host.set("specialtype", "00");
        assertEquals("开票组织", value("salername"));
        assertEquals("农户", value("buyername"));
        assertFalse(view.isEnabled("salertaxno"));
    }

    @Test
    public void tobaccoOrgOffersTheTobaccoInvoice() {
        open();
        assertFalse(view.isVisible("checkboxtobacco"));
        // Picking org 2 reloads the seller, device and staff from that org and empties the payee.
        // The tobacco checkbox is hidden before this pick and shown after it.
        host.pick("orgid", -1, 2L);
        assertEquals("卷烟组织", value("salername"));
        assertEquals("卷烟地址", value("saleraddr"));
        assertEquals("539900000021", value("jqbh"));
        assertEquals("周九", value("drawer"));
        assertEquals("", value("payee"));
        assertTrue(view.isVisible("checkboxtobacco"));

        // Tobacco 11 forces special type 11 and taxed type 0 and locks taxed type. Setting it to 0
        // gives special type 00 and unlocks taxed type.
        host.set("checkboxtobacco", "11");
        assertEquals("11", value("specialtype"));
        assertEquals("0", value("taxedtype"));
        assertFalse(view.isEnabled("taxedtype"));
        host.set("checkboxtobacco", "0");
        assertEquals("00", value("specialtype"));
        assertTrue(view.isEnabled("taxedtype"));
    }

    @Test
    public void deviceChangeRefreshesTerminalDrawerAndNextNumber() {
        open();
        // This device change hides and empties the terminal, loads a new drawer and sends the
        // device number as the next invoice code.
        host.set("jqbh", "661000000018");
        assertEquals("success: 当前设备切换为金税盘", lastNotification());
        assertFalse(view.isVisible("terminalno"));
        assertEquals("", value("terminalno"));
        assertEquals("赵六", value("drawer"));
        assertEquals("661000000018", sent("setnextinvoice").getString("invoicecode"));
    }

    @Test
    public void hsbzIsSentToTheItems() {
        open();
        host.set("hsbz", "1");
        assertEquals("1", sent("sethsbz").getString("hsbz"));
    }

    @Test
    public void sellerAddressAndBankFromTheSettings() {
        open();
        host.click("saleraddr");
        // The click opens a list of sim_invoice_setting with a close callback. closeList returns
        // record 32 through it, which fills the seller address and bank.
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("sim_invoice_setting", list.getBillFormId());
        assertEquals("close_call_back_seller_bank_addr", list.getCloseCallBack().getActionId());
        host.closeList("sim_invoice_setting", 32L);
        assertEquals("分部地址", value("saleraddr"));
        assertEquals("分部银行", value("salerbank"));
    }

    @Test
    public void flushEditCancelAndBuyerTitles() {
        open();
        fillBuyer();
        // Flush empties the buyer and sends init with no rows, while the invoice type stays 026.
        host.click("btnflush");
        assertEquals("", value("buyername"));
        assertEquals("026", value("invoicetype"));
        assertEquals(0, sent("init").getJSONArray("items").size());

        host.click("edit");
        assertFalse(view.isVisible("edit"));
        assertTrue(view.isVisible("cancel"));
        host.set("buyername", "改动");
        // Cancel drops the change made after edit, restores the edit and openinvoice buttons and
        // removes the click_edit page cache entry.
        host.click("cancel");
        assertTrue(view.isVisible("edit"));
        assertTrue(view.isVisible("openinvoice"));
        assertEquals("", value("buyername"));
        assertNull(view.getPageCache().get("click_edit"));

        // The title query fills the buyer name with the text. It answers querytitlediy only with
        // titles containing that text.
        host.custom("querytitlediy", "queryTitle", "贸易");
        assertEquals("贸易", value("buyername"));
        String titles = ((kd.bos.form.control.CustomControl) view.getControl("querytitlediy")).getData().get(0).toString();
        assertTrue(titles.contains("示例贸易公司"));
        assertFalse(titles.contains("其他公司"));
    }
}
