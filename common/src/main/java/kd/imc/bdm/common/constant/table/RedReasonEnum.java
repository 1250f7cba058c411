/*
 * Red-flush reasons coded "1" to "4", kept as text.
 */
package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 红冲原因
 */
public enum RedReasonEnum {
    // 开票有误
    INVOICE_ERR("1"),
    // 销货退回
    SALES_RETURN("2"),
    // 服务中止
    SERVICE_STOP("3"),
    // 销售折让
    SALES_ALLOWANCE("4");

    private final String typeCode;

    RedReasonEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Returns a new mutable list of all codes in declaration order, ["1","2","3","4"], sized to
     * the number of constants.
     */
    public static List<String> getAllTypeCode() {
        List<String> codes = new ArrayList<>(values().length);
        for (RedReasonEnum reason : values()) {
            codes.add(reason.typeCode);
        }
        return codes;
    }
}
