/*
 * Approval states of an original bill, stored as one-letter codes A to D with a display name.
 */
package kd.imc.bdm.common.constant;

/**
 * 原始单据审批状态
 */
public enum BillStatusEnum {
    TEMP_SAVE("A", "暂存"),
    IN_AUDIT("B", "审核中"),
    AUDIT_SUCCESS("C", "审核通过"),
    NO_APPROVAL_REQUIRED("D", "无需审核");

    private final String code;
    private final String name;

    BillStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 暂存和无需审核的单据可以修改
     */
    public static boolean isEditStatus(Object billStatus) {
        // Compares by code string, so it takes the raw field value; null or a non-String object
        // such as the enum constant itself gives false.
        return TEMP_SAVE.code.equals(billStatus) || NO_APPROVAL_REQUIRED.code.equals(billStatus);
    }
}
