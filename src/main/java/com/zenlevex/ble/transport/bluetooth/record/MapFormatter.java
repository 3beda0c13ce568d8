/*
 * Formats the byte-array maps held by a scan record into readable strings for logging, writing
 * each value with Arrays.toString.
 */
package com.zenlevex.ble.transport.bluetooth.record;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

@TargetApi(VERSION_CODES.KITKAT)
public class MapFormatter {

    /**
     * Null gives the text null. Entries are appended with no separator, so keys 1 and 2 give
     * {1=[5]2=[6, 7]}.
     */
    static String formatSparseArray(SparseArray<byte[]> sparseArray) {
        if (sparseArray == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder();
        // 开始拼接{
        sb.append('{');
        final int size = sparseArray.size();
        if (size == 0) {
            sb.append('}');
            return sb.toString();
        }
        for (int i = 0; i < size; ++i) {
            sb.append(sparseArray.keyAt(i)).append("=").append(Arrays.toString(sparseArray.valueAt(i)));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Entries are joined with a comma and space, e.g. {a=[1, 2], b=[3]}; order follows the map's
     * key iterator, and an empty map returns {} at once.
     */
    static <T> String formatMap(Map<T, byte[]> map) {
        if (map == null) {
            return "null";
        }
        if (map.isEmpty()) {
            return "{}";
        }
        final StringBuilder sb = new StringBuilder();
        // 开始拼接{
        sb.append('{');
        final Iterator<T> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            T key = iterator.next();
            sb.append(key).append("=").append(Arrays.toString(map.get(key)));
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

}
