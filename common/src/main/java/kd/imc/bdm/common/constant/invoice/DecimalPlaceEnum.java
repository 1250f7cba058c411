/*
 * Decimal places for invoice line values; quantity keeps six digits after the point.
 */
package kd.imc.bdm.common.constant.invoice;

/**
 * 发票明细的小数位数
 */
public enum DecimalPlaceEnum {
    // 数量
    NUMBER(6);

    private final int code;

    DecimalPlaceEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
