/*
 * Checks a permission item for the current user, by default in the current organization.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 功能权限校验
 */
public class PermissionHelper {

    /**
     * 按当前组织校验
     */
    public static void checkPermission(String appId, String entityNumber, ImcPermItemEnum permItem) {
        checkPermission(appId, entityNumber, RequestContext.get().getOrgId(), permItem);
    }

    /**
     * 当前用户在该组织下没有权限时抛出异常
     */
    public static void checkPermission(String appId, String entityNumber, long orgId, ImcPermItemEnum permItem) {
        // The user ID from the request context is parsed as a long; a non-numeric ID throws
        // NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The enum constant name is the permission key, while its Chinese name fills the error
        // message.
        if (!PermissionServiceHelper.hasPermission(userId, orgId, appId, entityNumber, permItem.name())) {
            throw new KDBizException(String.format("无“%s”权限，请联系管理员授权", permItem.getName()));
        }
    }
}
