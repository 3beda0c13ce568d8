package cn.lansatec;

import java.util.Arrays;

/** Builds NV21 camera frames of a bright face box on a dark background, for the face SDK tests. */
public class FaceFrames {
    public static final int W = 480;
    public static final int H = 640;
    public static final int FACE_W = 160;
    public static final int FACE_H = 200;

    /**
     * An upright W x H frame with the face's top-left corner at (x, y), or no face when x < 0.
     * Closed eyes drop the dark eye stripe; an open mouth adds a dark mouth block. With
     * landscape the frame is stored as the front camera delivers it (H x W, transposed).
     */
    public static byte[] frame(int x, int y, boolean eyesClosed, boolean mouthOpen, boolean landscape) {
        // NV21 holds W*H luma bytes followed by W*H/2 interleaved chroma bytes: 480*640*3/2 =
        // 460800.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) 30);
        // Chroma 128 is neutral, so the frame is grey levels only.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        if (x >= 0) {
            fill(nv21, x, y, FACE_W, FACE_H, 200, landscape);
            if (!eyesClosed) {
                // The eye stripe starts a quarter of the way down the face: 80 px wide and 30 px
                // high (200 * 3 / 20).
                fill(nv21, x + FACE_W / 4, y + FACE_H / 4, FACE_W / 2, FACE_H * 3 / 20, 60, landscape);
            }
            if (mouthOpen) {
                // The mouth block starts 136 px down the face and is 40 px high.
                fill(nv21, x + FACE_W / 4, y + FACE_H * 68 / 100, FACE_W / 2, FACE_H / 5, 0, landscape);
            }
        }
        return nv21;
    }

    private static void fill(byte[] nv21, int x0, int y0, int w, int h, int luma, boolean landscape) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                // Landscape indexing x * H + y stores the transposed image. Boxes are not clipped,
                // so callers keep them inside the frame.
                nv21[landscape ? x * H + y : y * W + x] = (byte) luma;
            }
        }
    }
}
