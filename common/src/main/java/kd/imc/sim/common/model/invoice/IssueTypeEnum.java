/*
 * Enum of invoice issue directions; getValue gives the numeric code, 0 for blue and 1 for red.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 开票类型：0 蓝票，1 红票
 */
public enum IssueTypeEnum {
    blue(0),
    red(1);

    private final int value;

    IssueTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
