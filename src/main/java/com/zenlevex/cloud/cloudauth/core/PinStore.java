/*
 * Persists the PIN and its lockout counters (pin, errortime, limittime, errorcount) as one JSON
 * record in an app-private file. loadPinData and getPin read it back, and clearPin removes it.
 * Each save overwrites the whole record, so callers must pass every counter, not just the one that
 * changed.
 */
package com.zenlevex.cloud.cloudauth.core;

import android.content.Context;
import android.util.Log;

import com.zenlevex.cloud.cloudauth.data.SafeJson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PinStore {

    /**
     * 获取保存的PIN
     *
     * @return 保存的PIN, 如果没有找到保存的PIN, 则返回null
     */
    public static String getPin(Context context) {
        SafeJson pinData = loadPinData(context);
        // Null covers a missing file, an empty file, an I/O error while reading and a record
        // without a pin.
        return pinData != null ? pinData.getStringOrDefault("pin", null) : null;
    }

    /**
     * 保存PIN
     */
    public static boolean savePin(Context context, String pin, long errorTime, int limitTime, int errorCount) {
        SafeJson pinData = new SafeJson();
        pinData.putValue("pin", pin).putValue("errortime", errorTime).putValue("limittime", limitTime).putValue("errorcount", errorCount);
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces earlier content rather than appending. The same file name is
            // used by loadPinData and clearPin.
            fos = context.openFileOutput("14aa4a7cd863e68c", Context.MODE_PRIVATE);
            fos.write(pinData.toString().getBytes());
            fos.flush();
            // The finally block still closes the stream before true reaches the caller.
            return true;
        } catch (IOException ex) {
            Log.e("pinservice", "Exception throwed when saving pin !" + ex.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
        return false;
    }

    public static SafeJson loadPinData(Context context) {
        SafeJson pinData = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("14aa4a7cd863e68c");
            // The buffer is sized by available(), which is 0 for an empty file. read then returns
            // 0, and null is returned instead of parsing an empty string.
            byte[] buf = new byte[fis.available()];
            int len = fis.read(buf);
            byte[] data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            pinData = len > 0 ? SafeJson.parse(new String(data)) : null;
        } catch (FileNotFoundException ignore) {
        } catch (IOException e) {
            Log.e("pinservice", "Exception throwed when get pin:" + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return pinData;
    }

    public static void clearPin(Context context) {
        // Deleting the file resets the PIN together with all its lockout counters.
        context.deleteFile("14aa4a7cd863e68c");
    }

}
