/*
 * Loads the issue setting of one organization.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的开票设置 bdm_issueinv_setting
 */
public class IssueInvSettingHelper {

    /**
     * 组织未配置时返回默认设置（不保存）
     */
    public static DynamicObject getIssueInvSetting(Long orgId) {
        // Only id, orgid and fieldtolong are loaded; when no row exists a new unsaved object is
        // returned, so callers never get null.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bdm_issueinv_setting", "id,orgid,fieldtolong",
                new QFilter("orgid", "=", orgId).toArray());
        return setting != null ? setting : BusinessDataServiceHelper.newDynamicObject("bdm_issueinv_setting");
    }
}
