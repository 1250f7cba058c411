package kd.imc.bdm.common.constant;

/**
 * 币别
 */
public class CurrencyConstant {
    // 本位币人民币的币别编码
    public static final String CHW = "CNY";
}
