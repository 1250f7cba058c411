// Stand-in for the form platform's permission service: one user, who holds every permission in
// every org of the store (bos_org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : DataStore.find("bos_org", null)) {
            orgs.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgs);
    }

    /** Whether the user holds the permission item on the app's entity in the org. */
    public static boolean hasPermission(long userId, long orgId, String appId, String entityNumber, String permItem) {
        HasPermOrgResult permOrgs = getUserHasPermOrgs(userId);
        return permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(orgId);
    }
}
