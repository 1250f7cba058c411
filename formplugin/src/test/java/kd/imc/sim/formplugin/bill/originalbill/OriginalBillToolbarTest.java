/*
 * Exercises the toolbar of sim_original_bill on bill 7001: save and refresh, close with its cache
 * cleanup, the lookup and sim_split_process workbench launches, and the refusals given by a
 * closed, used-up or special-source bill. Each launch is checked through the parameters of the
 * form it opens, and the workbench's close value is fed back with host.close.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import kd.bos.bill.OperationStatus;
import kd.imc.bdm.common.util.CacheHelper;

import org.junit.Test;

/**
 * 工具栏：保存、刷新、关闭、下查、开票预览、单据处理、手工处理，关闭的单据，切换设备
 */
public class OriginalBillToolbarTest extends OriginalBillTestBase {

    @Test
    public void saveStoresTheBillAndKeepsItEditable() {
        // Both the save click and the save operation run. The remark reaches the stored record and
        // the form stays in edit mode, and once a pushed-down bill is saved its quantities lock
        // and itemdel is hidden.
        open(7001L, OperationStatus.EDIT);
        host.set("invoiceremark", "备注");
        host.click("save");
        host.operate("save");
        assertEquals("备注", stored(7001L).getString("invoiceremark"));
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertTrue(view.isVisible("nextquery"));
        store(7001L, "billsource", "3", "billcomplete", "1");
        open(7001L, OperationStatus.EDIT);
        host.operate("save");
        assertFalse(view.isEnabled("num", 0));
        assertFalse(view.isVisible("itemdel"));
    }

    @Test
    public void refreshDropsUnsavedEdits() {
        open(7001L, OperationStatus.EDIT);
        host.set("invoiceremark", "备注");
        host.click("refresh");
        assertEquals("", value("invoiceremark"));
        assertNotified("刷新成功");
    }

    @Test
    public void closeClearsTheCachedOriginalTotals() {
        store(7001L, "billsource", "3", "billcomplete", "1");
        open(7001L, OperationStatus.EDIT);
        // Cache keys are the bill number plus a suffix. 11187 is 11300 less the 113 discount, and
        // close removes both keys.
        assertEquals("11187", CacheHelper.get("XS202403001totalamount"));
        host.click("close");
        assertNull(CacheHelper.get("XS202403001needCheckTotalAmount"));
        assertNull(CacheHelper.get("XS202403001totalamount"));
    }

    @Test
    public void processingOpensTheSplitWorkbench() {
        // A new unsaved bill cannot be previewed, and a saved bill with no invoices gives a notice
        // on nextquery.
        open(null, OperationStatus.ADDNEW);
        host.click("bill_process_preview");
        assertNotified("请先保存单据再预览");
        open(7001L, OperationStatus.EDIT);
        host.click("nextquery");
        assertNotified("单据没有已开具的发票");
        host.click("bill_process_preview");
        // Each button opens sim_split_process with its own parameter: step "preview", pageSource
        // "pratiques" or the bill pks.
        assertEquals("preview", shown("sim_split_process").getCustomParams().get("step"));
        host.click("bill_pratiques_part");
        assertEquals("pratiques", shown("sim_split_process").getCustomParams().get("pageSource"));
        host.click("bill_process");
        assertTrue(Arrays.equals(new Object[] {7001L}, (Object[]) shown("sim_split_process").getCustomParams().get("pks")));
        // A close value of "1" reports a successful split.
        host.close("sim_split_process", "1");
        assertNotified("拆分成功");
    }

    @Test
    public void processingRefusesSpecialAndUsedUpBills() {
        // A zero surplus amount refuses partial processing without opening the workbench, and
        // billsourcetype "B" refuses processing altogether.
        store(7001L, "surplusamount", 0);
        open(7001L, OperationStatus.EDIT);
        host.click("bill_pratiques_part");
        assertNotified("没有剩余可开票金额");
        assertNull(shown("sim_split_process"));
        store(7001L, "billsourcetype", "B");
        open(7001L, OperationStatus.EDIT);
        host.click("bill_process");
        assertNotified("为特殊来源类型的单据，不支持单据处理");
    }

    @Test
    public void closedBillRefusesOtherItems() {
        store(7001L, "closestatus", "1");
        open(7001L, OperationStatus.EDIT);
        // A closed bill refuses adding rows but still allows a refresh.
        host.click("addrow");
        assertEquals(2, rows());
        assertNotified("单据已关闭不能执行该操作");
        host.click("refresh");
        assertNotified("刷新成功");
    }

    @Test
    public void deviceChangeResetsTheDrawer() {
        open(7001L, OperationStatus.EDIT);
        // Setting the device number jqbh fills in the drawer and payee from the sample data.
        host.set("jqbh", "661000000018");
        assertEquals("赵六", value("drawer"));
        assertEquals("钱七", value("payee"));
    }
}
