package cn.lansatec.util;

import android.graphics.Bitmap;

/** NV21 图像处理 */
public class ImageUtil {
    /**
     * Rotates a w x h NV21 frame 90 degrees right and mirrors it, which is a transpose: dst is h
     * wide and w high, and dst(x, y) = src(y, x). The chroma VU pairs are moved the same way.
     */
    public static void rotateYUV420SP_90R_Mirror(byte[] dst, byte[] src, int w, int h) {
        // dst must hold w * h * 3 / 2 bytes. Each column of src becomes a row of dst.
        int off = 0;
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                dst[off++] = src[j * w + i];
            }
        }
        // Chroma is h/2 rows of w bytes of VU pairs. Stepping i by 2 moves whole pairs, so w must
        // be even.
        for (int i = 0; i < w; i += 2) {
            for (int j = 0; j < h / 2; j++) {
                dst[off++] = src[w * h + j * w + i];
                dst[off++] = src[w * h + j * w + i + 1];
            }
        }
    }

    /** Rotates a w x h NV21 frame clockwise by degree (0, 90, 180 or 270) into dst. */
    public static void nv21Rotate(byte[] src, int w, int h, byte[] dst, int degree) {
        // For 90 and 270 the sides swap, e.g. 640x480 becomes 480x640.
        int dw = (degree % 180 == 0) ? w : h;
        int dh = (degree % 180 == 0) ? h : w;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[rotatedIndex(x, y, w, h, dw, degree)] = src[y * w + x];
            }
        }
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                // Chroma is rotated as a w/2 x h/2 grid of 2-byte pairs, so V stays before U. The
                // grid index is doubled to get a byte offset.
                int d = dw * dh + rotatedIndex(x, y, w / 2, h / 2, dw / 2, degree) * 2;
                dst[d] = src[w * h + y * w + x * 2];
                dst[d + 1] = src[w * h + y * w + x * 2 + 1];
            }
        }
    }

    private static int rotatedIndex(int x, int y, int w, int h, int dw, int degree) {
        switch (degree) {
            case 90:
                // Example with w=4, h=2, dw=2: pixel (0,0) lands at index 1, the top-right corner,
                // i.e. clockwise.
                return x * dw + (h - 1 - y);
            case 180:
                return (h - 1 - y) * dw + (w - 1 - x);
            case 270:
                return (w - 1 - x) * dw + y;
            default:
                return y * dw + x;
        }
    }

    /** Converts a w x h NV21 frame to an ARGB bitmap. */
    public static Bitmap yuv420p2bmp(byte[] data, int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = data[y * w + x] & 0xff;
                // One VU pair serves each 2x2 block. The row is y/2, and x is rounded down to even
                // so that V is read first.
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                // Full-range YCbCr to RGB, with chroma centred on 128.
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344f * u - 0.714f * v);
                int b = clamp(lum + 1.772f * u);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
