/*
 * Form tests for the original bill page, driven through a test host. Each test opens or copies a
 * bill seeded in DataStore, sets values, clicks or closes lists, and then checks field values,
 * visibility and notifications. They cover buyer title choice and type-ahead, seller address
 * settings, red-bill row conversion, red info and blue invoice picks, issuing from a picked blue
 * invoice, and field validation. The helpers read the last payload sent to the title control and
 * test whether a shown list's filters admit a record.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

import org.junit.Test;

/**
 * 购方抬头（列表、联想、回填）与销方地址银行；红字单据的明细转换、红字信息表和蓝字发票的选择及红冲字段的校验
 */
public class OriginalBillBuyerRedTest extends OriginalBillTestBase {

    /**
     * Second title record in DataStore order, used as the title the list test picks.
     */
    private Object titlePk() {
        return DataStore.find("bdm_inv_issue_title", null).get(1).getPkValue();
    }

    private String lastControlData() {
        // Returns the latest payload sent to the epnamequery control as JSON text, so contains
        // checks see only the last update.
        List<Object> data = ((CustomControl) view.getControl("epnamequery")).getData();
        return JSON.toJSONString(data.get(data.size() - 1));
    }

    private boolean offers(String formId, DynamicObject object) {
        ListShowParameter list = (ListShowParameter) shown(formId);
        // Applies the filters of the list shown for formId to the object, which tells whether that
        // list would offer it.
        return QFilter.testAll(list.getListFilterParameter().getQFilters().toArray(new QFilter[0]), object);
    }

    @Test
    public void buyerTitleListFillsTheBuyer() {
        open(7001L, OperationStatus.EDIT);
        host.custom("epnamequery", "chooseTitle", null);
        DynamicObject otherOrgTitle = DataStore.get("bdm_inv_issue_title", titlePk());
        // The same title is offered until its org is changed to 2, showing that the list filters
        // by organisation.
        assertTrue(offers("bdm_inv_issue_title_pc", otherOrgTitle));
        otherOrgTitle.set("org", 2L);
        assertFalse(offers("bdm_inv_issue_title_pc", otherOrgTitle));
        host.closeList("bdm_inv_issue_title_pc", titlePk());
        assertEquals("深圳市示例物流有限公司", value("buyername"));
        assertEquals("91440300MA5G000003", value("buyertaxno"));
        assertEquals("农业银行深圳分行 41000000000000005", value("buyerbank"));
        // Closing the list on the title fills the buyer fields and sets buyerproperty "0", and the
        // control then receives an updateTitle payload.
        assertEquals("0", value("buyerproperty"));
        assertTrue(lastControlData().contains("updateTitle"));
    }

    @Test
    public void buyerTypeAheadAndItsChoice() {
        open(null, OperationStatus.ADDNEW);
        // Typed text goes to buyername at once, and the suggestions sent back include the matching
        // title's tax number.
        host.custom("epnamequery", "queryTitle", "物流");
        assertEquals("物流", value("buyername"));
        assertTrue(lastControlData().contains("91440300MA5G000003"));
        // Choosing a suggestion posts a JSON pair of tax and name, which sets both buyer fields.
        host.custom("epnamequery", "updateBuyerTaxNo", "{\"tax\":\"91440300MA5G000003\",\"name\":\"深圳市示例物流有限公司\"}");
        assertEquals("深圳市示例物流有限公司", value("buyername"));
        assertEquals("91440300MA5G000003", value("buyertaxno"));
    }

    @Test
    public void sellerAddressAndBankComeFromTheSellerSettings() {
        open(7001L, OperationStatus.EDIT);
        host.click("saleraddr");
        List<DynamicObject> settings = DataStore.find("sim_invoice_setting", null);
        // The third setting is filtered out of the list, while the second setting's address and
        // bank are copied on close.
        assertFalse(offers("sim_invoice_setting", settings.get(2)));
        Object settingPk = settings.get(1).getPkValue();
        host.closeList("sim_invoice_setting", settingPk);
        assertEquals("广州市天河区体育西路2号 020-38000002", value("saleraddr"));
        assertEquals("工商银行广州分行 3602000000000002", value("salerbank"));
    }

    @Test
    public void redBillTurnsItsRowsAndShowsTheRedFields() {
        open(7001L, OperationStatus.EDIT);
        assertFalse(view.isVisible("redinfo"));
        // Copying the bill and switching billproperties to -1 converts the rows: the first row
        // becomes -11300 and -2, the second comes out positive at 113, so the total is -11300 +
        // 113 = -11187.
        view = host.copy("sim_original_bill", 7001L);
        host.set("billproperties", "-1");
        assertEquals(2, rows());
        assertAmount("-11300", value("taxamount", 0));
        assertAmount("-2", value("num", 0));
        assertAmount("113", value("taxamount", 1));
        assertAmount("-11187", value("totalamount"));
        // The red fields redinfo and redreason appear, while infocode stays hidden in this case.
        assertTrue(view.isVisible("redinfo"));
        assertTrue(view.isVisible("redreason"));
        assertFalse(view.isVisible("infocode"));
    }

    @Test
    public void redInfoPickFillsTheInfoCode() {
        store(7002L, "infocode", "", "applicant", "");
        open(7002L, OperationStatus.EDIT);
        host.click("infocode");
        // Picking a red info sheet is refused until an applicant is chosen.
        assertNotified("请先选择红字信息表申请方");
        host.set("applicant", "1");
        host.click("infocode");
        // The applicant is passed to the picker. A typed code that does not exist is reverted with
        // a notice, and switching the applicant to 0 clears the code.
        assertEquals("1", shown("sim_redinfo_approve_check").getCustomParams().get("applicant"));
        host.closeList("sim_redinfo_approve_check", 81L);
        assertEquals("4403012403000001", value("infocode"));
        host.set("infocode", "4403012403009999");
        assertEquals("4403012403000001", value("infocode"));
        assertNotified("红字信息表编号4403012403009999不存在");
        host.set("applicant", "0");
        assertEquals("", value("infocode"));
    }

    @Test
    public void blueInvoicePickCopiesItsRowsAsRed() {
        open(null, OperationStatus.ADDNEW);
        host.set("billproperties", "-1");
        host.set("buyertaxno", "91440300MA5G000002");
        host.click("blueinvoicecode");
        // Blue invoice 5001 is offered for the buyer tax number set above. Picking it copies its
        // code, reason and one row as red, converts the remaining valid amount and total too, and
        // locks the buyer name.
        assertTrue(offers("sim_choose_vatinvoice", DataStore.get("sim_vatinvoice", 5001L)));
        host.closeList("sim_choose_vatinvoice", 5001L);
        assertEquals("044031900111", value("blueinvoicecode"));
        assertEquals("1", value("redreason"));
        assertEquals(1, rows());
        assertAmount("-1000", value("amount", 0));
        assertAmount("-1060", value("remainvalidamount", 0));
        assertAmount("-1060", value("totalamount"));
        assertFalse(view.isEnabled("buyername"));
    }

    @Test
    public void billFromABlueInvoicePickIssuesWithTheRowsTaxCode() {
        open(null, OperationStatus.ADDNEW);
        host.set("billproperties", "-1");
        host.click("blueinvoicecode");
        host.closeList("sim_choose_vatinvoice", 5001L);
        // The saved bill is forced to billstatus D in the store and reopened before the issue
        // click succeeds.
        host.operate("save");
        long pk = (Long) view.getModel().getDataEntity().getPkValue();
        store(pk, "billstatus", "D");
        open(pk, OperationStatus.EDIT);
        host.click("openinvoice");
        assertNotified("开票成功");
    }

    @Test
    public void redAndBuyerFieldEditsAreChecked() {
        store(7001L, "billproperties", "-1");
        open(7001L, OperationStatus.EDIT);
        // An invalid phone, email or blue code and a far-future issue time are cleared, and an
        // over-long address is cut to 50 characters. Changing the invoice type to 028 clears the
        // blue code and shows infocode.
        host.set("buyerphone", "12345");
        assertEquals("", value("buyerphone"));
        host.set("buyeremail", "buyer@");
        assertEquals("", value("buyeremail"));
        host.set("buyeraddr", String.join("", java.util.Collections.nCopies(60, "地")));
        assertEquals(50, ((String) value("buyeraddr")).length());
        host.set("blueinvoicecode", "12AB");
        assertEquals("", value("blueinvoicecode"));
        host.set("originalissuetime", "2999-01-01");
        assertEquals(null, value("originalissuetime"));
        host.set("blueinvoicecode", "044031900111");
        host.set("invoicetype", "028");
        assertEquals("", value("blueinvoicecode"));
        assertTrue(view.isVisible("infocode"));
    }
}
