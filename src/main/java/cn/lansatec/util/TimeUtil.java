package cn.lansatec.util;

/** 计时工具：timeSpanEnd 返回自 timeSpanStart 以来的毫秒数 */
public class TimeUtil {
    /**
     * There is one shared start, so overlapping timings overwrite each other.
     */
    private static long start;

    public static void timeSpanStart() {
        start = System.currentTimeMillis();
    }

    public static long timeSpanEnd() {
        return System.currentTimeMillis() - start;
    }
}
