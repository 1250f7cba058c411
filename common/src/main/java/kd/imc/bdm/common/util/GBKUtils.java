/*
 * Measures, validates and truncates text by its GBK byte count.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/**
 * 发票字段按GBK字节计长：一个汉字2个字节
 */
public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    public static Integer getGBKLength(String text) {
        // Null counts as 0; "ab中" gives 4.
        return text == null ? 0 : text.getBytes(GBK).length;
    }

    /**
     * 空值视为合法；否则每个字符都须能用GBK编码
     */
    public static boolean checkValidGbk(String text) {
        return text == null || GBK.newEncoder().canEncode(text);
    }

    /**
     * 截取不超过maxLength个GBK字节的前缀，不拆开字符
     */
    public static String cutGBKString(String text, int maxLength) {
        StringBuilder cut = new StringBuilder();
        int length = 0;
        // Walks by code point so surrogate pairs are never split, and stops at the first character
        // that would overflow. E.g. "中a文" with maxLength 3 gives "中a", and with 2 gives "中".
        for (int i = 0; i < text.length(); ) {
            String ch = new String(Character.toChars(text.codePointAt(i)));
            length += ch.getBytes(GBK).length;
            if (length > maxLength) {
                break;
            }
            cut.append(ch);
            i += ch.length();
        }
        return cut.toString();
    }
}
