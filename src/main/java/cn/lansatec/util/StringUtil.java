package cn.lansatec.util;

/** 字符串工具 */
public class StringUtil {
    /** Pads str on the right with pad up to size characters, e.g. ("101", 5, "0") gives "10100". */
    public static String rightPad(String str, int size, String pad) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < size) {
            // A multi-character pad can overshoot size: ("1", 2, "ab") gives "1ab".
            sb.append(pad);
        }
        return sb.toString();
    }
}
