// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.FaceRequest), the face cloud service: "reg" keeps a
// feature of the image under auth_id, "verify" compares a new image with the kept feature.
package com.iflytek.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FaceRequest {
    private static final int SIDE = 16;
    /** Least similarity of two images' features for "verify" to call them the same face. */
    private static final double MATCH = 0.8;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();

    public FaceRequest(Context context) {
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int sendRequest(byte[] image, final RequestListener listener) {
        SharedPreferences store = SpeechUtility.store();
        String sst = params.get("sst");
        String authId = params.get("auth_id");
        SpeechError error = null;
        String answer = null;
        double[] feature = image == null ? null : feature(image);
        if (store == null) {
            error = new SpeechError(-1, "SpeechUtility not created");
        } else if (authId == null || authId.isEmpty() || !("reg".equals(sst) || "verify".equals(sst))) {
            error = new SpeechError(-1, "invalid parameter");
        } else if (feature == null) {
            error = new SpeechError(-1, "no face in image");
        } else if ("reg".equals(sst)) {
            String gid = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("face_" + authId, SpeechUtility.encode(feature)).apply();
            answer = "{\"sst\":\"reg\",\"ret\":0,\"rst\":\"success\",\"gid\":\"" + gid + "\"}";
        } else {
            String kept = store.getString("face_" + authId, null);
            double score = kept == null ? 0 : SpeechUtility.similarity(SpeechUtility.decode(kept), feature);
            answer = "{\"sst\":\"verify\",\"ret\":0,\"rst\":\"success\",\"verf\":" + (score >= MATCH)
                    + ",\"score\":" + Math.round(score * 100) + "}";
        }
        if (Setting.logcat) {
            Log.d("FaceRequest", sst + " " + authId + ": " + (error != null ? error.getErrorDescription() : answer));
        }
        final SpeechError e = error;
        final String a = answer;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (a != null) {
                    listener.onBufferReceived(a.getBytes());
                }
                listener.onCompleted(e);
            }
        });
        return 0;
    }

    /** The image shrunk to 16x16 grey levels, centred; null when it is no image or shows nothing. */
    private static double[] feature(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(bitmap, SIDE, SIDE, true);
        double[] grey = new double[SIDE * SIDE];
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                int p = small.getPixel(x, y);
                grey[y * SIDE + x] = 0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p);
            }
        }
        double[] c = SpeechUtility.centre(grey);
        double energy = 0;
        for (double d : c) {
            energy += d * d;
        }
        return energy / c.length < 1 ? null : c;
    }
}
