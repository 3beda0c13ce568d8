// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.SpeechUtility): holds the app id the stand-in
// keeps its face and voice models under, in place of iFlytek's cloud account.
package com.iflytek.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public class SpeechUtility {
    private static SpeechUtility utility;

    private final Context context;
    private final String appId;

    private SpeechUtility(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    /** params is "key=value" pairs joined by ","; "appid" names the account. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        String appId = "";
        for (String pair : params.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals("appid")) {
                appId = kv[1].trim();
            }
        }
        utility = new SpeechUtility(context, appId);
        return utility;
    }

    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    public boolean destroy() {
        synchronized (SpeechUtility.class) {
            if (utility != this) {
                return false;
            }
            utility = null;
            return true;
        }
    }

    /** The account's stored models, or null before createUtility. */
    static SharedPreferences store() {
        SpeechUtility u = getUtility();
        return u == null ? null : u.context.getSharedPreferences("iflytek_standin_" + u.appId, Context.MODE_PRIVATE);
    }

    static String encode(double[] v) {
        StringBuilder sb = new StringBuilder();
        for (double d : v) {
            sb.append(sb.length() == 0 ? "" : ",").append(d);
        }
        return sb.toString();
    }

    static double[] decode(String s) {
        String[] parts = s.split(",");
        double[] v = new double[parts.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = Double.parseDouble(parts[i]);
        }
        return v;
    }

    /** Cosine similarity of two vectors already centred on zero. */
    static double similarity(double[] a, double[] b) {
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        return aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
    }

    /** Subtracts the mean so only the shape of the vector counts. */
    static double[] centre(double[] v) {
        double mean = 0;
        for (double d : v) {
            mean += d / v.length;
        }
        double[] c = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            c[i] = v[i] - mean;
        }
        return c;
    }
}
