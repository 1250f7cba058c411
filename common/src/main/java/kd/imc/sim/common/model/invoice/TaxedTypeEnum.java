/*
 * Enum of taxation methods, each carrying the fixed numeric code that getValue returns: 0, 1 or 2.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式：0 普通征税，1 减按计征，2 差额征税
 */
public enum TaxedTypeEnum {
    normal(0),
    subtract(1),
    deduction(2);

    private final int value;

    TaxedTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
