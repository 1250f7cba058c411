/*
 * Drives the openinvoice button of sim_original_bill through the form host and checks what issuing
 * leaves behind: the success notice, the issued and surplus amounts, the confirm state and a
 * sim_bill_inv_relation record. Blocking checks are set off by writing single fields with store
 * before each issue. A neutral value is then written back, so the next case starts from a bill
 * that can be issued. Red-letter cases on bill 7002 go through the red info table check and the
 * blue invoice pair check, and message boxes are answered with host.answer.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.Before;
import org.junit.Test;

/**
 * 开票（openinvoice）：开票前的各项检查、红字专票的红字信息表检查、红字普票的红冲信息检查，以及开具后的已开金额
 */
public class OriginalBillIssueTest extends OriginalBillTestBase {

    /** The device's quota is synced, so the refresh after each issue opens no quota confirm over the bill's own. */
    @Before
    public void syncQuota() {
        // JUnit runs the base class's @Before first, so this change lands after the sample data is
        // reloaded and is not wiped by that reload.
        DynamicObject device = DataStore.find("bdm_equipment", new QFilter("number", "=", "499000152456").toArray()).get(0);
        device.set("quotasynctime", new Date());
        DataStore.save(device);
    }

    /**
     * Every issue reopens the bill in edit mode first, so each call starts from the stored record
     * and not from edits left on the current view.
     */
    private void issue(long pk) {
        open(pk, OperationStatus.EDIT);
        host.click("openinvoice");
    }

    @Test
    public void goodBillIsIssuedAndShowsItsIssuedAmounts() {
        issue(7001L);
        assertNotified("单据编号[XS202403001]开票成功");
        // 9900 is the bill's 11187 total (11300 goods less the 113 discount) without its 13% tax:
        // 11187 / 1.13 = 9900.
        assertAmount("9900", value("mainissuedamount"));
        assertAmount("0", value("surplusamount"));
        assertEquals("2", value("confirmstate"));
        assertTrue(QueryServiceHelper.exists("sim_bill_inv_relation", new QFilter("sbillid", "=", 7001L).toArray()));
        assertFalse(view.isVisible("itemdel"));
        host.click("nextquery");
        assertEquals(1, view.getShownForms().size());
        // Second round on a new bill: a 1060 tax-inclusive row of goods 71 at 6% gives 1060 / 1.06
        // = 1000 issued, and the refresh must keep the same bill number.
        open(null, OperationStatus.ADDNEW);
        host.custom("epnamequery", "updateBuyerTaxNo", "{\"tax\":\"91440300MA5G000002\",\"name\":\"深圳市示例贸易有限公司\"}");
        host.set("buyeremail", "buyer@example.com");
        host.click("addrow");
        host.pick("goodsid", 0, 71L);
        host.set("taxamount", "1060", 0);
        host.operate("save");
        host.operate("submit");
        host.operate("audit");
        Object billNo = value("billno");
        host.click("openinvoice");
        host.operate("refresh");
        assertEquals(billNo, value("billno"));
        assertAmount("1000", value("mainissuedamount"));
        assertAmount("0", value("surplusamount"));
        // A bill that has already been issued is refused on a second click with the applied-state
        // message.
        host.click("openinvoice");
        assertNotified("已申请");
    }

    @Test
    public void eachBlockingCheckShowsItsMessage() {
        open(7001L, OperationStatus.EDIT);
        host.set("invoiceremark", "备注");
        host.click("openinvoice");
        assertNotified("数据已被修改，请保存后再开票");
        // Each case is a field, its blocking value and the expected message fragment. Afterwards
        // closestatus, validstate and confirmstate go back to "0" and billstatus to "D", so only
        // one check is tripped at a time.
        String[][] cases = {{"billstatus", "A", "审批状态为暂存"}, {"confirmstate", "2", "已申请"},
            {"validstate", "1", "正常"}, {"closestatus", "1", "单据已关闭不能执行该操作"}};
        for (String[] blocked : cases) {
            store(7001L, blocked[0], blocked[1]);
            issue(7001L);
            assertNotified(blocked[2]);
            // A null filter asks whether any relation record exists at all, which shows that no
            // blocked attempt issued anything.
            assertFalse(QueryServiceHelper.exists("sim_bill_inv_relation", null));
            store(7001L, blocked[0], "closestatus".equals(blocked[0]) || "validstate".equals(blocked[0])
                || "confirmstate".equals(blocked[0]) ? "0" : "D");
        }
    }

    @Test
    public void redSpecialBillGoesThroughTheRedInfoCheck() {
        store(7002L, "infocode", "");
        issue(7002L);
        assertShown("红字信息表为空");
        // With the red info record 81's applicant set to "0", this code gives the blocking
        // blue-code message.
        store(7002L, "infocode", "4403012403000001");
        store81Applicant("0");
        issue(7002L);
        assertShown("原蓝票代码号码为空或格式错误");
        store(7002L, "infocode", "4403012403009999");
        issue(7002L);
        // The non-blocking outcome comes as a message box naming the bill number, and answering
        // Yes carries on to issue.
        assertShown("XS202403002");
        host.answer(MessageBoxResult.Yes);
        assertNotified("单据编号[XS202403002]开票成功");
    }

    @Test
    public void blockingRedInfoProblemOutweighsALaterMissingCode() {
        // With two comma-separated codes, the blocking message for the first must still be shown.
        store(7002L, "infocode", "4403012403000001,4403012403009999");
        store81Applicant("0");
        issue(7002L);
        assertShown("原蓝票代码号码为空或格式错误");
    }

    private static void store81Applicant(String applicant) {
        DynamicObject redInfo = DataStore.get("sim_red_info", 81L);
        redInfo.set("applicant", applicant);
        DataStore.save(redInfo);
    }

    @Test
    public void redNormalBillNeedsItsBlueInvoiceAndGetsAReason() {
        // A red normal invoice (type 026) with a blue code but no blue number is refused, because
        // both fields must be filled or both left empty.
        store(7002L, "invoicetype", "026", "infocode", "", "blueinvoicecode", "044031900111");
        issue(7002L);
        assertShown("待冲蓝票代码和待冲蓝票号码需同时填或者不填");
        store(7002L, "blueinvoiceno", "00012345", "redreason", "");
        issue(7002L);
        assertNotified("单据编号[XS202403002]开票成功");
        // An empty red reason is filled in during issue and stored as "1".
        assertEquals("1", stored(7002L).getString("redreason"));
    }
}
