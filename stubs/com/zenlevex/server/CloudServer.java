// Stand-in for the app's own server (auth + push): a small loopback server speaking the app's
// protocol (raw TCP, one JSON envelope each way, AES/ECB data with a SHA-1 mac as
// CloudMessageCodec builds them), keeping per-device session keys, issuing tokens and checking
// the app's OTPs with OtpFacade. An operator (a test or the launcher) drives it through its
// public methods.
// It also stands in for the hosts of the app's UAF appIDs (uaf.example, auth-service.example,
// pointed at loopback by the hosts setting src/test/resources/cloudentify-hosts): an HTTPS server
// on port 443 answering their trusted facet lists with the app's facet ID, under a certificate for
// those names that it makes at start and installs as HttpsURLConnection's default (and only) trust.
package com.zenlevex.server;

import com.app.crypto.pbkdf2.Pbkdf2;
import com.app.token.core.crypto.hash.HashFunction;
import com.app.token.core.crypto.hash.Sha1Hash;
import com.pridarix.token.api.OtpFacade;
import android.content.ComponentName;
import android.content.Context;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.core.CryptoUtils;
import com.zenlevex.cloud.cloudauth.data.KeyDeriver;
import com.zenlevex.uaf.client.signature.AppSignature;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
        /** The gesture sent with reqtype 6, the voiceprint ids with 7, the face JPEG with 15. */
        String gesture;
        String authid;
        String gid;
        byte[] face;
        /** U2F (reqtype 34/35) and UAF (38/39): the challenge issued, the key handle or UAF keyID, the key. */
        String challenge;
        String keyHandle;
        String keyId;
        PublicKey publicKey;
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
    private final HttpsServer facetServer;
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
        HttpsServer facets = null;
        try {
            facets = trustedFacetServer();
        } catch (BindException e) {  // another run holds port 443, or no root: no facet lists
            System.err.println("trusted facets not served on port 443: " + e.getMessage());
        }
        facetServer = facets;
    }

    /** host:port of this server, for the app's "authserver" setting and the QR codes. */
    public String address() {
        return HOST + ":" + serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        if (facetServer != null) {
            facetServer.stop(0);
        }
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
        if (pushType == 28) {
            auth.challenge = acc.gesture; // the device answers with the gesture as the challenge
        } else if (pushType == 19) {
            put(json, "authid", acc.authid);
            put(json, "gid", acc.gid);
        }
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
     * Creates the registration of a new token by a U2F key (QR type 09) or a UAF authenticator
     * (type 10); returns its QR text.
     */
    public String createKeyRegistration(String account, String company, String type) {
        return createActivation(account, company, 1).replace("/01/", "/" + type + "/");
    }

    /**
     * What the device answered for a push or scan login: null while pending, else "accepted",
     * "wrong-otp", "wrong-face", "failed" (voice), "refused" or "unknown-token".
     */
    public String resultOf(String reqid) {
        Auth auth = auths.get(reqid);
        return auth == null ? null : auth.status;
    }

    /** A push JSON as GCM carries it: sealed in the envelope under the device's key, with its msgid. */
    public String gcmMessage(String token, String pushJson) throws Exception {
        byte[] key = sessionKeys.getOrDefault(tokens.get(token).udid, defaultKey);
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        write(envelope, new JSONObject(pushJson), key, new JSONObject(pushJson).optString("msgid"));
        return envelope.toString("UTF-8");
    }

    /** Drops the push connection of the device holding the token (as a network drop would). */
    public void dropPush(String token) throws IOException {
        PushLink link = pushLinks.remove(tokens.get(token).udid);
        if (link != null) {
            link.out.close();
        }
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
        if (acc.keyHandle != null) {
            // a U2F token: its key signs a new challenge for the server's app id
            auth.challenge = randomBase64(32);
            put(json, "appurl", appUrl());
            put(json, "version", "U2F_V2");
            put(json, "keyhandle", acc.keyHandle);
        } else if (acc.keyId != null) {
            // a UAF token: an AuthenticationRequest for its key
            auth.challenge = randomBase64(32);
            put(json, "clientdata", uafRequest("Auth", reqid, auth.challenge, acc.username, acc.keyId));
        }
        put(json, "challenge", auth.challenge);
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
                act.gesture = req.optString("gesturepwd", null);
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
                act.authid = req.optString("authid", null);
                act.gid = req.optString("gid", null);
                tokens.put(act.sn, act);
                return reply.put("pushserver", address()).put("logo_mac", act.company.logoMac);
            }
            case 15: {
                Account act = activations.get(reqid);
                if (act == null) {
                    return result(7);
                }
                act.face = faceImage(req.optString("face"));
                if (act.face == null) {
                    return result(9);
                }
                activations.remove(reqid);
                act.udid = udid;
                tokens.put(act.sn, act);
                return reply.put("token", act.sn).put("username", act.username).put("compname", act.company.name)
                        .put("logo_mac", act.company.logoMac).put("pushserver", address());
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
            case 34:
            case 38: {
                Account act = activations.get(reqid);
                if (act == null) {
                    return result(7);
                }
                act.challenge = randomBase64(32);
                String registered = reqtype == 38 ? tokenOf(act.username) : null;
                Account old = registered == null ? null : tokens.get(registered);
                if (old != null && old.keyId != null) {
                    act.sn = old.sn; // the account's UAF key again: the request names it as disallowed
                }
                reply.put("token", act.sn).put("username", act.username).put("compname", act.company.name);
                return reqtype == 34
                        ? reply.put("reqid", reqid).put("appurl", appUrl()).put("challenge", act.challenge).put("version", "U2F_V2")
                        : reply.put("clientdata", uafRequest("Reg", reqid, act.challenge, act.username, old == null ? null : old.keyId));
            }
            case 35:
            case 39: {
                Account act = activations.get(reqid);
                if (act == null || act.challenge == null) {
                    return result(7);
                }
                if (!act.sn.equals(sn) || !(reqtype == 35 ? u2fRegistered(act, req) : uafRegistered(act, req))) {
                    return result(14);
                }
                activations.remove(reqid);
                act.udid = udid;
                tokens.put(act.sn, act);
                reply.put("token", act.sn).put("pushserver", address()).put("logo_mac", act.company.logoMac);
                return reqtype == 35 ? reply : reply.put("keyhandle", act.keyId).put("aaid", UAF_AAID);
            }
            case 14:
            case 37:
                return auth == null || auth.token == null ? result(7) : answerAuth(auth, req);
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
        if ("1".equals(result) && (auth.pushType == 36 || auth.pushType == 40 || req.optInt("reqtype") == 14)) {
            // a U2F or UAF answer: signed with the key registered for the token
            Account acc = tokens.get(auth.token);
            boolean signed = acc != null && (auth.pushType == 36 ? u2fSigned(acc, auth, req) : uafSigned(acc, auth, req));
            auth.status = signed ? "accepted" : "wrong-signature";
            return result(signed ? 0 : 14);
        }
        if ("1".equals(result) && auth.pushType == 16) {
            // the face sent must be the one enrolled with reqtype 15
            Account acc = tokens.get(auth.token);
            byte[] face = faceImage(req.optString("face"));
            if (acc == null || acc.face == null || face == null || !sameFace(acc.face, face)) {
                auth.status = "wrong-face";
                return result(14);
            }
            auth.status = "accepted";
        } else if (auth.pushType == 19 && !"-1".equals(result)) {
            // the device judged the voice: 1 passed, 2 failed, 0 refused
            auth.status = "1".equals(result) ? "accepted" : "2".equals(result) ? "failed" : "refused";
        } else if ("1".equals(result)) {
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

    /** The JPEG image a face request carries (base64 of gzip), or null when it holds no image. */
    private static byte[] faceImage(String face) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(face)))) {
            byte[] jpeg = in.readAllBytes();
            return ImageIO.read(new ByteArrayInputStream(jpeg)) == null ? null : jpeg;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether two face images correlate (at least 0.8) as 16x16 grey thumbnails. */
    private static boolean sameFace(byte[] a, byte[] b) {
        double[] pa, pb;
        try {
            pa = thumbnail(a);
            pb = thumbnail(b);
        } catch (IOException e) {
            return false;
        }
        double ma = 0, mb = 0, cov = 0, va = 0, vb = 0;
        for (int i = 0; i < pa.length; i++) {
            ma += pa[i] / pa.length;
            mb += pb[i] / pb.length;
        }
        for (int i = 0; i < pa.length; i++) {
            cov += (pa[i] - ma) * (pb[i] - mb);
            va += (pa[i] - ma) * (pa[i] - ma);
            vb += (pb[i] - mb) * (pb[i] - mb);
        }
        return va > 0 && vb > 0 && cov / Math.sqrt(va * vb) >= 0.8;
    }

    private static double[] thumbnail(byte[] jpeg) throws IOException {
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.drawImage(ImageIO.read(new ByteArrayInputStream(jpeg)), 0, 0, 16, 16, null);
        g.dispose();
        double[] v = new double[16 * 16];
        for (int i = 0; i < v.length; i++) {
            v[i] = small.getRaster().getSample(i % 16, i / 16, 0);
        }
        return v;
    }

    /** The fingerprint authenticator's aaid, the one UAF authenticator the server accepts. */
    private static final String UAF_AAID = "096E#0006";
    /** DER prefix of a P-256 public key's SubjectPublicKeyInfo, before the raw key a U2F key sends. */
    private static final byte[] P256_SPKI_PREFIX = CryptoUtils.hexToBytes("3059301306072a8648ce3d020106082a8648ce3d030107034200");

    /** The U2F app id the server's keys register and sign for. */
    private String appUrl() {
        return "https://" + address();
    }

    private String randomBase64(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return base64(b);
    }

    /**
     * A UAF request (op Reg or Auth) for the fingerprint authenticator with an empty appID (the
     * app's own facet) and the reqid as serverData; keyId is the key disallowed (Reg) or asked (Auth).
     */
    private static String uafRequest(String op, String reqid, String challenge, String username, String keyId) {
        try {
            JSONObject criteria = new JSONObject().put("aaid", new JSONArray().put(UAF_AAID));
            JSONObject keyCriteria = new JSONObject(criteria.toString()).put("keyIDs", new JSONArray().put(keyId));
            JSONObject policy = new JSONObject();
            if ("Reg".equals(op) && keyId != null) {
                policy.put("disallowed", new JSONArray().put(keyCriteria));
            }
            policy.put("accepted", new JSONArray().put(new JSONArray().put("Auth".equals(op) ? keyCriteria : criteria)));
            JSONObject header = new JSONObject().put("upv", new JSONObject().put("major", 1).put("minor", 0))
                    .put("op", op).put("appID", "").put("serverData", reqid);
            JSONObject request = new JSONObject().put("header", header).put("challenge", challenge).put("policy", policy);
            return new JSONArray().put("Reg".equals(op) ? request.put("username", username) : request).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The UAF appIDs the app's deregistration messages name: their hosts and paths. */
    private static final String[] FACET_HOSTS = {"uaf.example", "auth-service.example"};
    private static final String[] FACET_PATHS = {"/uafmanager/facets", "/facets"};

    /**
     * Serves GET of the appIDs' paths on port 443 with the trusted facet list, under a new
     * certificate for their hosts that becomes HttpsURLConnection's default trust.
     */
    private HttpsServer trustedFacetServer() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            Certificate cert = selfSignedCertificate(keyPair, FACET_HOSTS);
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null);
            store.setKeyEntry("facets", keyPair.getPrivate(), new char[0], new Certificate[]{cert});
            store.setCertificateEntry("trusted", cert);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, new char[0]);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), random);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (String path : FACET_PATHS) {
                https.createContext(path, exchange -> {
                    boolean found = "GET".equals(exchange.getRequestMethod()) && path.equals(exchange.getRequestURI().getPath());
                    byte[] body = found ? trustedFacets().getBytes(StandardCharsets.UTF_8) : new byte[0];
                    exchange.getResponseHeaders().add("Content-Type", "application/fido.trusted-apps+json");
                    exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
            }
            https.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            return https;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The FIDO TrustedFacets list naming the app's facet ID, computed as the UAF client computes a caller's. */
    private static String trustedFacets() {
        Context app = RuntimeEnvironment.getApplication();
        String facetId = AppSignature.getFacetId(app, new ComponentName(app, MainActivity.class));
        try {
            JSONObject facets = new JSONObject().put("version", new JSONObject().put("major", 1).put("minor", 0))
                    .put("ids", new JSONArray().put(facetId));
            return new JSONObject().put("trustedFacets", new JSONArray().put(facets)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A self-signed P-256 certificate (X.509 v3) whose subject alternative names are the hosts. */
    private static Certificate selfSignedCertificate(KeyPair keyPair, String... hosts) throws GeneralSecurityException, IOException {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        GeneralName[] names = new GeneralName[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            names[i] = new GeneralName(GeneralName.dNSName, hosts[i]);
        }
        X500Name name = new X500Name("CN=" + hosts[0]);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(1));
        generator.setSignature(algorithm);
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date(0)));
        generator.setEndDate(new Time(new Date(4102444800000L)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        generator.setExtensions(new Extensions(Extension.create(Extension.subjectAlternativeName, false, new GeneralNames(names))));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs.getEncoded("DER"));
        byte[] der = new DERSequence(new ASN1Encodable[]{tbs, algorithm, new DERBitString(signer.sign())}).getEncoded("DER");
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** Checks a U2F registration (reqtype 35) for the challenge issued; keeps its key handle and key. */
    private boolean u2fRegistered(Account act, JSONObject req) {
        try {
            byte[] clientData = Base64.getUrlDecoder().decode(req.optString("clientdata"));
            JSONObject client = new JSONObject(new String(clientData, StandardCharsets.UTF_8));
            byte[] reg = Base64.getUrlDecoder().decode(req.optString("rawdata"));
            if (reg[0] != 0x05 || !"navigator.id.finishEnrollment".equals(client.optString("typ"))
                    || !act.challenge.equals(client.optString("challenge"))) {
                return false;
            }
            byte[] publicKey = Arrays.copyOfRange(reg, 1, 66);
            byte[] keyHandle = Arrays.copyOfRange(reg, 67, 67 + (reg[66] & 0xFF));
            int certStart = 67 + keyHandle.length;
            java.security.cert.Certificate cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(reg, certStart, reg.length - certStart));
            byte[] attestation = Arrays.copyOfRange(reg, certStart + cert.getEncoded().length, reg.length);
            if (!verify(cert.getPublicKey(), attestation, new byte[]{0}, sha256(appUrl().getBytes(StandardCharsets.UTF_8)),
                    sha256(clientData), keyHandle, publicKey)) {
                return false;
            }
            byte[] spki = Arrays.copyOf(P256_SPKI_PREFIX, P256_SPKI_PREFIX.length + publicKey.length);
            System.arraycopy(publicKey, 0, spki, P256_SPKI_PREFIX.length, publicKey.length);
            act.publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
            act.keyHandle = base64(keyHandle);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks a U2F sign result (reqtype 37): the push's challenge, user presence, the registered key. */
    private boolean u2fSigned(Account acc, Auth auth, JSONObject req) {
        try {
            byte[] clientData = Base64.getUrlDecoder().decode(req.optString("clientdata"));
            JSONObject client = new JSONObject(new String(clientData, StandardCharsets.UTF_8));
            byte[] sig = Base64.getUrlDecoder().decode(req.optString("rawdata"));
            return acc.keyHandle != null && "navigator.id.getAssertion".equals(client.optString("typ"))
                    && auth.challenge.equals(client.optString("challenge")) && (sig[0] & 1) == 1
                    && verify(acc.publicKey, Arrays.copyOfRange(sig, 5, sig.length),
                    sha256(appUrl().getBytes(StandardCharsets.UTF_8)), Arrays.copyOfRange(sig, 0, 5), sha256(clientData));
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks a UAF RegistrationResponse (reqtype 39): aaid and surrogate attestation; keeps keyID and key. */
    private boolean uafRegistered(Account act, JSONObject req) {
        try {
            Map<Integer, byte[]> assertion = uafAssertion(req.optString("rawdata"), act.challenge, 0x3E03);
            if (assertion == null) {
                return false;
            }
            Map<Integer, byte[]> krd = tlv(value(assertion.get(0x3E03)));
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(value(krd.get(0x2E0C))));
            if (!UAF_AAID.equals(new String(value(krd.get(0x2E0B)), StandardCharsets.UTF_8))
                    || !verify(key, value(tlv(value(assertion.get(0x3E08))).get(0x2E06)), assertion.get(0x3E03))) {
                return false;
            }
            act.keyId = base64(value(krd.get(0x2E09)));
            act.publicKey = key;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks a UAF AuthenticationResponse (reqtype 41 or 14): the token's keyID, signed with its key. */
    private boolean uafSigned(Account acc, Auth auth, JSONObject req) {
        try {
            Map<Integer, byte[]> assertion = uafAssertion(req.optString("rawdata"), auth.challenge, 0x3E04);
            return assertion != null && acc.keyId != null
                    && acc.keyId.equals(base64(value(tlv(value(assertion.get(0x3E04))).get(0x2E09))))
                    && verify(acc.publicKey, value(assertion.get(0x2E06)), assertion.get(0x3E04));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The tags of a UAF response's first assertion, when its final challenge carries the challenge
     * issued and the signed part (KRD or signed data) carries the final challenge's hash; else null.
     */
    private static Map<Integer, byte[]> uafAssertion(String rawdata, String challenge, int signedTag) throws Exception {
        JSONObject response = new JSONArray(rawdata).getJSONObject(0);
        String fcParams = response.getString("fcParams");
        JSONObject fc = new JSONObject(new String(Base64.getUrlDecoder().decode(fcParams), StandardCharsets.UTF_8));
        String text = response.getJSONArray("assertions").getJSONObject(0).getString("assertion");
        Map<Integer, byte[]> assertion = tlv(value(tlv(Base64.getUrlDecoder().decode(text)).values().iterator().next()));
        byte[] hash = value(tlv(value(assertion.get(signedTag))).get(0x2E0A));
        return challenge.equals(fc.optString("challenge"))
                && Arrays.equals(hash, sha256(fcParams.getBytes(StandardCharsets.UTF_8))) ? assertion : null;
    }

    /** A UAFV1TLV level by tag; each value keeps its tag and length in front, as signatures cover them. */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> map = new HashMap<>();
        for (int pos = 0; pos + 4 <= data.length; ) {
            int length = (data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8;
            map.put((data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8, Arrays.copyOfRange(data, pos, pos + 4 + length));
            pos += 4 + length;
        }
        return map;
    }

    private static byte[] value(byte[] tlv) {
        return Arrays.copyOfRange(tlv, 4, tlv.length);
    }

    private static boolean verify(PublicKey key, byte[] signature, byte[]... parts) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        for (byte[] part : parts) {
            verifier.update(part);
        }
        return verifier.verify(signature);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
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
