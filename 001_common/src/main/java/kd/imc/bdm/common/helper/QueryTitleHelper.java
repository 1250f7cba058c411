package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 购方抬头查询（bdm_inv_issue_title）
 */
public class QueryTitleHelper {

    /**
     * 按名称模糊查询购方抬头，结果发给自定义控件
     */
    public static void queryBuyerTitle(String name, String controlKey, AbstractFormPlugin plugin) {
        if (StringUtils.isBlank(name)) {
            return;
        }
        JSONArray titles = new JSONArray();
        for (DynamicObject title : QueryServiceHelper.query("bdm_inv_issue_title", "name,taxno,address,bank",
                new QFilter("name", "like", "%" + name + "%").toArray())) {
            JSONObject row = new JSONObject();
            for (String field : new String[] {"name", "taxno", "address", "bank"}) {
                row.put(field, title.getString(field));
            }
            titles.add(row);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("eventkey", "querytitle");
        data.put("data", titles);
        ViewUtil.bindDataToHtml(plugin, data, controlKey);
    }
}
