/*
 * Tests for bills created by push-down: the completeness flag, the financial receivable source,
 * edit mode, the bill source field and two global switches read from configuration with an empty
 * key.
 */
package kd.imc.bdm.common.helper;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 下推生成的单据
 */
public class BotpHelper {

    // 财务应收单下推，来源系统为单据标识或其名称
    private static final Set<String> AR_FI_SOURCES = ImmutableSet.of("AR_FINARBILL", "财务应收单");

    /**
     * 明细未补全（billcomplete 为 0）的单据提交时只校验表头
     */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        // Compares as text, so a null billcomplete or any value other than "0" counts as complete.
        return "0".equals(bill.getString("billcomplete"));
    }

    public static boolean isNotComplete(Object billComplete) {
        // Same test on a raw value; an Integer 0 does not match the string "0".
        return "0".equals(billComplete);
    }

    public static boolean isFromArFi(String systemSource) {
        // Exact, case-sensitive match against the two values; null gives false because
        // ImmutableSet.contains(null) returns false.
        return AR_FI_SOURCES.contains(systemSource);
    }

    /**
     * 下推单据的来源系统（财务应收单）
     */
    public static boolean isBotpSystemSource(String systemSource) {
        return isFromArFi(systemSource);
    }

    /**
     * 修改财务应收单下推的单据
     */
    public static boolean isArFiEdit(Object systemSource, OperationStatus status) {
        // String.valueOf turns null into "null", which never matches, so a missing source gives
        // false.
        return isFromArFi(String.valueOf(systemSource)) && OperationStatus.EDIT == status;
    }

    /**
     * 单据来源为单据下推（billsource 3）
     */
    public static boolean isBotpCreateBill(AbstractFormPlugin plugin) {
        return "3".equals(plugin.getModel().getValue("billsource"));
    }

    /**
     * 全局参数（键为空）：下推单据须匹配开票项
     */
    public static boolean isForceGoodsMatch() {
        // Only the text "1" enables the switch; any other value, including empty, leaves it off.
        return "1".equals(ImcConfigUtil.getValue("sim_botp_force_goods_match", ""));
    }

    /**
     * 全局参数（键为空）：下推单据修改数量金额时重算
     */
    public static boolean needReCalAmount() {
        return "1".equals(ImcConfigUtil.getValue("sim_botp_recal_amount", ""));
    }
}
