/*
 * Reads a single string value from imc_config for a code and key pair, one query per call, giving
 * null when no row matches.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置 imc_config：按配置编码和键（如销方税号）取值
 */
public class ImcConfigUtil {

    /**
     * 未配置时为null
     */
    public static String getValue(String code, String key) {
        DynamicObject config = QueryServiceHelper.queryOne("imc_config", "value",
                new QFilter("code", "=", code).and("key", "=", key).toArray());
        return config == null ? null : config.getString("value");
    }
}
