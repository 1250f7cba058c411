/*
 * Issue direction codes compared through getTypeCode: "0" for blue and "1" for red.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票类型：蓝票、红票
 */
public enum IssueType {
    BLUE_INVOICE("0"),
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
