/*
 * One interface code, INVOICE_OPEN, whose code string equals the constant name.
 */
package kd.imc.bdm.common.constant;

/**
 * 回调来源系统的接口编码
 */
public enum OpenApiCallbackInterfaceCodeEnum {
    INVOICE_OPEN("INVOICE_OPEN");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
