/*
 * Wraps one setting value, "1", which callers compare through getCode.
 */
package kd.imc.bdm.common.constant;

/**
 * 组织的收票人手机号校验设置：DEFAULT 要求手机号或邮箱必填并校验手机号格式，其他值不校验
 */
public enum CheckPhoneEnum {
    DEFAULT("1");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
