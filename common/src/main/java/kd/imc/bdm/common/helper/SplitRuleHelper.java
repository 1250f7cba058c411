/*
 * Fills a form field with the id of an enabled split rule from sim_bill_split_rule for the given
 * organization, optionally only when the field is still empty.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 拆分规则 sim_bill_split_rule
 */
public class SplitRuleHelper {

    /**
     * 把组织启用的拆分规则带到字段上；onlyEmpty 时字段已有规则则保留
     */
    public static void bindSplitRuleByOrg(AbstractFormPlugin plugin, String field, long orgId, boolean onlyEmpty) {
        IDataModel model = plugin.getModel();
        // With onlyEmpty false, any existing value is overwritten.
        if (onlyEmpty && model.getValue(field) != null) {
            return;
        }
        DynamicObject rule = QueryServiceHelper.queryOne("sim_bill_split_rule", "id",
            new QFilter("org", "=", orgId).and("enable", "=", "1").toArray());
        // When no enabled rule exists, the field is left as it was, not cleared.
        if (rule != null) {
            model.setValue(field, rule.getLong("id"));
        }
    }
}
