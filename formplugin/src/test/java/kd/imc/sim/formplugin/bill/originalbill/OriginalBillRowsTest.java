/*
 * Checks the detail grid of bill 7001 as a whole: adding goods and discount rows, copying and
 * deleting them, the order rules between row types, and what picking base data (goods, tax codes,
 * materials, expense items, merge rules) fills in. Selection is set with host.select before
 * toolbar clicks. Picks go through host.pick, which throws IllegalArgumentException for an id the
 * field does not offer. The last test round-trips the sim_bill_items_import form, checking the
 * parameters it opens with and the rows it hands back on close.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Test;

/**
 * 明细行的增加、折扣行、复制、删除，行类型校验，基础资料选择（F7）和明细引入
 */
public class OriginalBillRowsTest extends OriginalBillTestBase {

    @Test
    public void addRowThenDiscountRowFollowsItsGoods() {
        open(7001L, OperationStatus.EDIT);
        // A new row is a goods row (rowtype "2") with its unit price locked, and picking goods 71
        // brings in its 6% rate.
        host.click("addrow");
        assertEquals(3, rows());
        assertEquals("2", value("rowtype", 2));
        assertFalse(view.isEnabled("unitprice", 2));
        host.pick("goodsid", 2, 71L);
        assertEquals("0.06", value("taxrate", 2));
        host.set("taxamount", "1060", 2);
        // The discount row (rowtype "1") goes below the selected goods row, takes its goods and
        // locks the quantity. At 6%, -106 carries -6 tax, and the total becomes 11187 + 1060 - 106
        // = 12141.
        host.click("newdiscountrow");
        assertEquals("1", value("rowtype", 3));
        assertEquals(71L, value("goodsid", 3));
        assertFalse(view.isEnabled("num", 3));
        host.set("taxamount", "-106", 3);
        assertAmount("-6", value("tax", 3));
        assertAmount("12141", value("totalamount"));
        // Row 0 already has a discount row below it, so nothing is added and the count stays 4.
        host.select(ENTRY, 0);
        host.click("newdiscountrow");
        assertEquals(4, rows());
        assertNotified("只能对没有折扣行的普通商品行添加折扣行");
    }

    @Test
    public void copyRowCopiesTheGoodsRowWithItsDiscount() {
        open(7001L, OperationStatus.EDIT);
        // Selecting the discount row copies it together with its goods row, which adds two rows
        // and doubles the total to 22374.
        host.select(ENTRY, 1);
        host.click("copyrow");
        assertEquals(4, rows());
        assertEquals("2", value("rowtype", 2));
        assertEquals("1", value("rowtype", 3));
        assertAmount("-113", value("taxamount", 3));
        assertAmount("22374", value("totalamount"));
    }

    @Test
    public void delRowDeletesTheSelectionAndItemDelKeepsPairsTogether() {
        open(7001L, OperationStatus.EDIT);
        // An empty selection is refused, and deleting only the discount row leaves the goods row
        // and a total of 11300.
        host.select(ENTRY);
        host.click("delrow");
        assertNotified("请选择一行记录再进行操作");
        host.select(ENTRY, 1);
        host.click("delrow");
        assertEquals(1, rows());
        assertAmount("11300", value("totalamount"));
        host.operate("refresh");
        // itemdel on the discount row also removes its goods row, leaving no rows and a zero
        // total.
        host.select(ENTRY, 1);
        host.click("itemdel");
        assertEquals(0, rows());
        assertAmount("0", value("totalamount"));
    }

    @Test
    public void itemDelAndRowTypeRules() {
        // confirmstate "1" blocks itemdel, so the rows stay and the split-or-confirmed notice
        // appears.
        store(7001L, "confirmstate", "1");
        open(7001L, OperationStatus.EDIT);
        host.click("itemdel");
        assertNotified("请选择要删除的商品行");
        host.select(ENTRY, 0);
        host.click("itemdel");
        assertEquals(2, rows());
        assertNotified("该商品已拆分或确认");
        host.click("addrow");
        // A discount row must follow a plain goods row. Row 2 follows a discount row and row 0
        // follows nothing, so each setting adds one notice, two in all.
        host.set("rowtype", "1", 2);
        host.set("rowtype", "1", 0);
        assertEquals(2, view.getNotifications().stream().filter(tip -> tip.contains("折扣行必须跟在普通商品行后面")).count());
    }

    @Test
    public void goodsPickFillsTheRowAndItsDiscountRow() {
        open(7001L, OperationStatus.EDIT);
        // Goods 71 at 6%: 11300 / 1.06 = 10660.38, leaving 639.62 tax. The discount row takes the
        // same rate: 113 / 1.06 = 106.60, leaving 6.40.
        host.pick("goodsid", 0, 71L);
        assertEquals("软件开发服务", value("goodsname", 0));
        assertEquals(11L, value("taxratecodeid", 0));
        assertAmount("639.62", value("tax", 0));
        assertEquals("0.06", value("taxrate", 1));
        assertAmount("-6.40", value("tax", 1));
        // Picking two goods at once is refused.
        host.pick("goodsid", 0, 71L, 72L);
        assertNotified("请选择一条内容");
    }

    @Test
    public void reducedTaxationOnlyTakesSimpleLevyGoodsAndTaxCodes() {
        // Under taxationstyle "1", goods without simple-levy policy content and tax codes that are
        // not simple levy are rejected, and the field is left empty.
        store(7001L, "taxationstyle", "1");
        open(7001L, OperationStatus.EDIT);
        host.pick("goodsid", 0, 71L);
        assertEquals(null, value("goodsid", 0));
        assertNotified("减按计征只能选择优惠政策内容为简易征收的开票项");
        host.pick("taxratecodeid", 0, 11L);
        assertEquals(null, value("taxratecodeid", 0));
        assertNotified("简易征收的税收分类编码");
    }

    @Test
    public void simpleLevyGoodsKeepTheirPolicyUnderReducedTaxation() {
        // A goods record with a 5% simple levy reduced to 1.5% is accepted. 2 x 5250 = 10500,
        // 10500 / 1.05 = 10000, and 1.5% of that is the 150 tax.
        DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
        goods.set("enable", "1");
        goods.set("taxrate", new BigDecimal("0.05"));
        goods.set("privilegeflag", "1");
        goods.set("privilegetype", "按5%简易征收减按1.5%计征");
        SaveServiceHelper.save(new DynamicObject[] {goods});
        open(null, OperationStatus.ADDNEW);
        // Switching to reduced taxation asks for confirmation, answered Yes here, before rows are
        // added.
        host.set("taxationstyle", "1");
        host.answer(MessageBoxResult.Yes);
        host.click("addrow");
        host.pick("goodsid", 0, goods.getPkValue());
        host.set("num", "2", 0);
        host.set("taxunitprice", "5250", 0);
        assertAmount("150", value("tax", 0));
    }

    @Test
    public void taxCodePickOffersDetailCodesAndSetsTheRate() {
        // A summary tax code (sumitem "1") must not be offered, so the row keeps its code 12. Code
        // 11 then sets 6% on the row and copies both code and rate to the discount row.
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("bdm_taxclasscode");
        summary.set("sumitem", "1");
        SaveServiceHelper.save(new DynamicObject[] {summary});
        open(7001L, OperationStatus.EDIT);
        try {
            host.pick("taxratecodeid", 0, summary.getPkValue());
            fail("a summary tax code is offered");
        } catch (IllegalArgumentException expected) {
            assertEquals(12L, value("taxratecodeid", 0));
        }
        host.pick("taxratecodeid", 0, 11L);
        assertEquals("0.06", value("taxrate", 0));
        assertEquals(11L, value("taxratecodeid", 1));
        assertEquals("0.06", value("taxrate", 1));
    }

    @Test
    public void materialExpenseItemAndMergeRulePicks() {
        // producttype "2" makes the row pick materials and producttype "3" expense items, and each
        // pick fills goodsname. Row -1 picks on the header: merge rule 62 is not offered, 61 is.
        store(7001L, "producttype", "2");
        open(7001L, OperationStatus.EDIT);
        host.pick("materielfield", 0, 31L);
        assertEquals("服务器", value("goodsname", 0));
        host.set("producttype", "3");
        host.answer(MessageBoxResult.Yes);
        host.click("addrow");
        host.pick("expenseitem", 0, 41L);
        assertEquals("技术咨询费", value("goodsname", 0));
        try {
            host.pick("mergerule", -1, 62L);
            fail("a merge rule of another org is offered");
        } catch (IllegalArgumentException expected) {
            host.pick("mergerule", -1, 61L);
            assertEquals(61L, value("mergerule"));
        }
    }

    @Test
    public void importedRowsRebuildOrUpdateTheItems() {
        open(7001L, OperationStatus.EDIT);
        // The import form opens with the bill id, the org id and each row's pk keyed by its row
        // index as a string.
        host.click("importitems");
        Map<String, Object> params = shown("sim_bill_items_import").getCustomParams();
        assertEquals(7001L, params.get("id"));
        assertEquals(1L, params.get("orgId"));
        assertEquals(stored(7001L).getDynamicObjectCollection(ENTRY).get(1).getPkValue(), params.get("1"));
        // Maps that carry itempk update the matching rows in place, so here row 0 gets a new
        // specification.
        Map<String, Object> update = new HashMap<>();
        update.put("itempk", params.get("0"));
        update.put("specification", "15英寸");
        host.close("sim_bill_items_import", Arrays.asList(update, Collections.singletonMap("itempk", params.get("1"))));
        assertEquals("15英寸", value("specification", 0));
        host.click("importitems");
        // Maps without itempk replace all rows. One negative row leaves a total of -113 and
        // billproperties "-1".
        Map<String, Object> row = new HashMap<>();
        row.put("rowtype", "2");
        row.put("taxrate", "0.13");
        row.put("amount", "-100");
        row.put("tax", "-13");
        row.put("taxamount", "-113");
        List<Map<String, Object>> rebuilt = Collections.singletonList(row);
        host.close("sim_bill_items_import", rebuilt);
        assertEquals(1, rows());
        assertAmount("-113", value("totalamount"));
        assertEquals("-1", value("billproperties"));
        assertNotified("导入成功");
        host.click("importitems");
        // A tax that is not a number makes the import fail with a notice.
        host.close("sim_bill_items_import", Collections.singletonList(Collections.singletonMap("tax", "abc")));
        assertNotified("导入失败");
        // A malformed buyer email is refused as soon as it is set.
        host.set("buyeremail", "li@");
        assertNotified("购方邮箱格式不正确");
    }
}
