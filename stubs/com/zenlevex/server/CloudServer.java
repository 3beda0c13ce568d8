// Stand-in for the app's own server (auth + push): a small loopback server speaking the app's
// protocol (raw TCP, one JSON envelope each way, AES/ECB data with a SHA-1 mac as
// CloudMessageCodec builds them), keeping per-device session keys, issuing tokens and checking
// the app's OTPs with OtpFacade. An operator (a test or the launcher) drives it through its
// public methods.
package com.zenlevex.server;

import com.app.crypto.pbkdf2.Pbkdf2;
import com.app.token.core.crypto.hash.HashFunction;
import com.app.token.core.crypto.hash.Sha1Hash;
import com.pridarix.token.api.OtpFacade;
import com.zenlevex.cloud.cloudauth.core.CryptoUtils;
import com.zenlevex.cloud.cloudauth.data.KeyDeriver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CloudServer {

    private static final String HOST = "127.0.0.1";

    /** A company: its name (renamed by the operator) and its logo, named by the logo's SHA-1. */
    private static class Company {
        String name;
        byte[] logo;
        String logoMac;
    }

    /** A token the server issued; the seed is set by reqtype 6, the device by reqtype 7. */
    private static class Account {
        String sn;
        String username;
        Company company;
        int preset;
        byte[] seed;
        String udid;
    }

    /** A pending authentication (push or scan login) and what the device answered. */
    private static class Auth {
        int pushType;
        String token;
        String challenge;
        String status;
    }

    /** An open push connection (reqtype 1) and the key the device uses on it. */
    private static class PushLink {
        OutputStream out;
        byte[] key;
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] defaultKey = KeyDeriver.deriveKey("yunxin-mobile", 1);
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloud-server");
        t.setDaemon(true);
        return t;
    });
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Company> companies = new ConcurrentHashMap<>();
    private final Map<String, Account> activations = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Auth> auths = new ConcurrentHashMap<>();
    private final Map<String, byte[]> sessionKeys = new ConcurrentHashMap<>();
    private final Map<String, PushLink> pushLinks = new ConcurrentHashMap<>();
    private volatile JSONObject update;
    private long lastSn = 100000000L + random.nextInt(800000000);

    /** Msgids the devices acknowledged (reqtype 3). */
    public final List<String> acks = Collections.synchronizedList(new ArrayList<>());
    /** Feedback texts received (reqtype 22), decoded. */
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    /** Tokens the devices deleted (reqtype 12). */
    public final List<String> deleted = Collections.synchronizedList(new ArrayList<>());
    /** Push ids by udid (reqtype 30). */
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();
    /** Last location by token, "latitude,longitude" (reqtype 4). */
    public final Map<String, String> locations = new ConcurrentHashMap<>();

    /** Binds a free loopback port and starts accepting connections. */
    public CloudServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        executor.execute(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    sockets.add(socket);
                    executor.execute(() -> serve(socket));
                }
            } catch (IOException closed) {
                // stop() closed the server socket
            }
        });
    }

    /** host:port of this server, for the app's "authserver" setting and the QR codes. */
    public String address() {
        return HOST + ":" + serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
        executor.shutdownNow();
    }

    /** Creates an activation of a new token and returns its QR text (type 01). */
    public String createActivation(String account, String company, int preset) {
        Account acc = new Account();
        synchronized (this) {
            acc.sn = String.valueOf(++lastSn);
        }
        acc.username = account;
        acc.company = companies.computeIfAbsent(company, this::newCompany);
        acc.preset = preset;
        return activationQr(acc);
    }

    /**
     * Creates a new activation (new seed) for a token already issued; returns its QR text. The
     * token keeps its seed until the device confirms the new one (reqtype 7).
     */
    public String reactivate(String token) {
        Account old = tokens.get(token);
        Account acc = new Account();
        acc.sn = old.sn;
        acc.username = old.username;
        acc.company = old.company;
        acc.preset = old.preset;
        return activationQr(acc);
    }

    /** The newest token issued for this account name, or null. */
    public String tokenOf(String account) {
        String sn = null;
        for (Account acc : tokens.values()) {
            if (acc.username.equals(account) && (sn == null || acc.sn.compareTo(sn) > 0)) {
                sn = acc.sn;
            }
        }
        return sn;
    }

    /** Whether otp is the token's current code (one step either side). */
    public boolean checkOtp(String token, String otp) {
        Account acc = tokens.get(token);
        return acc != null && otpMatches(acc, otp, null);
    }

    /** Renames a company; the devices learn it through token sync (reqtype 33). */
    public void renameCompany(String company, String newName) {
        Company c = companies.remove(company);
        c.name = newName;
        companies.put(newName, c);
    }

    /** Sets the update offered on reqtype 18. */
    public void setUpdate(String version, String descp, String downloadUrl) {
        JSONObject json = new JSONObject();
        put(json, "update", 1);
        put(json, "app_version", version);
        put(json, "descp", descp);
        put(json, "downloadurl", downloadUrl);
        update = json;
    }

    /** Whether the device holding this token has its push connection open. */
    public boolean isPushConnected(String token) {
        Account acc = tokens.get(token);
        return acc != null && acc.udid != null && pushLinks.containsKey(acc.udid);
    }

    /**
     * Pushes an authentication request (pushtype 1: OTP approval, with a random challenge) to the
     * device holding the token and returns the push JSON (also what JPush or GCM would carry).
     */
    public String push(String token, int pushType) {
        Account acc = tokens.get(token);
        String reqid = randomHex(16);
        Auth auth = new Auth();
        auth.pushType = pushType;
        auths.put(reqid, auth);
        JSONObject json = authJson(acc, reqid, auth);
        put(json, "msgid", randomHex(8));
        put(json, "userid", acc.username);
        return send(acc, json);
    }

    /** Pushes a message (pushtype 11) to the device holding the token; returns the push JSON. */
    public String pushMessage(String token, String title, String content) {
        Account acc = tokens.get(token);
        JSONObject json = new JSONObject();
        put(json, "pushtype", 11);
        put(json, "msgid", randomHex(8));
        put(json, "reqid", randomHex(16));
        put(json, "token", acc.sn);
        put(json, "userid", acc.username);
        put(json, "compname", acc.company.name);
        put(json, "title", title);
        put(json, "content", content);
        put(json, "time", now());
        return send(acc, json);
    }

    /** Creates a scan login and returns its QR text (type 02). */
    public String createScanLogin() {
        String reqid = randomHex(16);
        Auth auth = new Auth();
        auth.pushType = 1;
        auths.put(reqid, auth);
        return "cloud://" + address() + "/02/" + reqid;
    }

    /**
     * What the device answered for a push or scan login: null while pending, else "accepted",
     * "wrong-otp", "refused" or "unknown-token".
     */
    public String resultOf(String reqid) {
        Auth auth = auths.get(reqid);
        return auth == null ? null : auth.status;
    }

    private String activationQr(Account acc) {
        String reqid = randomHex(16);
        activations.put(reqid, acc);
        return "cloud://" + address() + "/01/" + reqid;
    }

    private Company newCompany(String name) {
        Company c = new Company();
        c.name = name;
        try {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
            for (int x = 0; x < 48; x++) {
                for (int y = 0; y < 48; y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            c.logo = png.toByteArray();
            c.logoMac = CryptoUtils.bytesToHex(MessageDigest.getInstance("SHA-1").digest(c.logo));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    /** Binds the auth to the token with a random challenge; returns what the device is shown. */
    private JSONObject authJson(Account acc, String reqid, Auth auth) {
        auth.token = acc.sn;
        auth.challenge = String.valueOf(100000 + random.nextInt(900000));
        JSONObject json = new JSONObject();
        put(json, "pushtype", auth.pushType);
        put(json, "reqid", reqid);
        put(json, "token", acc.sn);
        put(json, "challenge", auth.challenge);
        put(json, "username", acc.username);
        put(json, "compname", acc.company.name);
        put(json, "logo_mac", acc.company.logoMac);
        put(json, "reqip", HOST);
        put(json, "time", now());
        return json;
    }

    private String send(Account acc, JSONObject json) {
        PushLink link = acc.udid == null ? null : pushLinks.get(acc.udid);
        if (link != null) {
            try {
                write(link.out, json, link.key, json.optString("msgid"));
            } catch (Exception e) {
                pushLinks.remove(acc.udid, link);
            }
        }
        return json.toString();
    }

    /** Challenge null: the token's plain OTP; else the challenge-response OTP. */
    private boolean otpMatches(Account acc, String otp, String challenge) {
        if (acc.seed == null || otp == null || otp.isEmpty()) {
            return false;
        }
        for (long t = now() - 60; t <= now() + 60; t += 60) {
            String expected = challenge == null
                    ? OtpFacade.generateOtp(acc.preset, acc.seed, t, 0)
                    : OtpFacade.generateOtpWithChallenge(acc.preset, acc.seed, t, challenge, 0);
            if (otp.equals(expected)) {
                return true;
            }
        }
        return false;
    }

    private void serve(Socket socket) {
        PushLink link = null;
        String linkUdid = null;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String message;
            while ((message = readMessage(in)) != null) {
                JSONObject envelope = new JSONObject(message);
                if (!envelope.has("data")) {
                    continue; // keep-alive "{}"
                }
                String udid = envelope.optString("udid");
                byte[] key = findKey(envelope, udid);
                if (key == null) {
                    write(out, result(1), defaultKey, null);
                    continue;
                }
                JSONObject req = new JSONObject(CryptoUtils.aesDecryptHex(envelope.getString("data"), key));
                int reqtype = req.optInt("reqtype");
                if (reqtype == 1) {
                    link = new PushLink();
                    link.out = out;
                    link.key = key;
                    linkUdid = udid;
                    pushLinks.put(udid, link);
                } else if (reqtype == 3) {
                    acks.add(req.optString("msgid"));
                } else {
                    write(out, handle(reqtype, udid, req), key, null);
                }
            }
        } catch (Exception e) {
            // connection dropped or bad message: the connection ends
        } finally {
            if (link != null) {
                pushLinks.remove(linkUdid, link);
            }
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The key whose mac matches: the one derived from a reqid sent in clear (which becomes the
     * device's session key), the device's session key, or the default key.
     */
    private byte[] findKey(JSONObject envelope, String udid) throws Exception {
        String data = envelope.getString("data");
        String mac = envelope.optString("mac");
        if (envelope.has("reqid")) {
            HashFunction hash = new Sha1Hash();
            hash.update(udid.getBytes());
            byte[] key = Pbkdf2.derive(hash.digest(), envelope.getString("reqid").getBytes(), 10, 16, "HMacSHA1");
            if (mac.equalsIgnoreCase(CryptoUtils.hashKeyAndData(data, key))) {
                sessionKeys.put(udid, key);
                return key;
            }
        }
        byte[] sessionKey = sessionKeys.get(udid);
        if (sessionKey != null && mac.equalsIgnoreCase(CryptoUtils.hashKeyAndData(data, sessionKey))) {
            return sessionKey;
        }
        return mac.equalsIgnoreCase(CryptoUtils.hashKeyAndData(data, defaultKey)) ? defaultKey : null;
    }

    private JSONObject handle(int reqtype, String udid, JSONObject req) throws JSONException {
        String reqid = req.optString("reqid");
        String sn = req.optString("token");
        Account acc = tokens.get(sn);
        Auth auth = auths.get(reqid);
        if (auth != null && auth.token != null && reqtype == auth.pushType + 1) {
            return answerAuth(auth, req);
        }
        JSONObject reply = result(0);
        switch (reqtype) {
            case 6: {
                Account act = activations.get(reqid);
                if (act == null) {
                    return result(7);
                }
                act.seed = new byte[32];
                random.nextBytes(act.seed);
                reply.put("algid", String.valueOf(act.preset)).put("factor", CryptoUtils.bytesToHex(act.seed))
                        .put("token", act.sn).put("username", act.username)
                        .put("compname", act.company.name).put("time", now());
                return reply;
            }
            case 7: {
                Account act = activations.get(reqid);
                if (act == null || act.seed == null) {
                    return result(7);
                }
                if (!act.sn.equals(sn) || !otpMatches(act, req.optString("otp"), null)) {
                    return result(14);
                }
                activations.remove(reqid);
                act.udid = udid;
                tokens.put(act.sn, act);
                return reply.put("pushserver", address()).put("logo_mac", act.company.logoMac);
            }
            case 8:
                return acc == null ? noToken(sn) : reply.put("hostname", address());
            case 12:
                if (acc == null || !udid.equals(acc.udid)) {
                    return noToken(sn);
                }
                tokens.remove(sn);
                deleted.add(sn);
                return reply.put("token", sn);
            case 13:
                if (auth == null || auth.token != null) {
                    return result(7);
                }
                if (acc == null) {
                    return noToken(sn);
                }
                return authJson(acc, reqid, auth).put("result", 0);
            case 18:
                return update == null ? reply.put("update", 0) : new JSONObject(update.toString()).put("result", 0);
            case 30:
                pushIds.put(udid, req.optString("phoneid"));
                return reply;
            case 32:
                return acc == null ? noToken(sn) : reply.put("logo", Base64.getEncoder().encodeToString(acc.company.logo));
            case 33: {
                JSONArray list = new JSONArray();
                JSONArray asked = req.optJSONArray("tokens");
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    Account a = tokens.get(asked.optString(i));
                    if (a != null) {
                        list.put(new JSONObject().put("token", a.sn).put("compname", a.company.name));
                    }
                }
                return reply.put("tokens", list).put("time", now());
            }
            case 4:
                if (acc == null) {
                    return noToken(sn);
                }
                locations.put(sn, req.optString("latitude") + "," + req.optString("longitude"));
                return reply;
            case 5:
                return reply.put("time", now());
            case 22:
                feedback.add(new String(Base64.getDecoder().decode(req.optString("content")), StandardCharsets.UTF_8));
                return reply;
            default:
                return result(3);
        }
    }

    /** reqtype pushtype+1: result 1 accepts (the OTP is checked), 0 refuses, -1 unknown token. */
    private JSONObject answerAuth(Auth auth, JSONObject req) throws JSONException {
        if (!auth.token.equals(req.optString("token"))) {
            return noToken(req.optString("token"));
        }
        String result = req.optString("result");
        if ("1".equals(result)) {
            Account acc = tokens.get(auth.token);
            if (acc == null || !otpMatches(acc, req.optString("otp"), auth.challenge)) {
                auth.status = "wrong-otp";
                return result(14);
            }
            auth.status = "accepted";
        } else {
            auth.status = "-1".equals(result) ? "unknown-token" : "refused";
        }
        return result(0);
    }

    private JSONObject noToken(String sn) throws JSONException {
        return result(6).put("token", sn);
    }

    private static JSONObject result(int code) {
        JSONObject json = new JSONObject();
        put(json, "result", code);
        return json;
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Writes one envelope: data = hex(AES(json)), mac = SHA-1(key, data), msgid for a push. */
    private static void write(OutputStream out, JSONObject json, byte[] key, String msgid) throws Exception {
        String data = CryptoUtils.aesEncryptToHex(json.toString(), key);
        JSONObject envelope = new JSONObject();
        envelope.put("data", data).put("mac", CryptoUtils.hashKeyAndData(data, key));
        if (msgid != null) {
            envelope.put("msgid", msgid);
        }
        synchronized (out) {
            out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Reads one JSON object (braces counted outside strings); null at end of stream. */
    private static String readMessage(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        boolean escaped = false;
        int c;
        while ((c = in.read()) != -1) {
            if (depth == 0 && c != '{') {
                continue;
            }
            sb.append((char) c);
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return sb.toString();
            }
        }
        return null;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return CryptoUtils.bytesToHex(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
