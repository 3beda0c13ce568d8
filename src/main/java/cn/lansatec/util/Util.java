package cn.lansatec.util;

import android.content.Context;
import android.content.res.Configuration;

import cn.lansatec.FaceRecognizeConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 通用工具 */
public class Util {
    public static byte[] file2byte(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    public static boolean isScreenPortrait(Context context) {
        // Landscape and undefined orientations both return false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Posts the card image to the face server's OCR service with the configured API key and
     * secret, and returns the JSON reply.
     */
    public static String ocrScan(byte[] image, String imageType) throws IOException {
        // Key and secret are URL-encoded, but imageType is appended as given and must already be
        // URL-safe.
        URL url = new URL(FaceRecognizeConfig.faceServer + "/ocr?api_key="
                + URLEncoder.encode(FaceRecognizeConfig.apiKey, "UTF-8") + "&api_secret="
                + URLEncoder.encode(FaceRecognizeConfig.apiSecret, "UTF-8") + "&type=" + imageType);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // The image goes as the raw request body, not as multipart form data.
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(image);
        }
        // HttpURLConnection throws IOException here for HTTP error statuses, so error replies
        // reach the caller as exceptions rather than JSON.
        try (InputStream in = conn.getInputStream()) {
            return new String(readAll(in), "UTF-8");
        } finally {
            // Runs on success and on failure to read.
            conn.disconnect();
        }
    }

    /** Flattens the reply's top-level fields into a map of strings. */
    public static Map<String, String> ocrGetResult(String reply) throws JSONException {
        JSONObject json = new JSONObject(reply);
        Map<String, String> result = new HashMap<String, String>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Nested objects and arrays come out as their JSON text.
            result.put(key, json.optString(key));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
