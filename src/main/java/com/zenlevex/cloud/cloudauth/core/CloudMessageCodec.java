/*
 * Wraps request JSON for the cloud server and unwraps its replies. The payload is AES-encrypted to
 * hex with a session key, and a MAC is computed over that hex with the same key. Both travel in an
 * outer JSON envelope with the udid and version. The session key comes from the application
 * object. When it is absent, buildRequest and parseResponse fall back to a key derived from
 * defaultSecret, while encodeRequest may derive a per-request key from udid and reqid and store it
 * as the session key. A share key is kept in a private file named after a hash of the udid.
 */
package com.zenlevex.cloud.cloudauth.core;

import android.content.Context;
import android.util.Log;

import com.app.sdk.core.crypto.sm.DefaultHash;
import com.app.token.core.crypto.hash.HashFunction;
import com.app.token.core.crypto.hash.Sha1Hash;
import com.app.crypto.pbkdf2.Pbkdf2;
import com.pridarix.token.sdk.util.ByteCodec;
import com.pridarix.token.sdk.util.ErrorLog;
import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.KeyDeriver;
import com.zenlevex.cloud.cloudauth.data.SafeJson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class CloudMessageCodec {

    /**
     * Key material passed to KeyDeriver.deriveKey whenever no session key is set. Requests and
     * responses use the same fallback, so the MAC check in parseResponse matches what buildRequest
     * produced.
     */
    private static String defaultSecret = "yunxin-mobile";

    /**
     * Adds udid to the caller's request before encrypting, so the udid appears both inside the
     * ciphertext and in clear in the envelope. Unlike encodeRequest, os is an integer and the
     * version field is named "version".
     */
    public static String buildRequest(SafeJson request) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        request.putValue("udid", CloudAuthApplication.udid);
        byte[] sessionKey = CloudAuthApplication.getInstance().getSessionKey();
        if (sessionKey == null) {
            sessionKey = KeyDeriver.deriveKey(defaultSecret, 1);
        }
        String encData = CryptoUtils.aesEncryptToHex(request.toString(), sessionKey);
        // The MAC covers the hex ciphertext, not the plaintext, which lets parseResponse check it
        // before decrypting anything.
        String mac = CryptoUtils.hashKeyAndData(encData, sessionKey);
        SafeJson requestMessage = new SafeJson();
        requestMessage.putValue("data", encData).putValue("os", 1).putValue("version", AppConfig.VERSION).putValue("mac", mac).putValue("udid", CloudAuthApplication.udid);
        return requestMessage.toString();
    }

    public static boolean saveShareKey(Context context, byte[] sharekey) {
        boolean save = false;
        DefaultHash hash = new DefaultHash();
        hash.update(CloudAuthApplication.udid.getBytes());
        // The file name is the hex digest of the udid bytes. loadShareKey repeats this exact
        // derivation, so the two must change together or the saved key can no longer be found.
        String fileName = ByteCodec.toHex(hash.digest());
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(sharekey);
            fos.flush();
            save = true;
        } catch (Exception ex) {
            Log.e("", "save sharekey error !" + ex.getMessage());
        }
        return save;
    }

    public static byte[] loadShareKey(Context context) {
        DefaultHash hash = new DefaultHash();
        hash.update(CloudAuthApplication.udid.getBytes());
        String fileName = ByteCodec.toHex(hash.digest());
        try {
            FileInputStream fis = context.openFileInput(fileName);
            // A single read of at most 128 bytes, so a longer stored key comes back cut to 128
            // bytes. An empty file makes read return -1, the array allocation throws, and null is
            // returned, the same as for a missing file.
            byte[] buf = new byte[128];
            int len = fis.read(buf);
            byte[] r = new byte[len];
            System.arraycopy(buf, 0, r, 0, len);
            return r;
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] deriveHmacKey(String reqid) {
        String seed = CloudAuthApplication.udid;
        HashFunction hash = new Sha1Hash();
        hash.update(seed.getBytes());
        // The SHA-1 digest of the udid is the password and the reqid bytes are the salt, so the
        // same udid and reqid always give the same key. HMacSHA1 is named as the PRF, with 10 and
        // 16 as the remaining parameters.
        return Pbkdf2.derive(hash.digest(), reqid.getBytes(), 10, 16, "HMacSHA1");
    }

    public static byte[] gzip(byte[] bt) throws IOException {
        if (bt == null) return null;
        ByteArrayOutputStream baos = null;
        GZIPOutputStream gzipout = null;
        baos = new ByteArrayOutputStream();
        gzipout = new GZIPOutputStream(baos);
        gzipout.write(bt);
        // Closing the GZIP stream writes its trailer. Reading baos before close would return an
        // incomplete archive.
        gzipout.close();
        bt = baos.toByteArray();
        return bt;
    }

    /**
     * Returns the decrypted reply. If the mac is missing or does not match, it returns a JSON
     * holding only result 1. If key lookup, decryption, parsing or any later step throws, result
     * is set to 2.
     */
    public static SafeJson parseResponse(String response) {
        SafeJson responseMessage = SafeJson.parse(response);
        String encResult = responseMessage.getStringOrDefault("data", "");
        String serverMac = responseMessage.getStringOrDefault("mac", null);
        SafeJson reply = null;
        try {
            byte[] sessionKey = CloudAuthApplication.getInstance().getSessionKey();
            if (sessionKey == null) {
                sessionKey = KeyDeriver.deriveKey(defaultSecret, 1);
            }
            // The received mac is compared with one recomputed over the received hex. A null or
            // empty mac skips decryption entirely.
            if (ErrorLog.isNotEmpty(serverMac) && serverMac.equals(CryptoUtils.hashKeyAndData(encResult, sessionKey))) {
                String decStr = CryptoUtils.aesDecryptHex(encResult, sessionKey);
                reply = SafeJson.parse(decStr);
                int pushType = reply.getIntOrDefault("pushtype", 0);
                int result = reply.getIntOrDefault("result", -1);

                // A reply with result 6 and a pushtype other than 12 reads its "token" field and
                // passes it to AppUtils.saveFlag with false.
                if (result == 6 && pushType != 12) {
                    String token = reply.getString("token");
                    AppUtils.saveFlag(token, false);
                }
                // msgid sits in the outer envelope, not in the encrypted payload, so it is copied
                // into the reply the caller sees.
                if (responseMessage.has("msgid"))
                    reply.putValue("msgid", responseMessage.getStringOrDefault("msgid", ""));
            } else {
                reply = new SafeJson();
                reply.putValue("result", 1);
            }
            Log.i("test", "serverResponse result:" + reply.getIntOrDefault("result", -1));
        } catch (Exception e) {
            // If the exception came after decryption, the partly built reply keeps its fields and
            // only result is overwritten with 2.
            if (reply == null)
                reply = new SafeJson();
            reply.putValue("result", 2);
        }
        return reply;
    }

    /**
     * Adds udid and os to the caller's request, then encrypts and wraps it like buildRequest. Here
     * os is the string "1" and the version goes under "app_version".
     */
    public static String encodeRequest(SafeJson request) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        //添加固定字段,udid,os
        request.putValue("udid", CloudAuthApplication.udid);
        request.putValue("os", "1");
        //加密
        byte[] sessionKey = CloudAuthApplication.getInstance().getSessionKey();
        boolean reqHmac = false;
        // Without a session key, request types 6, 15, 34, 38 and 39 get a key derived from udid
        // and reqid, which is stored on the application so later calls reuse it. All other types
        // use the default-secret key. The reqtype field is read on this path.
        if (sessionKey == null) {
            int reqType = request.getInt("reqtype");
            if (reqType == 6 || reqType == 15 || reqType == 34 || reqType == 38 || reqType == 39) {
                String reqid = request.getString("reqid");
                sessionKey = CloudMessageCodec.deriveHmacKey(reqid);
                CloudAuthApplication.getInstance().setSessionKey(sessionKey);
                reqHmac = true;
            } else {
                sessionKey = KeyDeriver.deriveKey(defaultSecret, 1);
            }
        } else if (CloudAuthApplication.getInstance().isKeyMissing()) {
            reqHmac = true;
        }

        String encData = CryptoUtils.aesEncryptToHex(request.toString(), sessionKey);
        String mac = CryptoUtils.hashKeyAndData(encData, sessionKey);
        SafeJson requestMessage = new SafeJson();
        requestMessage.putValue("data", encData).putValue("os", "1").putValue("app_version", AppConfig.VERSION).putValue("udid", CloudAuthApplication.udid).putValue("mac", mac);
        // Adds the plain reqid, the salt deriveHmacKey uses, beside the ciphertext.
        if (reqHmac) {
            requestMessage.putValue("reqid", request.getString("reqid"));
        }
        return requestMessage.toString();
    }

}
