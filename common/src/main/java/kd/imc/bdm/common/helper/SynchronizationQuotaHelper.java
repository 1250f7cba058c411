/*
 * Offers and performs a quota sync for an invoicing device. checkAndOpenSyncQuota opens a confirm
 * box tagged sync_quota when the device has never been synced. closedCallBack, called from the
 * form's message-box-closed handler, recomputes this month's used quota from issued invoices and
 * saves it on the device with a sync timestamp.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票额度同步：设备的已用额度为本月在该设备开具的发票价税合计
 */
public class SynchronizationQuotaHelper {
    /**
     * Callback id shared by the confirm box and the closed-event check; both must use the same
     * value.
     */
    private static final String SYNC_QUOTA = "sync_quota";

    /**
     * 设备从未同步过额度时提示同步
     */
    public static void checkAndOpenSyncQuota(AbstractFormPlugin plugin, String taxNo, String jqbh) {
        DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, taxNo);
        if (equipment != null && equipment.getDate("quotasynctime") == null) {
            ViewUtil.openConfirm(SYNC_QUOTA, String.format("设备[%s]未同步开票额度，是否立即同步？", jqbh), plugin, "取消", "同步");
        }
    }

    public static void closedCallBack(MessageBoxClosedEvent event, AbstractFormPlugin plugin, String taxNo,
        String jqbh) {
        // Events from other message boxes, or any answer other than Yes, are ignored.
        if (!SYNC_QUOTA.equals(event.getCallBackId()) || event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // Start of the current month in the JVM's default time zone; e.g. any moment in March
        // becomes March 1 00:00:00.000.
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        monthStart.set(Calendar.MINUTE, 0);
        monthStart.set(Calendar.SECOND, 0);
        monthStart.set(Calendar.MILLISECOND, 0);
        // Sums totalamount of the invoices on this device and seller tax number issued since month
        // start. With none found the result is zero; e.g. invoices of 100.00 and 250.50 give
        // 350.50.
        BigDecimal usedQuota = QueryServiceHelper.query("sim_vatinvoice", "totalamount",
            new QFilter("jqbh", "=", jqbh).and("salertaxno", "=", taxNo).and("issuetime", ">=", monthStart.getTime())
                .toArray()).stream().map(invoice -> invoice.getBigDecimal("totalamount"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Reloaded here because the object fetched when opening the box is not kept.
        DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, taxNo);
        equipment.set("usedquota", usedQuota);
        equipment.set("quotasynctime", new Date());
        SaveServiceHelper.update(new DynamicObject[] {equipment});
        plugin.getView().showSuccessNotification(String.format("额度同步成功，本月已用额度%s", usedQuota.toPlainString()));
    }
}
