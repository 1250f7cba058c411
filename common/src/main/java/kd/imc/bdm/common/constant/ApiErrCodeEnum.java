/*
 * Error codes returned by the open API, each pairing a four-digit code string with a Chinese
 * message read through getCode and getMsg. The 11xx codes concern pushed bill data, 1201 concerns
 * recipient contact on invoice issuing, and 9999 is the general system error.
 */
package kd.imc.bdm.common.constant;

/**
 * 开放接口错误码
 */
public enum ApiErrCodeEnum {
    ERROR("9999", "系统异常"),
    BILL_PUSH_NO_DATA("1101", "单据数据为空"),
    BILL_PUSH_BILL_ERROR("1102", "单据信息不正确"),
    BILL_PUSH_TAXPAYERID_ERROR("1103", "销方纳税人识别号不正确"),
    BILL_PUSH_BUYER_ERROR("1104", "购方信息不正确"),
    BILL_PUSH_SELLER_ERROR("1105", "销方信息不正确"),
    BILL_PUSH_ITEM_ERROR("1106", "单据明细不正确"),
    BILL_PUSH_ITEM_DETAILID_ERROR("1107", "单据明细编号或备注不正确"),
    BILL_PUSH_BUYERRPHONE_ERROR("1108", "收票人手机号不正确"),
    BILL_PUSH_BUYERREMAIL_ERROR("1109", "收票人邮箱不正确"),
    INVOICE_OPEN_EMAIL_OR_PHONE_NEW("1201", "收票人手机号和邮箱不能同时为空");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
