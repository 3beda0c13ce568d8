package cn.lansatec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** 图片工具 */
public class ImgUtil {
    public static byte[] bitmapToByte(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100. PNG ignores the quality value.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    public static Bitmap jpgByteArrayToBitmap(byte[] jpg) {
        // BitmapFactory returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        // Scales to exactly width x height with filtering, so the aspect ratio is not kept.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** 保存为JPG文件，失败返回false */
    public static boolean saveJPGE_After(Bitmap bitmap, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A failed compress returns false without throwing. The stream is closed either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            LogUtils.LOGW("ImgUtil", "saveJPGE_After " + path + ": " + e.getMessage());
            return false;
        }
    }
}
