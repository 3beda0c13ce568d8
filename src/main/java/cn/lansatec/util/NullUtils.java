package cn.lansatec.util;

/** 空值判断 */
public class NullUtils {
    public static boolean isEmpty(String str) {
        // Whitespace counts as content, unlike ErrorLog.isValid, which trims.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
