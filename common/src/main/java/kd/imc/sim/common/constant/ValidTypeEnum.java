/*
 * Pairs each validation type with a fixed integer code, 1 for bill and 2 for invoice, read through
 * getValidType.
 */
package kd.imc.sim.common.constant;

/**
 * 校验类型：BILL 单据推送入库，INVOICE 单据开票
 */
public enum ValidTypeEnum {
    BILL(1),
    INVOICE(2);

    private final int validType;

    ValidTypeEnum(int validType) {
        this.validType = validType;
    }

    public int getValidType() {
        return validType;
    }
}
