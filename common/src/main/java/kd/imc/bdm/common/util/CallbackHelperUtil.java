/*
 * Tells whether a bill came from a finance system and, for bills that name a source system, logs
 * the error result meant for that system.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.BotpHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 向推送单据的来源系统回调处理结果
 */
public class CallbackHelperUtil {

    private static final Log LOGGER = LogFactory.getLog(CallbackHelperUtil.class);

    /**
     * 来源系统为财务系统（编码以_FI结尾）或财务应收单
     */
    public static boolean isSystemSourceFi(String systemSource) {
        // endsWithIgnoreCase is false for null, so a null source counts as finance only if
        // BotpHelper.isFromArFi says so.
        return BotpHelper.isFromArFi(systemSource) || StringUtils.endsWithIgnoreCase(systemSource, "_FI");
    }

    /**
     * 只回调有来源系统的单据；来源系统的回调通道不在本模块内，回调内容记入日志
     */
    public static void sendErrorCallbackMessage(String errorMsg, DynamicObject bill, String interfaceCode) {
        // Bills whose type lacks a systemsource property are treated as having no source and are
        // skipped.
        String systemSource = bill.containsProperty("systemsource") ? bill.getString("systemsource") : null;
        if (StringUtils.isBlank(systemSource)) {
            return;
        }
        LOGGER.info(String.format("回调来源系统[%s]接口[%s]单据编号[%s]:%s", systemSource, interfaceCode,
                bill.getString("billno"), errorMsg));
    }
}
