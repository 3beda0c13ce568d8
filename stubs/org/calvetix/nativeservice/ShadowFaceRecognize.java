// Stand-in for the native face engine behind org.calvetix.nativeservice.FaceRecognize (the device
// libraries LansaTecFaceSdkForC / LansaTecFaceSdkForNative): a Robolectric shadow, registered in
// robolectric.properties, that answers the native methods from the frames and images it is given.
// A face is the region of a frame that differs from the frame's border (the background); each
// pushed NV21 frame gives detection callbacks through FaceRecognize's CallBack* methods, head turns
// pass when the face box moves, blink and mouth when the eye or mouth band of the face changes, and
// every step times out after its timeout (seconds, as the callers pass it) on SystemClock.
package org.calvetix.nativeservice;

import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.calvetix.model.FaceInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceRecognize.class)
public class ShadowFaceRecognize {
    /** Luma difference from the background that marks a face pixel. */
    private static final int FACE_DIFF = 40;
    /** Change of the eye band (relative to the face) that counts as a blink. */
    private static final double BLINK_CHANGE = 0.25;
    /** Darkening of the mouth band (relative to the face) that counts as an open mouth. */
    private static final double MOUTH_CHANGE = 0.3;
    private static final int STEP_NONE = 0, STEP_HEAD = 1, STEP_MOUTH = 2, STEP_EYE = 3;

    private int step = STEP_NONE;
    private double headAngle;
    private long deadline;
    /** The face when the running step started; a head turn moves it on to the face that turned. */
    private Face reference;
    private BufferedImage bestImage;
    private Face bestFace;

    /** A face box and the brightness of its eye and mouth bands relative to the whole face. */
    static class Face {
        int x, y, w, h;
        double eye, mouth;

        double cx() {
            return x + w / 2.0;
        }

        double cy() {
            return y + h / 2.0;
        }
    }

    @Implementation
    protected synchronized int Init(String licensePath, int dllMode, String password, String filePath) {
        step = STEP_NONE;
        bestImage = null;
        bestFace = null;
        return 0;
    }

    @Implementation
    protected synchronized int Destroy() {
        return Init(null, 0, null, null);
    }

    /** Called as PushFrame(0, nv21, length, width, height, flag) with one NV21 video frame. */
    @Implementation
    protected synchronized int PushFrame(int mediaType, byte[] frame, int len, int width, int height, int flag) {
        if (len < width * height * 3 / 2) {
            return -4;
        }
        Face face = findFace(frame, width, height);
        float[] rect = new float[12];
        if (face != null) {
            rect[0] = face.x;
            rect[1] = face.y;
            rect[2] = face.w;
            rect[3] = face.h;
            rect[4] = (float) ((face.cx() - width / 2.0) / face.w * 45); // yaw, from the offset
            rect[5] = (float) ((face.cy() - height / 2.0) / face.h * 45); // pitch
            rect[7] = (float) face.mouth;
            rect[8] = (float) face.eye;
            rect[11] = (float) face.w * face.h / (width * height);
            if (bestFace == null || face.w * face.h > bestFace.w * bestFace.h) {
                bestImage = nv21ToImage(frame, width, height);
                bestFace = face;
            }
        }
        callBack("CallBackFaceDetectStatus", int.class, face != null ? 0 : 1);
        callBack("CallBackFaceDetect", float[].class, rect);
        if (step != STEP_NONE && SystemClock.uptimeMillis() > deadline) {
            finishStep(step == STEP_HEAD ? 709 : step == STEP_MOUTH ? 701 : 711);
        } else if (face != null && reference == null) {
            reference = face;
        } else if (face != null) {
            checkAction(face);
        }
        return 0;
    }

    private void checkAction(Face face) {
        if (step == STEP_HEAD) {
            double dx = face.cx() - reference.cx();
            double dy = face.cy() - reference.cy();
            double threshold = reference.w * Math.sin(Math.toRadians(headAngle));
            if (Math.max(Math.abs(dx), Math.abs(dy)) >= threshold) {
                reference = face;
                int code = Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 704 : 705) : (dy < 0 ? 702 : 703);
                callBack("CallbackHeadRotateDetectResult", int.class, code);
            }
        } else if (step == STEP_MOUTH && reference.mouth - face.mouth >= MOUTH_CHANGE) {
            finishStep(700);
        } else if (step == STEP_EYE && Math.abs(reference.eye - face.eye) >= BLINK_CHANGE) {
            finishStep(710);
        }
    }

    private void finishStep(int code) {
        int finished = step;
        step = STEP_NONE;
        callBack(finished == STEP_HEAD ? "CallbackHeadRotateDetectResult"
                : finished == STEP_MOUTH ? "CallbackMouthDetectResult" : "CallbackEyeDetectResult", int.class, code);
    }

    private int startStep(int newStep, int timeoutSeconds) {
        step = newStep;
        reference = null;
        deadline = SystemClock.uptimeMillis() + timeoutSeconds * 1000L;
        return 0;
    }

    @Implementation
    protected synchronized int StartHeadRotateDetect(int rotateDirection, double paramAngle, int timeout) {
        headAngle = paramAngle;
        return startStep(STEP_HEAD, timeout);
    }

    @Implementation
    protected synchronized int StartMouthOpenDetect(int timeout) {
        return startStep(STEP_MOUTH, timeout);
    }

    @Implementation
    protected synchronized int StartBlinkEyeDetect(int timeout) {
        return startStep(STEP_EYE, timeout);
    }

    @Implementation
    protected synchronized int StopHeadRotateDetect() {
        return stopStep(STEP_HEAD);
    }

    @Implementation
    protected synchronized int StopMouthOpenDetect() {
        return stopStep(STEP_MOUTH);
    }

    @Implementation
    protected synchronized int StopBlinkEyeDetect() {
        return stopStep(STEP_EYE);
    }

    private int stopStep(int which) {
        if (step == which) {
            step = STEP_NONE;
        }
        return 0;
    }

    /** The frame with the largest face so far: the whole frame, and its face crop as the ID photo. */
    @Implementation
    protected synchronized FaceInfo GetBestImg() {
        FaceInfo info = faceInfo(bestImage, bestFace);
        if (bestImage != null) {
            info.outBestImgBuf = jpeg(bestImage);
            info.outBestImgBufLen = info.outBestImgBuf.length;
            info.outBestFaceBuf = info.idPicBuf;
            info.outBestFaceBufLen = info.idPicLen;
        }
        return info;
    }

    /** The face crop of a JPEG image (the second argument is not used). */
    @Implementation
    protected FaceInfo getIDFaceImg(byte[] buf, int type) {
        BufferedImage image = decode(buf);
        return faceInfo(image, image == null ? null : findFace(luma(image), image.getWidth(), image.getHeight()));
    }

    /** Compares the faces of two JPEG images (the type arguments are not used). */
    @Implementation
    protected FaceInfo VerifyByImgsSyn(byte[] faceBuf, int faceType, byte[] idBuf, int idType) {
        FaceInfo info = new FaceInfo();
        BufferedImage a = decode(faceBuf);
        BufferedImage b = decode(idBuf);
        if (a == null || b == null) {
            info.result = 114; // EnumLocalImgDataError
            return info;
        }
        info.FaceVerifyScore = similarity(a, b);
        return info;
    }

    /** Compares face_buf with the image the user's registered photo URL points at. */
    @Implementation
    protected FaceInfo StartFaceVerifySyn(String user_id, byte[] face_buf) {
        try (InputStream in = new URL(user_id).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            return VerifyByImgsSyn(face_buf, face_buf.length, out.toByteArray(), out.size());
        } catch (IOException e) {
            FaceInfo info = new FaceInfo();
            info.result = 807; // EnumLocalNetErrorConSer
            return info;
        }
    }

    private static void callBack(String name, Class<?> type, Object value) {
        ReflectionHelpers.callStaticMethod(FaceRecognize.class, name, ClassParameter.from(type, value));
    }

    /** Result 103 (no face) with empty buffers, or the face box and its crop as the ID photo. */
    private static FaceInfo faceInfo(BufferedImage image, Face face) {
        FaceInfo info = new FaceInfo();
        info.result = face == null ? 103 : 0;
        info.idPicBuf = new byte[0];
        if (face != null) {
            info.imgWidth = image.getWidth();
            info.imgHeight = image.getHeight();
            info.facePosCol = face.x;
            info.facePosRow = face.y;
            info.faceWidth = face.w;
            info.faceHeight = face.h;
            info.idPicBuf = jpeg(image.getSubimage(face.x, face.y, face.w, face.h));
            info.idPicLen = info.idPicBuf.length;
        }
        return info;
    }

    /**
     * Finds the face as the box of rows and columns with enough pixels differing from the mean
     * luma of the image border; null when there is none or it is under a tenth of the image.
     */
    static Face findFace(byte[] luma, int w, int h) {
        long sum = 0;
        for (int x = 0; x < w; x++) {
            sum += (luma[x] & 0xff) + (luma[(h - 1) * w + x] & 0xff);
        }
        for (int y = 0; y < h; y++) {
            sum += (luma[y * w] & 0xff) + (luma[y * w + w - 1] & 0xff);
        }
        int background = (int) (sum / (2 * w + 2 * h));
        int[] cols = new int[w];
        int[] rows = new int[h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs((luma[y * w + x] & 0xff) - background) > FACE_DIFF) {
                    cols[x]++;
                    rows[y]++;
                }
            }
        }
        Face face = new Face();
        face.x = first(cols, h / 20);
        face.y = first(rows, w / 20);
        face.w = last(cols, h / 20) - face.x + 1;
        face.h = last(rows, w / 20) - face.y + 1;
        if (face.x < 0 || face.y < 0 || face.w < w / 10 || face.h < h / 10) {
            return null;
        }
        double mean = Math.max(1, mean(luma, w, face.x, face.y, face.w, face.h));
        face.eye = mean(luma, w, face.x + face.w / 5, face.y + face.h / 4, face.w * 3 / 5, face.h / 5) / mean;
        face.mouth = mean(luma, w, face.x + face.w / 5, face.y + face.h * 13 / 20, face.w * 3 / 5, face.h / 4) / mean;
        return face;
    }

    private static int first(int[] counts, int min) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > min) {
                return i;
            }
        }
        return -1;
    }

    private static int last(int[] counts, int min) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] > min) {
                return i;
            }
        }
        return -1;
    }

    private static double mean(byte[] luma, int stride, int x0, int y0, int w, int h) {
        long sum = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                sum += luma[y * stride + x] & 0xff;
            }
        }
        return (double) sum / Math.max(1, w * h);
    }

    /**
     * Pearson correlation of the two face crops (or whole images) scaled to 16x16 grey, scored as
     * its part above 0.6 out of 0.4: correlation 0.8, where the iFlytek and server stand-ins call
     * two faces the same, scores 0.5; 0.6 or less scores 0.
     */
    private static double similarity(BufferedImage a, BufferedImage b) {
        double[] pa = thumbnail(a);
        double[] pb = thumbnail(b);
        double ma = 0, mb = 0;
        for (int i = 0; i < pa.length; i++) {
            ma += pa[i] / pa.length;
            mb += pb[i] / pb.length;
        }
        double cov = 0, va = 0, vb = 0;
        for (int i = 0; i < pa.length; i++) {
            cov += (pa[i] - ma) * (pb[i] - mb);
            va += (pa[i] - ma) * (pa[i] - ma);
            vb += (pb[i] - mb) * (pb[i] - mb);
        }
        return va == 0 || vb == 0 ? 0 : Math.max(0, (cov / Math.sqrt(va * vb) - 0.6) / 0.4);
    }

    private static double[] thumbnail(BufferedImage image) {
        byte[] luma = luma(image);
        Face face = findFace(luma, image.getWidth(), image.getHeight());
        int x0 = face == null ? 0 : face.x, y0 = face == null ? 0 : face.y;
        int w = face == null ? image.getWidth() : face.w, h = face == null ? image.getHeight() : face.h;
        double[] out = new double[16 * 16];
        for (int i = 0; i < out.length; i++) {
            int cx = x0 + (i % 16) * w / 16, cy = y0 + (i / 16) * h / 16;
            out[i] = mean(luma, image.getWidth(), cx, cy, Math.max(1, w / 16), Math.max(1, h / 16));
        }
        return out;
    }

    private static byte[] luma(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] luma = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                luma[y * w + x] = (byte) ((((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
            }
        }
        return luma;
    }

    private static BufferedImage nv21ToImage(byte[] nv21, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = nv21[y * w + x] & 0xff;
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402 * v), g = clamp(lum - 0.344 * u - 0.714 * v), b = clamp(lum + 1.772 * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static BufferedImage decode(byte[] jpg) {
        try {
            return jpg == null ? null : ImageIO.read(new ByteArrayInputStream(jpg));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] jpeg(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
