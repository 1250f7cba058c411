/*
 * Checks how the header's taxation style, special type and product type reshape bill 7001.
 * Difference taxation taxes only the part above a deduction and writes that deduction into the
 * remark. Reduced taxation and product type changes clear the items only after a Yes, and a
 * purchase special type swaps the buyer and seller captions.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;

import org.junit.Test;

/**
 * 征收方式（差额征税的扣除额、减按计征的确认）、特殊票种和货物行性质
 */
public class OriginalBillTaxationTest extends OriginalBillTestBase {

    @Test
    public void differenceTaxationTaxesOnlyAboveTheDeduction() {
        open(7001L, OperationStatus.EDIT);
        // Style "2" enables the deduction. (11300 - 1000) / 1.13 = 9115.04, and 13% of that is
        // 1184.96 tax, so the amount is 11300 - 1184.96 = 10115.04. With the discount row's -13,
        // the total tax is 1171.96.
        host.set("taxationstyle", "2");
        assertTrue(view.isEnabled("deduction"));
        host.set("deduction", "1000");
        assertEquals("差额征税：1000。", value("invoiceremark"));
        assertAmount("1184.96", value("tax", 0));
        assertAmount("10115.04", value("amount", 0));
        assertAmount("-13", value("tax", 1));
        assertAmount("1171.96", value("totaltax"));
        // 20000 exceeds the 11187 total, so the deduction and the remark stay as they were.
        host.set("deduction", "20000");
        assertAmount("1000", value("deduction"));
        assertNotified("不能大于价税合计");
        assertEquals("差额征税：1000。", value("invoiceremark"));
        // A row amount below the deduction is refused. Style "0" then disables the deduction,
        // clears the remark and returns the tax to 1300.
        host.set("taxamount", "900", 0);
        assertAmount("11300", value("taxamount", 0));
        assertNotified("差额征税，含税金额不能小于扣除额");
        host.set("taxationstyle", "0");
        assertFalse(view.isEnabled("deduction"));
        assertEquals("", value("invoiceremark"));
        assertAmount("1300", value("tax", 0));
    }

    @Test
    public void reducedTaxationClearsSpecialTypeAndItemsOnlyWhenConfirmed() {
        store(7001L, "invoicetype", "028");
        open(7001L, OperationStatus.EDIT);
        host.set("taxationstyle", "1");
        // Cancel leaves style "0" and both rows in place. Yes clears invoice type 028 and all
        // rows, and 028 is refused from then on.
        assertTrue(view.getMessageBox().contains("减按计征"));
        assertShown("Yes=确定");
        host.answer(MessageBoxResult.Cancel);
        assertEquals("0", value("taxationstyle"));
        assertEquals(2, rows());
        host.set("taxationstyle", "1");
        host.answer(MessageBoxResult.Yes);
        assertEquals("1", value("taxationstyle"));
        assertEquals("", value("invoicetype"));
        assertEquals(0, rows());
        host.click("addrow");
        host.click("addrow");
        assertTrue(view.isEnabled("num", 1));
        host.set("invoicetype", "028");
        assertEquals("", value("invoicetype"));
        assertNotified("减按计征不能开具专用发票");
    }

    @Test
    public void purchaseInvoiceSwapsTheBuyerAndSellerCaptions() {
        open(7001L, OperationStatus.EDIT);
        // specialtype "02" swaps the two captions and locks taxationstyle, and "00" restores both.
        host.set("specialtype", "02");
        assertEquals("销售方信息", view.getControl("buyerinfo").getCaption());
        assertEquals("购买方信息", view.getControl("salerinfo").getCaption());
        assertFalse(view.isEnabled("taxationstyle"));
        host.set("specialtype", "00");
        assertEquals("购买方信息", view.getControl("buyerinfo").getCaption());
        assertTrue(view.isEnabled("taxationstyle"));
    }

    @Test
    public void productTypeClearsTheItemsOnlyWhenConfirmed() {
        open(7001L, OperationStatus.EDIT);
        assertTrue(view.isVisible("goodsid"));
        // The rows stay until the confirm box is answered Yes. After that, new rows show
        // materielfield instead of goodsid.
        host.set("producttype", "2");
        assertEquals(2, rows());
        host.answer(MessageBoxResult.Yes);
        assertEquals(0, rows());
        host.click("addrow");
        assertTrue(view.isVisible("materielfield"));
        assertFalse(view.isVisible("goodsid"));
    }
}
