/*
 * Resolves drawer, payee and reviewer for an organization and device. Both public methods end in
 * the same lookup, which scans the organization's strategy rows once and then fills each of the
 * three people separately.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 开票人策略：按组织和设备取开票人、收款人、复核人（bdm_drawer_strategy）
 */
public class DrawerStrategyHelper {

    /**
     * 传入的开票人、收款人、复核人优先；未传的取策略：指定该设备的优先，其次组织下不指定设备的
     */
    public static DrawerInfo getDrawerInfoNonOriginalBill(String drawer, String payee, String reviewer, long orgId, Object jqbh) {
        DynamicObject strategy = null;
        for (DynamicObject row : BusinessDataServiceHelper.load("bdm_drawer_strategy", "jqbh,drawer,payee,reviewer",
                new QFilter("org", "=", orgId).toArray())) {
            // A row whose jqbh equals the given device number wins at once and ends the scan.
            if (jqbh != null && StringUtils.isNotEmpty(jqbh) && jqbh.toString().equals(row.getString("jqbh"))) {
                strategy = row;
                break;
            }
            // Otherwise the first row with an empty jqbh is kept as fallback; rows for other
            // device numbers are ignored.
            if (strategy == null && StringUtils.isEmpty(row.getString("jqbh"))) {
                strategy = row;
            }
        }
        DrawerInfo info = new DrawerInfo();
        info.setDrawer(choose(drawer, strategy, "drawer"));
        info.setPayee(choose(payee, strategy, "payee"));
        info.setReviewer(choose(reviewer, strategy, "reviewer"));
        return info;
    }

    /**
     * 原始单据的开票人策略；reset 时不保留单据上已有的开票人、收款人、复核人
     */
    public static DrawerInfo getOriginalBillDrawerStrategy(Object jqbh, DynamicObject bill, boolean reset) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        if (reset) {
            return getDrawerInfoNonOriginalBill(null, null, null, orgId, jqbh);
        }
        // Without reset, a person already on the bill is kept and only empty ones are taken from
        // the strategy.
        return getDrawerInfoNonOriginalBill(bill.getString("drawer"), bill.getString("payee"), bill.getString("reviewer"),
                orgId, jqbh);
    }

    private static String choose(String given, DynamicObject strategy, String field) {
        // The given value is returned when non-empty or when no strategy row matched, so with no
        // strategy an empty value stays as passed, possibly null.
        return StringUtils.isNotEmpty(given) || strategy == null ? given : strategy.getString(field);
    }
}
