/*
 * Looks up enabled invoice titles whose name contains the typed text, optionally limited to the
 * form's organization. It then posts up to ten name and tax-number pairs to a custom control
 * through ViewUtil.bindDataToHtml, under the event key "querytitle".
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 购方抬头联想：按输入的名称查询开票抬头 bdm_inv_issue_title
 */
public class QueryTitleHelper {
    /**
     * Cap on the rows sent to the control; the query itself is not limited, and reading simply
     * stops at this count.
     */
    private static final int MAX_SIZE = 10;

    /**
     * 把单据组织下名称包含输入内容的启用抬头（名称、税号，最多10条）发给自定义控件
     */
    public static void queryBuyerTitle(String name, String customControlKey, AbstractFormPlugin plugin) {
        // Blank input posts nothing at all to the control.
        if (StringUtils.isBlank(name)) {
            return;
        }
        // The trimmed text is wrapped in % on both sides, so "abc" matches any name containing it;
        // status 1 keeps only enabled titles.
        QFilter filter = new QFilter("epname", "like", "%" + name.trim() + "%").and("status", "=", "1");
        Object org = plugin.getModel().getValue("orgid");
        // The org condition is added only when orgid holds a data object; otherwise titles of
        // every organization are searched.
        if (org instanceof DynamicObject) {
            filter.and("org", "=", ((DynamicObject)org).getPkValue());
        }
        List<Map<String, Object>> titles = new ArrayList<>(MAX_SIZE);
        for (DynamicObject title : QueryServiceHelper.query("bdm_inv_issue_title", "epname,taxno", filter.toArray())) {
            // The check runs before each add, so the list never grows past MAX_SIZE.
            if (titles.size() == MAX_SIZE) {
                break;
            }
            Map<String, Object> row = new HashMap<>(2);
            row.put("name", title.getString("epname"));
            row.put("tax", title.getString("taxno"));
            titles.add(row);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("eventkey", "querytitle");
        data.put("data", titles);
        ViewUtil.bindDataToHtml(plugin, data, customControlKey);
    }
}
