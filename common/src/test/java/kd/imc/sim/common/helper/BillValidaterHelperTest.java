/*
 * Exercises the bill validation helper. Entered bills built as DynamicObjects go through
 * validBillInvoice and billSavePluginCheck. Pushed BillVo objects go through validBillCommon,
 * validBillBuyer, validBillSeller and validBillDetailEntrance. goodBill supplies one valid bill
 * that each case copies and breaks in one place, so a failure points at one rule, and assertFail
 * compares the exact error code and message. setUp stores the tax classification code that lines
 * reference. Stored bills, blue invoices, config and goods are saved inside the tests that need
 * them.
 */
package kd.imc.sim.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;

public class BillValidaterHelperTest {

    /**
     * Nineteen-digit classification code that the padding test expects short codes to be filled
     * out to.
     */
    private static final String CODE = "3040201000000000000";
    /**
     * Reassigned in setUp and in the goods test so its primary key matches the record currently
     * stored.
     */
    private DynamicObject taxCode;

    @Before
    public void setUp() {
        DataStore.clear();
        // Goods lines inherit this stored rate of 0.06. Lines that carry their own rate, as
        // goodBill does with 0.13, are computed at that rate instead.
        taxCode = save(newObject("bdm_taxclasscode", "number", CODE, "simplename", "信息技术服务", "taxrate", "0.06"));
    }

    /**
     * Saves one object and returns the first entry of the saved array; tests use it for its
     * primary key.
     */
    public static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[] {object})[0];
    }

    /**
     * Values alternate field name and value. An odd count throws ArrayIndexOutOfBoundsException,
     * and a non-String name throws ClassCastException.
     */
    public static DynamicObject newObject(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /** 一行 100 + 13 = 113 的不含税电子普票单据 */
    private DynamicObject goodBill() {
        // Line totals equal the header: amount 100, tax 100 × 0.13 = 13, and 113 with tax;
        // oldtotalamount equals totalamount. No buyer bank is set, which type 026 accepts but 028
        // does not.
        DynamicObject bill = newObject("sim_original_bill", "billno", "B001", "invoicetype", "026", "hsbz", "0",
                "buyername", "购方公司", "buyertaxno", "91110000MA01234567", "salertaxno", "91310000MA07654321",
                "salername", "销方公司", "saleraddr", "上海 021-1234", "salerbank", "银行 6222", "drawer", "张三",
                "invoiceamount", "100", "totaltax", "13", "totalamount", "113", "oldtotalamount", "113");
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        // rowtype "2" marks the ordinary goods line; discount lines in later tests use "1".
        item.set("rowtype", "2");
        item.set("goodsname", "服务费");
        item.set("taxratecodeid", taxCode.getPkValue());
        item.set("amount", "100");
        item.set("taxrate", "0.13");
        item.set("tax", "13");
        item.set("taxamount", "113");
        return bill;
    }

    private static void assertFail(ApiResult result, ApiErrCodeEnum code, String message) {
        // The helper's message is the failure text, so an unexpected success shows what was
        // returned.
        assertFalse(result.getMessage(), result.getSuccess());
        assertEquals(code.getCode(), result.getErrorCode());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void checksBillBeforeSavingAndIssuing() {
        // Each case below starts from a fresh goodBill, so only the one changed field differs from
        // the passing bill.
        assertTrue(BillValidaterHelper.billSavePluginCheck(goodBill(), true).getSuccess());
        assertTrue(BillValidaterHelper.validBillInvoice(goodBill()).getSuccess());

        DynamicObject bill = goodBill();
        bill.set("buyername", "");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR, "单据编号[B001]购方名称未传入");
        bill = goodBill();
        bill.set("buyertaxno", "9111-BAD");
        // The message lists the accepted forms: letters or digits, 15, 17, 18 or 20 characters
        // long.
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR,
                "单据编号[B001]购方税号[9111-BAD]不正确:字母或数字； 只能15、17、18、20位");
        bill = goodBill();
        bill.set("drawer", "");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[B001]开票人必填");
        bill = goodBill();
        // Header amount 90 against a line sum of 100 fails as an item error, not a bill error.
        bill.set("invoiceamount", "90");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR,
                "单据编号[B001]明细合计金额与传入合计金额不一致");
    }

    @Test
    public void headerRulesStopAtFirstFailure() {
        DynamicObject bill = goodBill();
        // The space is outside the allowed characters, so the bill-number rule fails.
        bill.set("billno", "B 001");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BILL_ERROR,
                "单据编号[B 001]不合法，只能为不超过50位的数字、字母、下划线或中划线");
        bill = goodBill();
        // This bill also lacks a buyer bank, which type 028 requires (see below). The
        // buyer-property message is still returned, so that rule runs first.
        bill.set("buyerproperty", "1");
        bill.set("invoicetype", "028");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR,
                "单据编号[B001]购方为个人时不能开具专用发票");
        bill = goodBill();
        // 113 against 123.01 differs by 10.01, just over the limit of 10.
        bill.set("oldtotalamount", "123.01");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BILL_ERROR,
                "单据编号[B001]原始价税合计与价税合计相差不能超过10");
        bill = goodBill();
        // Deduction 120 exceeds the invoice amount 100 under taxation style 2.
        bill.set("taxationstyle", "2");
        bill.set("deduction", "120");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[B001]差额大于发票金额");
        bill = goodBill();
        // Nine characters take 18 bytes in GBK, above the 16-byte limit.
        bill.set("drawer", "一二三四五六七八九");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BILL_ERROR,
                "单据编号[B001]开票人[一二三四五六七八九]不合法-包含非GBK编码或是超最大长度[16]字节");
        bill = goodBill();
        // Type 028 without a buyer bank fails, while goodBill passes as 026 with the same field
        // missing.
        bill.set("invoicetype", "028");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR,
                "单据编号[B001]开具专用发票购方银行账号不能为空");
        bill = goodBill();
        bill.set("saleraddr", "");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR,
                "单据编号[B001]销方地址电话不能为空");
    }

    @Test
    public void phoneAndMailRulesOfAllElectronicInvoices() {
        DynamicObject bill = goodBill();
        // One bill is reused through this test, so each step keeps the fields set before it. Type
        // 082 with neither phone nor email fails with the enum's own message.
        bill.set("invoicetype", "082");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW,
                ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg());
        // A seven-digit number is rejected as a malformed mobile number.
        bill.set("buyerphone", "1381234");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR,
                "单据编号[B001]收票人手机号[1381234]格式不正确");
        bill.set("buyerphone", "");
        // Four semicolon-separated addresses exceed the limit of three.
        bill.set("buyeremail", "a@b.cn;c@d.cn;e@f.cn;g@h.cn");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR,
                "单据编号[B001]收票人邮箱[a@b.cn;c@d.cn;e@f.cn;g@h.cn]最多支持传入3个邮箱");
        // With the phone emptied and one valid address, the bill passes.
        bill.set("buyeremail", "a@b.cn");
        assertTrue(BillValidaterHelper.validBillInvoice(bill).getSuccess());
        // 非数电票清空手机号邮箱，不再校验
        bill.set("invoicetype", "026");
        bill.set("buyeremail", "not-a-mail");
        assertTrue(BillValidaterHelper.validBillInvoice(bill).getSuccess());
    }

    @Test
    public void lineRulesOfInvoiceCheck() {
        DynamicObject bill = goodBill();
        // Removing the classification code reference fails on row 1, since rows are counted from
        // 1.
        bill.getDynamicObjectCollection("sim_original_bill_item").get(0).set("taxratecodeid", null);
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR,
                "单据编号[B001]第[1]行明细分类编码未传入或不正确");
        bill = goodBill();
        // Tax 13.07 against 100 × 0.13 = 13.00 is off by 0.07. The header totals are raised to
        // match, so only the line rule fails.
        bill.getDynamicObjectCollection("sim_original_bill_item").get(0).set("tax", "13.07");
        bill.getDynamicObjectCollection("sim_original_bill_item").get(0).set("taxamount", "113.07");
        bill.set("totaltax", "13.07");
        bill.set("totalamount", "113.07");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR,
                "单据编号[B001]第[1]行明细金额与税额计算有误，存在误差，请查正!");
        // 销方税号配置 sim_bill_save_check_tax 为 1 时跳过税额误差校验
        save(newObject("imc_config", "code", "sim_bill_save_check_tax", "key", "91310000MA07654321", "value", "1"));
        assertTrue(BillValidaterHelper.validBillInvoice(bill).getSuccess());

        bill = goodBill();
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        item.set("num", "3");
        // 3 × 33.33 = 99.99 is within 0.01 of 100 and passes, while 3 × 33.3 = 99.90 is 0.10 off
        // and fails.
        item.set("unitprice", "33.33");
        assertTrue(BillValidaterHelper.validBillInvoice(bill).getSuccess());
        item.set("unitprice", "33.3");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR,
                "单据编号[B001]第[1]行明细商品单价*数量[99.90]与金额[100]误差大于0.01");

        bill = goodBill();
        DynamicObject discount = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        // A discount of -100 against the 100 line above it is rejected, so a discount equal to the
        // whole line amount fails as well.
        discount.set("rowtype", "1");
        discount.set("goodsname", "服务费");
        discount.set("amount", "-100");
        discount.set("taxrate", "0.13");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.ERROR, "单据编号[B001]第[2]行折扣行金额不能大于上一行");

        // 赠品、商品、折扣、商品、折扣：每个折扣行对应其上一行
        bill = goodBill();
        // goodBill's own line becomes the gift at index 0, and four lines follow it. The header
        // sums exclude the gift: amount 100 - 10 + 100 - 10 = 180, tax 13 - 1.3 + 13 - 1.3 = 23.4,
        // total 203.4.
        bill.set("invoiceamount", "180");
        bill.set("totaltax", "23.4");
        bill.set("totalamount", "203.4");
        bill.set("oldtotalamount", "203.4");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (String[] line : new String[][] {{"2", "100", "13"}, {"1", "-10", "-1.3"}, {"2", "100", "13"}, {"1", "-10", "-1.3"}}) {
            DynamicObject row = items.addNew();
            row.set("rowtype", line[0]);
            row.set("goodsname", "服务费");
            row.set("taxratecodeid", taxCode.getPkValue());
            row.set("amount", line[1]);
            row.set("taxrate", "0.13");
            row.set("tax", line[2]);
            // The amount with tax is amount plus tax, for example -10 + -1.3 = -11.3 for a
            // discount row.
            row.set("taxamount", row.getBigDecimal("amount").add(row.getBigDecimal("tax")));
        }
        items.get(0).set("gift", true);
        items.get(0).set("num", "1");
        ApiResult result = BillValidaterHelper.validBillInvoice(bill);
        assertTrue(result.getMessage(), result.getSuccess());
    }

    @Test
    public void submitOnlyAndRedChecks() {
        DynamicObject bill = goodBill();
        bill.set("invoiceamount", "90");
        // With billcomplete "0", the save check accepts a header amount of 90 against a line sum
        // of 100, which validBillInvoice rejects in the first test.
        bill.set("billcomplete", "0");
        assertTrue(BillValidaterHelper.billSavePluginCheck(bill, true).getSuccess());

        // Stored blue invoice with invoicestatus "3". The red bill below references it by code and
        // number and is rejected because of that status.
        save(newObject("sim_vatinvoice", "invoicecode", "3100201130", "invoiceno", "00012345", "issuestatus", "0",
                "issuetype", "0", "invoicetype", "026", "invoicestatus", "3", "issuetime", new Date()));
        bill = goodBill();
        bill.set("blueinvoicecode", "3100201130");
        bill.set("blueinvoiceno", "00012345");
        // Negating header and line amounts turns the bill into a red one: -100, -13, -113.
        for (String field : new String[] {"invoiceamount", "totaltax", "totalamount", "oldtotalamount"}) {
            bill.set(field, bill.getBigDecimal(field).negate());
        }
        for (String field : new String[] {"amount", "tax", "taxamount"}) {
            DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").get(0);
            item.set(field, item.getBigDecimal(field).negate());
        }
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[B001]待冲发票已红冲或已作废");
        // The same red bill passes billSavePluginCheck when the second argument is false.
        assertTrue(BillValidaterHelper.billSavePluginCheck(bill, false).getSuccess());
        // Keeping the code but clearing the number triggers the pairing rule.
        bill.set("blueinvoiceno", "");
        assertFail(BillValidaterHelper.validBillInvoice(bill), ApiErrCodeEnum.BILL_PUSH_BILL_ERROR,
                "单据编号[B001]的待冲蓝票代码和待冲蓝票号码需同时填或者不填");
    }

    private static BillVo toBillVo(DynamicObject bill) {
        // Copies the DynamicObject fields into a BillVo so the BillVo-based validators can be
        // called.
        return DynamicObjectUtil.dynamicObject2Bean(BillVo.class, bill);
    }

    /** 推送单据先过公共校验，明细校验依赖其设置的单据性质 */
    private static BillVo pushed(DynamicObject source) {
        BillVo bill = toBillVo(source);
        // The null set means there are no earlier numbers to check for duplicate pushes; compare
        // the singleton set in the next test.
        assertTrue(BillValidaterHelper.validBillCommon(bill, null, ValidTypeEnum.BILL, false).getSuccess());
        return bill;
    }

    @Test
    public void checksPushedBillNumberBuyerAndSeller() {
        DynamicObject stored = save(goodBill());
        // B001 is stored first, so the check with null finds it. Passing {"B001"} reports a
        // repeated push instead, so that check comes before the stored lookup.
        BillVo bill = toBillVo(stored);
        assertFail(BillValidaterHelper.validBillCommon(bill, Collections.singleton("B001"), ValidTypeEnum.BILL, false),
                ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[B001]重复推送");
        assertFail(BillValidaterHelper.validBillCommon(bill, null, ValidTypeEnum.BILL, false),
                ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[B001]已存在");
        DynamicObject other = goodBill();
        // The same number B001 under a different seller tax number passes, so the existence check
        // depends on the seller tax number.
        other.set("salertaxno", "91440000MA0AAAAAAA");
        assertTrue(BillValidaterHelper.validBillCommon(toBillVo(other), null, ValidTypeEnum.BILL, false).getSuccess());

        // 推送单据可不带开票人、购方银行，销方名称、地址、银行取自销方组织和开票设置
        DynamicObject pushed = goodBill();
        pushed.set("billno", "B002");
        pushed.set("drawer", "");
        pushed.set("salername", "");
        pushed.set("saleraddr", "");
        pushed.set("salerbank", "");
        bill = toBillVo(pushed);
        assertTrue(BillValidaterHelper.validBillCommon(bill, null, ValidTypeEnum.BILL, false).getSuccess());
        assertTrue(BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL).getSuccess());
        DynamicObject org = newObject("bos_org", "name", "销方组织");
        // The seller name comes from the org name; the address and bank come from the setting's
        // invoiceaddr and openuserbank. The asserts read them back from the BillVo.
        DynamicObject setting = newObject("sim_invoice_setting", "invoiceaddr", "杭州 0571-1", "openuserbank", "农行 95599");
        assertTrue(BillValidaterHelper.validBillSeller(bill, org, setting, ValidTypeEnum.BILL).getSuccess());
        assertEquals("销方组织", bill.getSellerName());
        assertEquals("杭州 0571-1", bill.getSellerAddressAndTel());
        assertEquals("农行 95599", bill.getSellerBankAndAccount());
        // A fresh BillVo is used because validBillSeller filled the earlier one. With no org or
        // setting and type INVOICE, the empty seller name fails.
        assertFail(BillValidaterHelper.validBillSeller(toBillVo(pushed), null, null, ValidTypeEnum.INVOICE),
                ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR, "单据编号[B002]销方名称不能为空");
    }

    /** 商品编码 G01 的商品，不带名称、税率、分类编码的明细由它补全 */
    private BillVo pushedBillOfGoods(String enable) {
        // enable is passed through so the caller can store an enabled or a disabled goods record.
        DynamicObject goods = save(newObject("bdm_goods_info", "number", "G01", "name", "咨询服务", "enable", enable,
                "taxcode", taxCode.getPkValue(), "taxrate", "0.06", "unit", "次", "specifications", "标准"));
        DynamicObject bill = goodBill();
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        // Name, classification code and tax are cleared, leaving the goods record to supply them;
        // the amount stays 100.
        item.set("goodsname", "");
        item.set("taxratecodeid", null);
        item.set("goodsid", goods.getPkValue());
        item.set("tax", "0");
        item.set("taxamount", "0");
        bill.set("totaltax", "0");
        bill.set("totalamount", "0");
        BillVo vo = pushed(bill);
        // The rate is cleared on the BillVo after the common check, so the goods rate 0.06 applies
        // instead of the line's 0.13.
        vo.getBillDetail().get(0).setTaxRate("");
        return vo;
    }

    @Test
    public void fillsPushedLinesFromGoodsAndReplacesTotals() {
        BillVo bill = pushedBillOfGoods("1");
        // Expected tax is 100 × 0.06 = 6.00. The header totals and the original total (113 before)
        // are replaced from the lines.
        assertTrue(BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL).getSuccess());
        BillDetailVo line = bill.getBillDetail().get(0);
        assertEquals("咨询服务", line.getGoodsName());
        assertEquals("次", line.getUnits());
        assertEquals("标准", line.getSpecification());
        assertEquals("0.06", line.getTaxRate());
        assertEquals(CODE, line.getRevenueCode());
        assertEquals("信息技术服务", line.getRevenueName());
        assertEquals(new BigDecimal("6.00"), line.getTaxAmount());
        assertEquals(new BigDecimal("106.00"), line.getIncludeTaxAmount());
        assertEquals(new BigDecimal("100.00"), bill.getTotalAmount());
        assertEquals(new BigDecimal("6.00"), bill.getTotalTaxAmount());
        assertEquals(new BigDecimal("106.00"), bill.getIncludeTaxAmount());
        assertEquals(new BigDecimal("106.00"), bill.getOriginalIncludeTaxAmount());

        // The store is rebuilt with a classification record that has no rate, and the goods are
        // saved with enable "0"; the goods lookup then fails.
        DataStore.clear();
        taxCode = save(newObject("bdm_taxclasscode", "number", CODE, "simplename", "信息技术服务"));
        assertFail(BillValidaterHelper.validBillDetailEntrance(pushedBillOfGoods("0"), ValidTypeEnum.BILL),
                ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR, "单据编号[B001]第[1]行明细商品对应的商品编码不存在");
    }

    @Test
    public void padsRevenueCodeAndNormalisesRate() {
        BillVo bill = pushed(goodBill());
        BillDetailVo line = bill.getBillDetail().get(0);
        // The seven-digit code is padded with zeros to the 19 digits of CODE, and "13%" becomes
        // "0.13". The line also gets the classification record's primary key.
        line.setRevenueCode("3040201");
        line.setTaxRate("13%");
        assertTrue(BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL).getSuccess());
        assertEquals(CODE, line.getRevenueCode());
        assertEquals("0.13", line.getTaxRate());
        assertEquals(taxCode.getPkValue(), line.getTaxCodeId());

        bill = pushed(goodBill());
        // An unknown code is padded the same way before lookup, so the message shows the 19-digit
        // form.
        bill.getBillDetail().get(0).setRevenueCode("1010101");
        assertFail(BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL), ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR,
                "单据编号[B001]第[1]行明细分类编码[1010101000000000000]不正确");
        bill = pushed(goodBill());
        bill.getBillDetail().get(0).setTaxRate("百分之十三");
        assertFail(BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL), ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR,
                "单据编号[B001]第[1]行明细税率[百分之十三]不合法");
    }

    @Test
    public void computesTaxOfReducedAndDeductionTaxation() {
        DynamicObject source = goodBill();
        // Taxation style 1 with rate 0.015 and a policy text. Tax is sent as 0 and recomputed: 1.5
        // / 1.035 = 1.449…, rounded to 1.45.
        source.set("taxationstyle", "1");
        source.set("totaltax", "0");
        DynamicObject item = source.getDynamicObjectCollection("sim_original_bill_item").get(0);
        item.set("taxrate", "0.015");
        item.set("tax", "0");
        item.set("policylogo", "1");
        item.set("policycontants", "按5%简易征收减按1.5%计征");
        BillVo bill = pushed(source);
        assertTrue(BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL).getSuccess());
        // 100 * 1.5% / (1 + 5% - 1.5%)
        assertEquals(new BigDecimal("1.45"), bill.getTotalTaxAmount());

        source = goodBill();
        // Deduction 20 is given without a taxation style, and the common check sets style 2. The
        // total with tax adds 10.40 to the full 100, not to 80.
        source.set("deduction", "20");
        source.set("totaltax", "0");
        source.getDynamicObjectCollection("sim_original_bill_item").get(0).set("tax", "0");
        bill = pushed(source);
        assertEquals(2, bill.getTaxationStyle());
        assertTrue(BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL).getSuccess());
        // (100 - 20) * 13%
        assertEquals(new BigDecimal("10.40"), bill.getTotalTaxAmount());
        assertEquals(new BigDecimal("110.40"), bill.getIncludeTaxAmount());
    }

    @Test
    public void splitsInlineDiscountOfTaxInclusiveBill() {
        DynamicObject source = goodBill();
        // Tax-inclusive (hsbz "1") line of 113 with a 10% discount given as a rate. The header
        // amount 101.7 is 113 less 10% of 113 = 11.3.
        source.set("hsbz", "1");
        source.set("invoiceamount", "101.7");
        source.set("totaltax", "0");
        source.set("totalamount", "0");
        DynamicObject item = source.getDynamicObjectCollection("sim_original_bill_item").get(0);
        item.set("amount", "113");
        item.set("tax", "0");
        item.set("taxamount", "0");
        BillVo bill = pushed(source);
        bill.getBillDetail().get(0).setDiscountRate("10%");
        // The line is split in two. The goods line keeps 113 / 1.13 = 100.00 and its discount
        // amount is reset to zero. A new discount line (property 1, same goods name) takes -11.30,
        // split into -10.00 and -1.30.
        assertTrue(BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL).getSuccess());
        assertEquals(2, bill.getBillDetail().size());
        BillDetailVo goodsLine = bill.getBillDetail().get(0);
        BillDetailVo discountLine = bill.getBillDetail().get(1);
        assertEquals(new BigDecimal("100.00"), goodsLine.getAmount());
        assertEquals(BigDecimal.ZERO, goodsLine.getDiscountAmount());
        assertEquals(1, discountLine.getLineProperty());
        assertEquals("服务费", discountLine.getGoodsName());
        assertEquals(new BigDecimal("-11.30"), discountLine.getIncludeTaxAmount());
        assertEquals(new BigDecimal("-1.30"), discountLine.getTaxAmount());
        assertEquals(new BigDecimal("-10.00"), discountLine.getAmount());
        assertEquals(new BigDecimal("90.00"), bill.getTotalAmount());
        assertEquals(new BigDecimal("11.70"), bill.getTotalTaxAmount());
        assertEquals(new BigDecimal("101.70"), bill.getIncludeTaxAmount());

        bill = pushed(source);
        // A discount amount of 120 exceeds the line's 113 and fails.
        bill.getBillDetail().get(0).setDiscountAmount(new BigDecimal("120"));
        assertFail(BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL), ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR,
                "单据编号[B001]第[1]行明细折扣金额大于商品金额");
    }
}
