package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推（BOTP）生成的单据
 */
public class BotpHelper {

    /**
     * 明细未补全（billcomplete 为 0）的单据提交时只校验表头
     */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        return "0".equals(bill.getString("billcomplete"));
    }
}
