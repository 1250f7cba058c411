/*
 * Edits detail-row fields of bill 7001 through the host and checks how the form recomputes the row
 * and the header total, and which edits it refuses and rolls back. All figures start from the
 * sample goods row of 2 units at 11300 tax-inclusive and 13%, above a -113 discount row, so the
 * header total is the goods row less 113. A refused edit is checked by reading the old value back
 * and finding the warning among the notifications. Some tests change the stored bill first
 * (source, currency, benchmark) and then open it.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Test;

/**
 * 明细行编辑：数量、单价、税率、金额的重算，下推限制，优惠政策，赠品，外币，税额微调
 */
public class OriginalBillRowEditTest extends OriginalBillTestBase {

    @Test
    public void taxInclusiveEditsRecomputeRowAndTotals() {
        open(7001L, OperationStatus.EDIT);
        // 6000 x 2 = 12000 tax-inclusive. The amount is 12000 / 1.13 = 10619.47 and the tax is the
        // remaining 1380.53, so the total is 12000 - 113 = 11887.
        host.set("taxunitprice", "6000", 0);
        assertAmount("12000", value("taxamount", 0));
        assertAmount("10619.47", value("amount", 0));
        assertAmount("1380.53", value("tax", 0));
        assertAmount("11887", value("totalamount"));
        host.set("num", "3", 0);
        assertAmount("18000", value("taxamount", 0));
        assertAmount("3", value("remainvalidnum", 0));
        // Setting the tax-inclusive amount solves the rest backwards: 16950 / 1.13 = 15000 amount,
        // 16950 / 3 = 5650 unit price, and a total of 16950 - 113 = 16837.
        host.set("taxamount", "16950", 0);
        assertAmount("15000", value("amount", 0));
        assertAmount("5650", value("taxunitprice", 0));
        assertAmount("16837", value("totalamount"));
    }

    @Test
    public void taxExclusiveEditsRecomputeFromAmounts() {
        open(7001L, OperationStatus.EDIT);
        // hsbz "0" switches to tax-exclusive entry. The amount becomes editable, the tax-inclusive
        // amount read-only, and the remaining valid amount is 11300 / 1.13 = 10000.
        host.set("hsbz", "0");
        assertTrue(view.isEnabled("amount", 0));
        assertFalse(view.isEnabled("taxamount", 0));
        assertAmount("10000", value("remainvalidamount", 0));
        // 4000 x 2 = 8000, plus 13% gives 9040, and 9040 / 2 = 4520 per unit. At 6% the tax is 480
        // and the tax-inclusive amount 8480.
        host.set("unitprice", "4000", 0);
        assertAmount("8000", value("amount", 0));
        assertAmount("9040", value("taxamount", 0));
        assertAmount("4520", value("taxunitprice", 0));
        host.set("taxrate", "0.06", 0);
        assertAmount("480", value("tax", 0));
        assertAmount("8480", value("taxamount", 0));
        // 9000 / 2 = 4500 per unit and 9000 x 1.06 = 9540, so the total is 9540 - 113 = 9427.
        host.set("amount", "9000", 0);
        assertAmount("4500", value("unitprice", 0));
        assertAmount("9540", value("taxamount", 0));
        assertAmount("9427", value("totalamount"));
    }

    @Test
    public void discountMayNotExceedItsGoodsRow() {
        open(7001L, OperationStatus.EDIT);
        // -12000 is larger than its 11300 goods row, so the discount falls back to -113.
        host.set("taxamount", "-12000", 1);
        assertAmount("-113", value("taxamount", 1));
        assertTrue(lastNotification().contains("第2行折扣金额"));
        // A unit price of 50 would make the goods row 100, which is below the 113 discount, so the
        // price stays at 5650.
        host.set("taxunitprice", "50", 0);
        assertAmount("5650", value("taxunitprice", 0));
        assertTrue(lastNotification().contains("不能小于折扣含税金额"));
        // -226 / 1.13 = -200, and the total is 11300 - 226 = 11074.
        host.set("taxamount", "-226", 1);
        assertAmount("-200", value("amount", 1));
        assertAmount("11074", value("totalamount"));
    }

    @Test
    public void pushedDownBillKeepsItsQuantityAndAmountLimits() {
        // billsource "3" with billcomplete "1" gives a pushed-down bill, and orinum 2 on the first
        // row is the pushed quantity that caps num.
        store(7001L, "billsource", "3", "billcomplete", "1");
        DynamicObject bill = stored(7001L);
        bill.getDynamicObjectCollection(ENTRY).get(0).set("orinum", 2);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        open(7001L, OperationStatus.EDIT);
        host.set("num", "3", 0);
        assertAmount("2", value("num", 0));
        assertNotified("数量不能大于下推数量");
        host.set("num", "0", 0);
        assertAmount("2", value("num", 0));
        assertNotified("数量不能修改为0");
        // 11300 is the pushed tax-inclusive amount, so 12000 is cut back to it. Lowering num to 1
        // then scales the amount to 5650.
        host.set("taxamount", "12000", 0);
        assertAmount("11300", value("taxamount", 0));
        assertNotified("含税金额不能大于下推含税金额");
        host.set("num", "1", 0);
        assertAmount("5650", value("taxamount", 0));
    }

    @Test
    public void policyFlagAndContentFollowToTheDiscountRow() {
        open(7001L, OperationStatus.EDIT);
        // Turning the policy flag on enables its content field and copies the flag to the discount
        // row below. The content 免税 forces rate 0 and zero tax on both rows, and any other rate is
        // then refused.
        host.set("policylogo", "1", 0);
        assertTrue(view.isEnabled("policycontants", 0));
        assertEquals("1", value("policylogo", 1));
        host.set("policycontants", "免税", 0);
        assertEquals("0", value("taxrate", 0));
        assertAmount("0", value("tax", 0));
        assertEquals("免税", value("policycontants", 1));
        assertAmount("0", value("tax", 1));
        host.set("taxrate", "0.13", 0);
        assertEquals("0", value("taxrate", 0));
        assertNotified("税率只能为0");
    }

    @Test
    public void giftMayNotStandAboveADiscountRow() {
        open(7001L, OperationStatus.EDIT);
        // Row 0 sits above a discount row, so it cannot become a gift, and a negative quantity is
        // refused on a blue invoice.
        host.set("gift", true, 0);
        assertEquals(false, value("gift", 0));
        assertNotified("折扣行上面一行不能是赠品行");
        host.set("num", "-1", 0);
        assertAmount("2", value("num", 0));
        assertNotified("正数发票第1行商品行数量不能小于0");
    }

    @Test
    public void refusedQuantityOnAGiftRowAtZeroIsRestoredOnce() {
        open(7001L, OperationStatus.EDIT);
        // The new third row has no discount row below it, so it may be a gift. Its -1 quantity is
        // refused and num reads 0 again.
        host.click("addrow");
        host.set("gift", true, 2);
        host.set("num", "-1", 2);
        assertAmount("0", value("num", 2));
    }

    @Test
    public void foreignCurrencyAmountsConvertAtTheRate() {
        // fromcurr 22 with exrate 7 and quotation "0" gives a foreign-currency bill. Then 1130 /
        // 1.13 = 1000 foreign amount, 1130 x 7 = 7910 local tax-inclusive, 1000 x 7 = 7000 local
        // amount, and a total of 7910 - 113 = 7797.
        store(7001L, "fromcurr", 22L, "exrate", 7, "quotation", "0");
        open(7001L, OperationStatus.EDIT);
        assertFalse(view.isEnabled("fromamount", 0));
        host.set("fromtaxamount", "1130", 0);
        assertAmount("1000", value("fromamount", 0));
        assertAmount("7910", value("taxamount", 0));
        assertAmount("7000", value("amount", 0));
        assertAmount("7797", value("totalamount"));
        // A negative foreign amount does not fit a blue bill, so it is rolled back to 1130.
        host.set("fromtaxamount", "-1130", 0);
        assertAmount("1130", value("fromtaxamount", 0));
        assertNotified("修改值与单据性质不符");
        // Saved and refreshed in tax-exclusive mode: 2000 x 7 = 14000 local amount, 13% of that is
        // 1820 tax, and the foreign tax-inclusive amount is 2000 x 1.13 = 2260. A quantity of 0
        // then clears both amounts.
        host.set("hsbz", "0");
        host.operate("save");
        host.operate("refresh");
        host.set("fromamount", "2000", 0);
        assertAmount("14000", value("amount", 0));
        assertAmount("1820", value("tax", 0));
        assertAmount("2260", value("fromtaxamount", 0));
        host.set("num", "0", 0);
        assertAmount("0", value("amount", 0));
        assertAmount("0", value("fromamount", 0));
    }

    @Test
    public void amountBenchmarkWithoutQuantityDerivesTheQuantity() {
        // num 0 with benchmark "1" makes the amount the basis for the quantity. Here 16950 / 5650
        // gives 3, and in tax-exclusive mode 5000 / 5000 gives 1.
        DynamicObject bill = stored(7001L);
        bill.getDynamicObjectCollection(ENTRY).get(0).set("num", 0);
        bill.getDynamicObjectCollection(ENTRY).get(0).set("benchmark", "1");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        open(7001L, OperationStatus.EDIT);
        host.set("taxamount", "16950", 0);
        assertAmount("3", value("num", 0));
        open(7001L, OperationStatus.EDIT);
        host.set("hsbz", "0");
        host.set("amount", "5000", 0);
        assertAmount("1", value("num", 0));
    }

    @Test
    public void taxAdjustKeepsWithinTheAllowedDifference() {
        open(7001L, OperationStatus.EDIT);
        assertFalse(view.isEnabled("tax", 0));
        // Tax stays read-only until taxadjust is on. The stored tax is 10000 x 13% = 1300. 1300.10
        // differs by 0.10, past the 0.06 limit. 1300.05 is within it but leaves an amount of
        // 9999.95, 0.05 off 10000. 1300.01 leaves 9999.99 and is kept.
        host.set("taxadjust", true);
        assertTrue(view.isEnabled("tax", 0));
        host.set("tax", "1300.10", 0);
        assertAmount("1300", value("tax", 0));
        assertNotified("尾差不能超过±0.06");
        host.set("tax", "1300.05", 0);
        assertAmount("1300", value("tax", 0));
        assertNotified("明细不含税金额误差超过±0.01");
        host.set("tax", "1300.01", 0);
        assertAmount("9999.99", value("amount", 0));
        assertAmount("1300.01", value("remainvalidtax", 0));
    }
}
