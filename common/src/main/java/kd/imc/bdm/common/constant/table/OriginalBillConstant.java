/*
 * Source type code of original bills and a test for bills produced by other processing.
 */
package kd.imc.bdm.common.constant.table;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 原始单据 sim_original_bill
 */
public class OriginalBillConstant {
    // 单据来源类型：原始单据；其他类型为拆分、合并等处理后生成的单据
    public static final String SOURCE_TYPE_ORIGINAL = "A";

    /**
     * Blank or null counts as not special; e.g. "A" gives false and "B" gives true.
     */
    public static boolean isSpecialSourcType(Object billSourceType) {
        return StringUtils.isNotBlank(billSourceType) && !SOURCE_TYPE_ORIGINAL.equals(billSourceType);
    }
}
