// Stand-in for the form platform: string checks that take any object (its text is checked).
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equalsIgnoreCase(String one, String other) {
        return one == null ? other == null : one.equalsIgnoreCase(other);
    }
}
