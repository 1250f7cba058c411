/*
 * Tests how setSaleInfoByTaxNo fills seller address and bank on bills or on invoice maps. It picks
 * from sim_invoice_setting records by seller tax number and by each setting's filter rows. A
 * setting stored with no rows is a catch-all (ischeck "1"); otherwise its rows go into filter_tag
 * JSON. setUp stores a catch-all and a conditional setting for one seller and one setting for
 * another. The catch-all applies when no condition matches, even though it is saved first, and a
 * seller bank already on a bill is kept.
 */
package kd.imc.sim.common.helper;

import static kd.imc.sim.common.helper.BillValidaterHelperTest.newObject;
import static kd.imc.sim.common.helper.BillValidaterHelperTest.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class SaleInfoByTaxNoTest {

    private static final String TAX_NO = "91310000MA07654321";
    private static final String OTHER_TAX_NO = "91440000MA0AAAAAAA";

    /**
     * Each row is one condition, and brackets group rows. As the condition written in setUp shows,
     * logic joins a row to the next one, "1" as or and "0" as and, and compareType "10" is the "="
     * of that comment.
     */
    private static String row(String left, String field, String value, String right, String logic) {
        return String.format("{\"leftBracket\":\"%s\",\"fieldName\":\"%s\",\"compareType\":\"10\","
                + "\"value\":[{\"value\":\"%s\"}],\"rightBracket\":\"%s\",\"logic\":\"%s\"}", left, field, value, right, logic);
    }

    private static void setting(String taxNo, String addr, String bank, String... rows) {
        // A record without rows acts as the catch-all for its tax number.
        save(newObject("sim_invoice_setting", "taxno", taxNo, "invoiceaddr", addr, "openuserbank", bank,
                "ischeck", rows.length == 0 ? "1" : "0",
                "filter_tag", rows.length == 0 ? "" : "{\"filterRow\":[" + String.join(",", rows) + "]}"));
    }

    @Before
    public void setUp() {
        DataStore.clear();
        // 兜底设置先存，仍最后匹配
        setting(TAX_NO, "兜底地址", "兜底银行");
        // (发票种类 = 026 或 发票种类 = 028) 且 购方名称 = 甲公司
        setting(TAX_NO, "条件地址", "条件银行", row("(", "invoicetype", "026", "", "1"),
                row("", "invoicetype", "028", ")", "0"), row("", "buyername", "甲公司", "", "0"));
        // Belongs to OTHER_TAX_NO and is matched in the invoice-map test.
        setting(OTHER_TAX_NO, "他方地址", "他方银行", row("", "salertaxno", OTHER_TAX_NO, "", "0"));
    }

    private static BillVo bill(String billNo, String invoiceType, String buyerName, String bank) {
        // Builds a BillVo for TAX_NO. An empty bank lets the setting supply one; a non-empty bank
        // is expected to stay.
        return DynamicObjectUtil.dynamicObject2Bean(BillVo.class, newObject("sim_original_bill", "billno", billNo,
                "salertaxno", TAX_NO, "invoicetype", invoiceType, "buyername", buyerName, "salerbank", bank));
    }

    @Test
    public void fillsBillsBySettingConditionsWithCatchAllLast() {
        // B1 meets the type and buyer conditions. B2 has another buyer and B3 another type, so
        // both fall to the catch-all, and B3 keeps its own bank.
        List<BillVo> bills = Arrays.asList(bill("B1", "028", "甲公司", ""), bill("B2", "026", "乙公司", ""),
                bill("B3", "004", "甲公司", "自有银行"));
        BillValidaterHelper.setSaleInfoByTaxNo(bills);
        assertEquals("条件地址", bills.get(0).getSellerAddressAndTel());
        assertEquals("条件银行", bills.get(0).getSellerBankAndAccount());
        assertEquals("兜底地址", bills.get(1).getSellerAddressAndTel());
        assertEquals("兜底地址", bills.get(2).getSellerAddressAndTel());
        assertEquals("自有银行", bills.get(2).getSellerBankAndAccount());
    }

    @Test
    public void sellerWithoutSettingsLeavesLaterBillsFilled() {
        // A seller tax number with no settings comes first in the list; the assertion checks that
        // the bill after it is still filled.
        BillVo unset = DynamicObjectUtil.dynamicObject2Bean(BillVo.class,
                newObject("sim_original_bill", "billno", "B1", "salertaxno", "91000000MA00000000"));
        List<BillVo> bills = Arrays.asList(unset, bill("B2", "026", "乙公司", ""));
        BillValidaterHelper.setSaleInfoByTaxNo(bills);
        assertEquals("兜底地址", bills.get(1).getSellerAddressAndTel());
    }

    @Test
    public void goodsFilterMatchesAnyLineAndUnequalFilterTakesAnEmptyField() {
        String taxNo = "91110000MA0BBBBBBB";
        // Two settings for a new seller: one matching a goods name, one with compareType "114" on
        // salername.
        setting(taxNo, "硬件地址", "硬件银行", row("", "goodsname", "硬件", "", "0"));
        setting(taxNo, "非甲地址", "非甲银行", row("", "salername", "甲公司", "", "0").replace("\"10\"", "\"114\""));
        DynamicObject source = newObject("sim_original_bill", "billno", "B1", "salertaxno", taxNo);
        // Only the second of the two lines carries the matched goods name, and the bill still
        // takes that setting.
        source.getDynamicObjectCollection("sim_original_bill_item").addNew().set("goodsname", "服务费");
        source.getDynamicObjectCollection("sim_original_bill_item").addNew().set("goodsname", "硬件");
        List<BillVo> bills = Arrays.asList(DynamicObjectUtil.dynamicObject2Bean(BillVo.class, source));
        BillValidaterHelper.setSaleInfoByTaxNo(bills);
        assertEquals("硬件地址", bills.get(0).getSellerAddressAndTel());

        // Map overload: this invoice has no goods lines and no salername, and it receives the
        // address of the salername setting.
        Map<String, List<Map<String, Object>>> invoices = new LinkedHashMap<>();
        invoices.put("B2", new ArrayList<>(Arrays.asList(invoice(taxNo, "026", "甲公司"))));
        BillValidaterHelper.setSaleInfoByTaxNo(invoices, new SaleAddrAndPayeeDTO());
        assertEquals("非甲地址", invoices.get("B2").get(0).get("saleraddr"));
    }

    private static Map<String, Object> invoice(String taxNo, String invoiceType, String buyerName) {
        Map<String, Object> invoice = new HashMap<>();
        // A null taxNo leaves salertaxno out of the map so the seller DTO can supply it.
        if (taxNo != null) {
            invoice.put("salertaxno", taxNo);
        }
        invoice.put("invoicetype", invoiceType);
        invoice.put("buyername", buyerName);
        invoice.put("hsbz", "0");
        return invoice;
    }

    @Test
    public void fillsInvoiceMapsAndSellerDefaults() {
        Map<String, List<Map<String, Object>>> invoices = new LinkedHashMap<>();
        invoices.put("B1", new ArrayList<>(Arrays.asList(invoice(null, "026", "甲公司"))));
        invoices.put("B2", new ArrayList<>(Arrays.asList(invoice(OTHER_TAX_NO, "026", "甲公司"))));
        SaleAddrAndPayeeDTO seller = new SaleAddrAndPayeeDTO();
        seller.setSaleTaxNo(TAX_NO);
        seller.setSaleName("销方公司");
        // B1 has no tax number and takes the DTO's number and name along with the catch-all
        // address and bank. B2 keeps OTHER_TAX_NO and matches its own setting.
        BillValidaterHelper.setSaleInfoByTaxNo(invoices, seller);
        Map<String, Object> first = invoices.get("B1").get(0);
        assertEquals("兜底地址", first.get("saleraddr"));
        assertEquals("兜底银行", first.get("salerbank"));
        assertEquals(TAX_NO, first.get("salertaxno"));
        assertEquals("销方公司", first.get("salername"));
        Map<String, Object> second = invoices.get("B2").get(0);
        assertEquals("他方地址", second.get("saleraddr"));
        assertEquals(OTHER_TAX_NO, second.get("salertaxno"));
    }
}
