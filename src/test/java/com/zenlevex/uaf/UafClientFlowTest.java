package com.zenlevex.uaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import com.google.gson.Gson;
import com.zenlevex.uaf.asm.storage.RegistrationDatabase;
import com.zenlevex.uaf.client.ClientActivity;
import com.zenlevex.uaf.client.data.UAFMessage;
import com.zenlevex.uaf.client.data.protocol.AuthenticationResponse;
import com.zenlevex.uaf.client.data.protocol.DiscoverData;
import com.zenlevex.uaf.client.data.protocol.FinalChallengeParams;
import com.zenlevex.uaf.client.data.protocol.RegistrationResponse;
import com.zenlevex.uaf.sdk.FTUAFClientSDK;
import com.zenlevex.uaf.sdk.UAFCallback;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs UAF operations as the app does, through FTUAFClientSDK, ClientActivity and AsmActivity,
 * with the fingerprint sensor shadow and the AndroidKeyStore stand-in as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class UafClientFlowTest {

    /**
     * Its length is a multiple of four, so it is valid base64url; the refusal test appends one
     * character to break exactly that.
     */
    private static final String CHALLENGE = "c2VydmVyLWNoYWxsZW5nZS0xMjM0";

    private Activity host;
    private ShadowFingerprintManager sensor;
    private FTUAFClientSDK sdk;
    /**
     * Null until onUAFResult runs. run() clears it first so that a result left by an earlier
     * operation cannot pass for the current one.
     */
    private Integer resultCode;
    private String resultMessage;

    @Before
    public void setUp() {
        // The first test loads the "AndroidKeyStore" key store by name, so the provider must be in
        // place before any operation.
        AndroidKeyStoreProvider.install();
        // Statics survive between tests in one Robolectric sandbox. Dropping the singleton starts
        // each test with no stored registrations, which the refusal test's last check needs.
        ReflectionHelpers.setStaticField(RegistrationDatabase.class, "instance", null);
        // AsyncTask bodies run inline on the calling thread, so background work is done by the
        // time runStarted idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        FTUAFClientSDK.initSDK(host, new UAFCallback() {
            @Override
            public void onInitResult(int code, String message, FTUAFClientSDK s) {
                sdk = s;
            }

            @Override
            public void onUAFResult(int code, String message) {
                resultCode = code;
                resultMessage = message;
            }
        });
    }

    /**
     * Runs the activity the caller started for a result (touching the sensor when the fingerprint
     * dialog asks) until it finishes, then hands its result back to the caller.
     */
    private Intent runStarted(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, started.intent).setup().get();
        boolean touched = false;
        // This allows at most 100 rounds of 500 ms, 50 s of looper time, before the finish
        // assertion fails.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Fragment dialog = activity.getFragmentManager().findFragmentByTag("FingerprintAuthenticator");
            // A nested start is run to its end first, and its result handed back here, before this
            // activity continues.
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                runStarted(activity);
            } else if (dialog != null && dialog.isResumed() && !touched) {
                touched = true;
                sensor.authenticationSucceeds();
            }
        }
        assertTrue(cls.getSimpleName() + " did not finish", activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // Delivers onActivityResult to the caller, matched through the started intent, with the
        // finished activity's code and data.
        shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(), result);
        return result;
    }

    private void run(String op, String uafMessage) throws Exception {
        resultCode = null;
        if ("Reg".equals(op)) {
            sdk.uafRegister(host, uafMessage);
        } else if ("Auth".equals(op)) {
            sdk.uafAuth(host, uafMessage);
        } else {
            sdk.uafDereg(host, uafMessage);
        }
        runStarted(host);
        // Lets the caller's posted result reach onUAFResult before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no UAF result", resultCode);
    }

    private static String header(String op, String appID) {
        return "\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":\"" + appID
                + "\",\"serverData\":\"srv-data\"}";
    }

    private static String regRequest(String appID) {
        return regRequest(appID, "\"accepted\":[[{\"aaid\":[\"096E#0006\"]}]]");
    }

    private static String regRequest(String appID, String policy) {
        return "[{" + header("Reg", appID) + ",\"challenge\":\"" + CHALLENGE + "\",\"username\":\"alice\","
                + "\"policy\":{" + policy + "}}]";
    }

    private static String authRequest(String keyID) {
        return "[{" + header("Auth", "") + ",\"challenge\":\"" + CHALLENGE + "\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"096E#0006\"],\"keyIDs\":[\"" + keyID + "\"]}]]}}]";
    }

    /**
     * Splits a UAFV1TLV structure into its top-level tags; each value is kept with its own tag and
     * length in front, as signatures cover them.
     */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> map = new HashMap<>();
        int pos = 0;
        while (pos + 4 <= data.length) {
            // Tag and length are 16-bit little-endian: bytes 03 3E 10 00 give tag 0x3E03, length
            // 16 and a 20-byte entry.
            int tag = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
            int len = (data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8;
            // A repeated tag keeps only its last entry. A length past the end is zero-padded by
            // copyOfRange, not rejected.
            map.put(tag, Arrays.copyOfRange(data, pos, pos + 4 + len));
            pos += 4 + len;
        }
        return map;
    }

    private static byte[] value(byte[] tlv) {
        return Arrays.copyOfRange(tlv, 4, tlv.length);
    }

    private static Map<Integer, byte[]> assertion(String base64url) {
        // Decodes the base64url assertion, takes its first top-level entry and splits that entry's
        // value into its inner tags.
        return tlv(value(tlv(Base64.decode(base64url, Base64.URL_SAFE)).values().iterator().next()));
    }

    private static String sha256Hex(String s) throws Exception {
        // Gives the Arrays.toString form of the digest, so it is compared with the same form of
        // the hash in the assertion.
        return Arrays.toString(MessageDigest.getInstance("SHA-256").digest(s.getBytes("utf-8")));
    }

    @Test
    public void registerAuthenticateDeregisterWithFingerprint() throws Exception {
        Gson gson = new Gson();
        run("Reg", regRequest(""));
        assertEquals(resultMessage, 0, (int) resultCode);
        RegistrationResponse reg = gson.fromJson(resultMessage, RegistrationResponse[].class)[0];
        // the empty appID goes back empty; the final challenge carries the facet ID in its place
        assertEquals("", reg.header.appID);
        // fcParams is base64url JSON, and the hash in the key registration data is taken over this
        // encoded string, not the decoded JSON.
        FinalChallengeParams fc = gson.fromJson(new String(Base64.decode(reg.fcParams, Base64.URL_SAFE)),
                FinalChallengeParams.class);
        assertEquals(CHALLENGE, fc.challenge);
        assertEquals(fc.facetID, fc.appID);
        assertEquals("UAFV1TLV", reg.assertions[0].assertionScheme);

        Map<Integer, byte[]> regAssertion = assertion(reg.assertions[0].assertion);
        Map<Integer, byte[]> krd = tlv(value(regAssertion.get(0x3E03)));
        assertEquals("096E#0006", new String(value(krd.get(0x2E0B))));
        assertEquals(sha256Hex(reg.fcParams), Arrays.toString(value(krd.get(0x2E0A))));
        PublicKey publicKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(value(krd.get(0x2E0C))));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        // The signature covers the key registration data entry with its own tag and length, as
        // kept by tlv, and verifies with the key it carries.
        verifier.update(regAssertion.get(0x3E03));
        assertTrue("surrogate attestation", verifier.verify(value(tlv(value(regAssertion.get(0x3E08))).get(0x2E06))));
        String keyId = new String(value(krd.get(0x2E09)));
        // Requests name the key in base64url without padding or line breaks: "key-id-1" becomes
        // "a2V5LWlkLTE".
        String keyID = Base64.encodeToString(keyId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Registrations are stored under the facet ID, not under the request's empty appID.
        assertEquals(Arrays.asList(keyId), RegistrationDatabase.getInstance().getKeyIdsByAppId(fc.facetID));

        run("Auth", authRequest(keyID));
        assertEquals(resultMessage, 0, (int) resultCode);
        AuthenticationResponse auth = gson.fromJson(resultMessage, AuthenticationResponse[].class)[0];
        Map<Integer, byte[]> authAssertion = assertion(auth.assertions[0].assertion);
        Map<Integer, byte[]> signedData = tlv(value(authAssertion.get(0x3E04)));
        assertEquals(keyId, new String(value(signedData.get(0x2E09))));
        assertEquals(sha256Hex(auth.fcParams), Arrays.toString(value(signedData.get(0x2E0A))));
        verifier.initVerify(publicKey);
        verifier.update(authAssertion.get(0x3E04));
        assertTrue("assertion signed with the registered key", verifier.verify(value(authAssertion.get(0x2E06))));

        run("Dereg", "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"\"},"
                + "\"authenticators\":[{\"aaid\":\"096E#0006\",\"keyID\":\"" + keyID + "\"}]}]");
        assertEquals(0, (int) resultCode);
        // Deregistering the only key leaves the facet with no record, and the key itself leaves
        // the key store.
        assertNull(RegistrationDatabase.getInstance().getKeyIdsByAppId(fc.facetID));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias(keyId));
    }

    @Test
    public void registrationRefusalsReachTheAppAsItsCodes() throws Exception {
        // appID neither empty, the facet ID nor https: untrusted facet, app code 4
        run("Reg", regRequest("http://uaf.example/facets"));
        assertEquals(4, (int) resultCode);

        // disallowed wins over accepted and its code 16 is kept: app code 10 (already registered)
        run("Reg", regRequest("", "\"accepted\":[[{\"aaid\":[\"096E#0006\"]}]],"
                + "\"disallowed\":[{\"aaid\":[\"096E#0006\"]}]"));
        assertEquals(10, (int) resultCode);

        // a challenge one character past a multiple of four is no base64url: protocol error, app code 6
        run("Reg", regRequest("").replace(CHALLENGE, CHALLENGE + "A"));
        assertEquals(6, (int) resultCode);

        // no enrolled finger: the dialog reports 4, the ASM status 4, the client 18, app code 2
        sensor.setHasEnrolledFingerprints(false);
        // This setting lasts for this test only; each test gets a fresh shadow.
        run("Reg", regRequest(""));
        assertEquals(2, (int) resultCode);
        assertNull(RegistrationDatabase.getInstance().getRecords());
    }

    private Intent clientIntent(String intentType, String message) {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        // An explicit component is needed: runStarted builds the started activity from it.
        intent.setClassName(host, ClientActivity.class.getName());
        intent.putExtra("UAFIntentType", intentType);
        intent.putExtra("message", message);
        return intent;
    }

    @Test
    public void discoverAndCheckPolicyForCallingApp() throws Exception {
        host.startActivityForResult(clientIntent("DISCOVER", null), 1);
        Intent discovery = runStarted(host);
        // The default is -1, so a missing errorCode fails rather than reading as success.
        assertEquals(0, discovery.getShortExtra("errorCode", (short) -1));
        assertEquals("DISCOVER_RESULT", discovery.getStringExtra("UAFIntentType"));
        DiscoverData data = new Gson().fromJson(discovery.getStringExtra("discoveryData"), DiscoverData.class);
        assertEquals(1, data.availableAuthenticators.length);
        assertEquals("096E#0006", data.availableAuthenticators[0].aaid);

        host.startActivityForResult(clientIntent("CHECK_POLICY", new UAFMessage(regRequest("")).toJson()), 2);
        assertEquals(0, runStarted(host).getShortExtra("errorCode", (short) -1));

        host.startActivityForResult(clientIntent("CHECK_POLICY", new UAFMessage(regRequest("",
                "\"accepted\":[[{\"aaid\":[\"FFFF#0001\"]}]]")).toJson()), 3);
        Intent refused = runStarted(host);
        assertEquals(5, refused.getShortExtra("errorCode", (short) -1));
        assertEquals("CHECK_POLICY_RESULT", refused.getStringExtra("UAFIntentType"));
    }

    @Test
    public void registrationsAndUntypedRequestsAnswerTheCaller() throws Exception {
        host.startActivityForResult(clientIntent("GetRegistrations", null), 4);
        Intent registrations = runStarted(host);
        assertEquals(0, registrations.getShortExtra("errorCode", (short) -1));
        assertTrue(registrations.getStringExtra("message").contains("appRegs"));

        Intent untyped = clientIntent("DISCOVER", null);
        untyped.removeExtra("UAFIntentType");
        host.startActivityForResult(untyped, 5);
        assertEquals(6, runStarted(host).getShortExtra("errorCode", (short) -1));
    }
}
