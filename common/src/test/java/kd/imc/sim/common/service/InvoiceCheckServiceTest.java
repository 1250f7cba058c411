/*
 * Exercises InvoiceCheckService's invoice validation by building a consistent invoice with
 * goodInvoice, breaking one field at a time with `with` or by editing items, and asserting the
 * exact message returned, where an empty string means the check passed. Supporting records such as
 * org message settings, devices, CA certificates, enterprise qualifications and blue invoices are
 * created through save and looked up by the seller tax number or org id. setUp calls
 * DataStore.clear before every test, and the assertions depend on a blank store; for example,
 * device D1 is expected not to exist until the test saves it.
 */
package kd.imc.sim.common.service;

import static kd.imc.sim.common.helper.BillValidaterHelperTest.newObject;
import static kd.imc.sim.common.helper.BillValidaterHelperTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.imc.bdm.common.util.CacheHelper;

public class InvoiceCheckServiceTest {

    /**
     * Seller tax number of goodInvoice; device, CA and enterprise records are saved under it so
     * the service's lookups by seller tax number find them, and several expected messages embed
     * it.
     */
    private static final String TAX_NO = "91310000MA07654321";
    /**
     * Goods classification code given to every item addItem creates; itemRules swaps in a
     * different code to reach the tobacco-code rule.
     */
    private static final String CODE = "3040201000000000000";

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /** 一行 100 + 13 = 113 的纸质普票 */
    private static DynamicObject goodInvoice() {
        // The header totals must equal the sums of the item rows, which the single row added below
        // gives exactly (100 and 13). Buyer address and bank are left out, which passes for this
        // type but fails once the type becomes "004".
        DynamicObject invoice = newObject("sim_vatinvoice", "invoicetype", "007", "issuetype", "0", "taxedtype", "0",
                "buyername", "购方公司", "buyertaxno", "91110000MA01234567", "salername", "销方公司", "salertaxno", TAX_NO,
                "saleraddr", "上海 021-1234", "salerbank", "银行 6222", "drawer", "张三",
                "invoiceamount", "100", "totaltax", "13", "totalamount", "113");
        addItem(invoice, "2", "100", "0.13", "13");
        return invoice;
    }

    /**
     * Appends a row to the items collection, deriving taxamount from the decimal amount and tax;
     * for example, "-100" and "-13" give -113. In these tests rowtype "2" is a goods row and "1"
     * is the row the expected messages treat as a discount row.
     */
    private static DynamicObject addItem(DynamicObject invoice, String rowType, String amount, String taxRate, String tax) {
        DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
        item.set("rowtype", rowType);
        item.set("goodsname", "服务费");
        item.set("goodscode", CODE);
        item.set("amount", amount);
        item.set("taxrate", taxRate);
        item.set("tax", tax);
        item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
        return item;
    }

    /**
     * Sets alternating key and value pairs on the same object and returns it, so changes persist
     * on that object for later assertions; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException at values[i + 1].
     */
    private static DynamicObject with(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /**
     * With false, the device-number, device-ownership and CA checks that checksDeviceWhenAsked
     * expects are not reported, but the blank-invalidation cache check still is.
     */
    private static String check(DynamicObject invoice) {
        return InvoiceCheckService.checkParams(invoice, false);
    }

    @Test
    public void checksInvoiceBeforeIssuing() {
        assertEquals("", InvoiceCheckService.checkBaseParams(goodInvoice(), false));
        assertEquals("", check(goodInvoice()));

        // Each assertion starts from a fresh goodInvoice, so exactly one rule is broken per call.
        assertEquals("购买方名称不能为空", check(with(goodInvoice(), "buyername", "")));
        assertEquals("购买方纳税人识别号格式不正确", check(with(goodInvoice(), "buyertaxno", "123")));
        assertEquals("销售方地址、电话不能为空", check(with(goodInvoice(), "saleraddr", "")));
        assertEquals("开票人不能为空", check(with(goodInvoice(), "drawer", "")));
        // Changing only the type to "004" makes the missing buyer address and phone an error.
        assertEquals("购买方地址、电话不能为空", check(with(goodInvoice(), "invoicetype", "004")));
        StringBuilder remark = new StringBuilder();
        // 115 Chinese characters count as 230 under the two-per-character rule, exactly the limit,
        // so they pass; adding one more character gives 232 and fails.
        for (int i = 0; i < 115; i++) {
            remark.append('备');
        }
        assertEquals("", check(with(goodInvoice(), "remark", remark.toString())));
        assertEquals("备注长度不能超过230（一个汉字2个字符长度）", check(with(goodInvoice(), "remark", remark + "注")));
        // The bill number may only hold letters or digits; '#' breaks it.
        assertEquals("单据编号格式不正确(请输入长度为不超过50位的数字或字母)", check(with(goodInvoice(), "billno", "B#1")));
        // A difference of just 0.01 between the header and the summed rows is rejected.
        assertEquals("明细不含税金额累计与发票不含税金额不一致", check(with(goodInvoice(), "invoiceamount", "100.01")));
        assertEquals("明细税额累计与发票税额不一致", check(with(goodInvoice(), "totaltax", "12")));
        // 明细为空时只有表头校验通过
        DynamicObject noItems = goodInvoice();
        // With the items removed, checkBaseParams still passes, showing that it covers header
        // fields only, while checkParams reports the missing items.
        noItems.getDynamicObjectCollection("items").clear();
        assertEquals("", InvoiceCheckService.checkBaseParams(noItems, false));
        assertEquals("发票明细不存在", check(noItems));
    }

    @Test
    public void buyerContactOfElectronicInvoices() {
        // The same invoice object is reused below, so the valid phone set for the third assertion
        // stays in place and the later assertions exercise the email rules with a phone present.
        DynamicObject invoice = with(goodInvoice(), "invoicetype", "026");
        assertEquals("请填写购买方邮箱或手机号", check(invoice));
        assertEquals("购买方手机号格式不正确", check(with(invoice, "buyerphone", "1381234")));
        assertEquals("", check(with(invoice, "buyerphone", "13812345678")));
        // Four addresses exceed the limit of three.
        assertEquals("购买方邮箱不能超过3个", check(with(invoice, "buyeremail", "a@b.cn;c@d.cn;e@f.cn;g@h.cn")));
        assertEquals("购买方邮箱格式不正确", check(with(invoice, "buyeremail", "a@b.cn;c-d.cn")));
        // A trailing semicolon after two valid addresses is accepted.
        assertEquals("", check(with(invoice, "buyeremail", "a@b.cn;c@d.cn;")));

        // 组织关闭手机号校验后手机号、邮箱可不填，邮箱格式仍校验
        DynamicObject org = save(newObject("bos_org", "name", "销方组织"));
        // checkphone "0" in the message-auth setting of the invoice's org removes the
        // phone-or-email requirement and the phone format rule, while the email format is still
        // checked.
        save(newObject("bdm_msgauth_setting", "orgid", org.getPkValue(), "checkphone", "0"));
        invoice = with(goodInvoice(), "invoicetype", "026", "orgid", org.getPkValue());
        assertEquals("", check(invoice));
        assertEquals("", check(with(invoice, "buyerphone", "1381234")));
        assertEquals("购买方邮箱格式不正确", check(with(invoice, "buyeremail", "bad")));
    }

    @Test
    public void checksDeviceWhenAsked() {
        // Passing true requires a device number (jqbh).
        assertEquals("设备编号不能为空，请选择设备", InvoiceCheckService.checkParams(goodInvoice(), true));
        DynamicObject invoice = with(goodInvoice(), "jqbh", "D1");
        // The device must exist under the seller tax number; enable "0" reports it as disabled,
        // and the test saves the same record with enable "1" to pass.
        assertEquals("设备编号[D1]不存在或不属于销方税号[" + TAX_NO + "]", InvoiceCheckService.checkParams(invoice, true));
        DynamicObject device = save(newObject("bdm_equipment", "number", "D1", "taxno", TAX_NO, "enable", "0"));
        assertEquals("设备编号[D1]已禁用", InvoiceCheckService.checkParams(invoice, true));
        save(with(device, "enable", "1"));
        assertEquals("", InvoiceCheckService.checkParams(invoice, true));

        // Making the invoice type "026" with a valid phone brings in the CA certificate check for
        // the seller tax number.
        with(invoice, "invoicetype", "026", "buyerphone", "13812345678");
        assertEquals("销方税号[" + TAX_NO + "]未配置CA证书，不能开具电子发票", InvoiceCheckService.checkParams(invoice, true));
        // The expiry date is one second in the past, so the certificate counts as expired; later
        // it is moved 86400000 ms, one day, ahead and passes.
        DynamicObject ca = save(newObject("bdm_ca_info", "taxno", TAX_NO, "expiredate", new Date(System.currentTimeMillis() - 1000)));
        assertEquals("销方税号[" + TAX_NO + "]的CA证书已过期", InvoiceCheckService.checkParams(invoice, true));
        save(with(ca, "expiredate", new Date(System.currentTimeMillis() + 86400000L)));
        assertEquals("", InvoiceCheckService.checkParams(invoice, true));

        // A cache entry keyed by the prefix plus the device number blocks issuing for that device
        // only; with check(false), D2 passes even though no D2 device was saved.
        CacheHelper.put("imc_invalid_dev_cacheD1", "1", 60);
        assertEquals("当前设备正在进行空白作废操作，请稍候开票", check(invoice));
        assertEquals("", check(with(invoice, "jqbh", "D2")));
    }

    /**
     * Red (issuetype "1") copy of goodInvoice with negative totals and one -100 / -13 row,
     * pointing at the blue invoice that limitsRedInvoiceToItsBlueInvoice saves.
     */
    private static DynamicObject redInvoice() {
        DynamicObject invoice = with(goodInvoice(), "issuetype", "1", "originalinvoicecode", "3100201130",
                "originalinvoiceno", "00012345", "invoiceamount", "-100", "totaltax", "-13", "totalamount", "-113");
        invoice.getDynamicObjectCollection("items").clear();
        addItem(invoice, "2", "-100", "0.13", "-13");
        return invoice;
    }

    @Test
    public void limitsRedInvoiceToItsBlueInvoice() {
        // The remaining red amount of 50 is below the red amount of 100, so the amount limit is
        // reported with two decimals; after raising it to 100, the tax limit of 6.5 against 13 is
        // reported instead.
        DynamicObject blue = save(newObject("sim_vatinvoice", "invoicecode", "3100201130", "invoiceno", "00012345",
                "remainredamount", "50", "canredtaxamount", "13"));
        assertEquals("超过可红冲限额，剩余可红冲金额（不含税）为:50.00", check(redInvoice()));
        save(with(blue, "remainredamount", "100", "canredtaxamount", "6.5"));
        assertEquals("超过可红冲限额，剩余可红冲税额为: 6.50", check(redInvoice()));
        save(with(blue, "canredtaxamount", "13"));
        assertEquals("", check(redInvoice()));
        // The original number is cleared and the amount made positive, which leaves the red sign
        // rule as the reported error; a blue invoice with negative tax breaks the mirror rule.
        assertEquals("红票合计金额不能大于0", check(with(redInvoice(), "originalinvoiceno", "", "invoiceamount", "100")));
        assertEquals("蓝票合计税额不能小于0", check(with(goodInvoice(), "totaltax", "-13")));

        assertTrue(InvoiceCheckService.checkInvoiceExists("3100201130", "00012345"));
        assertFalse(InvoiceCheckService.checkInvoiceExists("3100201130", "00012346"));
    }

    @Test
    public void itemRules() {
        DynamicObject invoice = goodInvoice();
        // Amount 0 fails first; then, as a rowtype "1" first row, the row breaks the
        // first-row-must-be-goods rule.
        invoice.getDynamicObjectCollection("items").get(0).set("amount", "0");
        assertEquals("发票明细第1行,金额不能为0", check(invoice));
        invoice.getDynamicObjectCollection("items").get(0).set("rowtype", "1");
        invoice.getDynamicObjectCollection("items").get(0).set("amount", "-10");
        assertEquals("发票明细第1行,第一行必须为商品行", check(invoice));

        invoice = goodInvoice();
        // A rowtype "1" second row with a positive amount is rejected.
        addItem(invoice, "1", "10", "0.13", "1.3");
        assertEquals("发票明细第2行,折扣金额不允许大于0", check(invoice));

        // Type "004" with a zero rate on the only row; the header is kept consistent (tax 0, total
        // 100) so that only the zero-rate rule fails.
        invoice = with(goodInvoice(), "invoicetype", "004", "buyeraddr", "北京", "buyerbank", "工行",
                "totaltax", "0", "totalamount", "100");
        with(invoice.getDynamicObjectCollection("items").get(0), "taxrate", "0", "tax", "0", "taxamount", "100");
        assertEquals("发票明细第1行,0税率不允许开专票", check(invoice));

        invoice = goodInvoice();
        invoice.getDynamicObjectCollection("items").get(0).set("goodscode", "");
        assertEquals("发票明细第1行,未选择商品分类编码", check(invoice));
        invoice.getDynamicObjectCollection("items").get(0).set("goodscode", "1030402000000000000");
        assertEquals("发票明细第1行,非卷烟企业不能选择卷烟税收分类编码", check(invoice));
        // Saving an enterprise record with istobacco true for the seller tax number lifts the
        // tobacco-code rule.
        save(newObject("bdm_enterprise_baseinfo", "taxno", TAX_NO, "istobacco", true));
        assertEquals("", check(invoice));

        // The header 200 / 14.5 matches the two rows (13 + 1.5), so the sum checks pass and only
        // the rule against mixing the 0.015 rate with other rates fails.
        invoice = with(goodInvoice(), "invoiceamount", "200", "totaltax", "14.5", "totalamount", "214.5");
        addItem(invoice, "2", "100", "0.015", "1.5");
        assertEquals("税率为减按1.5%的发票上不允许再有其他税率", check(invoice));
    }

    @Test
    public void specialInvoiceKindsNeedQualification() {
        // specialtype "08" requires isoil on the seller's enterprise record and then a unit of "吨"
        // or "升".
        DynamicObject oil = with(goodInvoice(), "specialtype", "08");
        assertEquals("销售方不是成品油企业，不能开具成品油类明细发票", check(oil));
        save(newObject("bdm_enterprise_baseinfo", "taxno", TAX_NO, "isoil", true));
        with(oil.getDynamicObjectCollection("items").get(0), "unit", "个");
        assertEquals("请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！", check(oil));
        with(oil.getDynamicObjectCollection("items").get(0), "unit", "吨", "num", "2");
        assertEquals("", check(oil));
    }

    @Test
    public void checksRedInfoOfEitherApplicant() {
        // 补录红字信息不要求地址、银行和开票人；购方申请时设备、资质按购方税号校验
        DynamicObject redInfo = with(redInvoice(), "applicant", "1", "saleraddr", "", "salerbank", "", "drawer", "",
                "jqbh", "D9");
        assertEquals("设备编号[D9]不存在或不属于销方税号[91110000MA01234567]", InvoiceCheckService.checkRedInfo(redInfo));
        save(newObject("bdm_equipment", "number", "D9", "taxno", "91110000MA01234567", "enable", "1"));
        assertEquals("", InvoiceCheckService.checkRedInfo(redInfo));
        assertEquals("销售方地址、电话不能为空", InvoiceCheckService.checkBaseParams(redInfo, false));

        // specialtype "02" needs ispurchase on the enterprise record of the buyer tax number.
        with(redInfo, "specialtype", "02");
        assertEquals("当前企业不是收购类企业，无法开具收购类发票。请前往'基础资料-企业管理'修改企业资质 ",
                InvoiceCheckService.checkRedInfo(redInfo));
        save(newObject("bdm_enterprise_baseinfo", "taxno", "91110000MA01234567", "ispurchase", true));
        assertEquals("", InvoiceCheckService.checkRedInfo(redInfo));
    }
}
