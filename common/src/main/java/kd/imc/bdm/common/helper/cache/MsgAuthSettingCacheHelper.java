/*
 * Reads an organization's recipient phone-check setting from bdm_msgauth_setting with a fresh
 * query on each call. Falls back to CheckPhoneEnum.DEFAULT when the organization has no row.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;

/**
 * 组织的收票人手机号校验设置 bdm_msgauth_setting
 */
public class MsgAuthSettingCacheHelper {

    /**
     * 组织未配置时为 CheckPhoneEnum.DEFAULT
     */
    public static String getCacheCheckPhoneByOrgId(Long orgId) {
        DynamicObject setting = QueryServiceHelper.queryOne("bdm_msgauth_setting", "checkphone",
                new QFilter("orgid", "=", orgId).toArray());
        return setting == null ? CheckPhoneEnum.DEFAULT.getCode() : setting.getString("checkphone");
    }

    public static boolean isCheckPhone(Long orgId) {
        // True when the setting equals the default code, which includes organizations that have no
        // setting at all.
        return CheckPhoneEnum.DEFAULT.getCode().equals(getCacheCheckPhoneByOrgId(orgId));
    }
}
