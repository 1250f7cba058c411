/*
 * Checks strings against fixed patterns for email, mobile number, taxpayer number, ID card,
 * invoice code and number, positive decimal and integer. Each public check goes through matches,
 * so a null input returns false instead of throwing, and an empty string fails every pattern
 * because each needs at least one character.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * 格式校验，空值均不合法
 */
public class RegexUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    // 手机号：1开头11位数字
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    // 纳税人识别号：数字或大写字母，15、17、18、20位
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20})$");
    // 身份证号：15位数字，或17位数字加一位数字或X
    private static final Pattern ID_CARD = Pattern.compile("^(\\d{15}|\\d{17}[0-9X])$");
    // 发票代码10或12位，发票号码8位（数电票20位）
    private static final Pattern INVOICE_CODE = Pattern.compile("^(\\d{10}|\\d{12})$");
    private static final Pattern INVOICE_NO = Pattern.compile("^(\\d{8}|\\d{20})$");
    /**
     * The lookahead needs a nonzero digit somewhere, so 0 and 0.00 fail while 0.5 and 10 pass;
     * signs, .5 and 5. are rejected.
     */
    private static final Pattern FLOAT_LARGE_ZERO = Pattern.compile("^(?=.*[1-9])\\d+(\\.\\d+)?$");
    /**
     * A leading minus and leading zeros are allowed, e.g. -007, with no length limit, so a match
     * may not fit in an int or long.
     */
    private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");

    private static boolean matches(Pattern pattern, String text) {
        // The whole string must match, not just a substring.
        return text != null && pattern.matcher(text).matches();
    }

    public static boolean isEmail(String text) {
        return matches(EMAIL, text);
    }

    public static boolean isMobile(String text) {
        return matches(MOBILE, text);
    }

    public static boolean isNsrsbh(String text) {
        return matches(NSRSBH, text);
    }

    public static boolean isIDCard(String text) {
        return matches(ID_CARD, text);
    }

    public static boolean isInvoiceCode(String text) {
        return matches(INVOICE_CODE, text);
    }

    public static boolean isInvoiceNo(String text) {
        return matches(INVOICE_NO, text);
    }

    /**
     * 大于0的整数或小数
     */
    public static boolean isFloatLargeZero(String text) {
        return matches(FLOAT_LARGE_ZERO, text);
    }

    public static boolean isInteger(String text) {
        return matches(INTEGER, text);
    }
}
