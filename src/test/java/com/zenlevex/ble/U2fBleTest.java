package com.zenlevex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlevex.ble.api.BleManager;
import com.zenlevex.ble.api.OperationListener;
import com.zenlevex.ble.api.Result2;
import com.zenlevex.ble.api.ResultCode;
import com.zenlevex.ble.core.BleManagerFactory;
import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble2.Callbacks;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import u2fkey.U2fKey;
import u2fkey.U2fKeyShadows;

/** Job 16: the U2F BLE key reached through BleManagerFactory, as CloudAuthController drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {U2fKeyShadows.Gatt.class, U2fKeyShadows.Device.class})
public class U2fBleTest {

    private static final String ADDRESS = "C0:FF:EE:00:16:01";
    private static final String APP_ID = "https://u2f.example.test";
    private static final byte[] P256_SPKI_PREFIX = hex("3059301306072a8648ce3d020106082a8648ce3d030107034200");

    private final Map<String, BlockingQueue<Object>> events = new ConcurrentHashMap<>();
    private final AtomicInteger keepAlives = new AtomicInteger();
    private Context context;
    private BleManager sdk;
    private U2fKey key;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps process-wide singletons; each test is a fresh process for them.
        clearStatic(com.zenlevex.ble2.BleManager.class, "sInstance");
        clearStatic(com.zenlevex.ble.BleManager.class, "instance");
        clearStatic(com.zenlevex.transport.bluetooth.BleScanner.class, "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        key = new U2fKey(ADDRESS);
        BleConfig config = new BleConfig();
        config.setContext(context);
        sdk = BleManagerFactory.getInstance(config);
        assertTrue(sdk.isSupported(context));
        IntentFilter filter = new IntentFilter("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_CONNECTED");
        filter.addAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_DISCONNECTED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                record(intent.getAction(), true);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        sdk.finalize();
    }

    @Test
    public void scanBondConnectRegisterAndSign() throws Exception {
        sdk.startScan(context, 15, recorder, recorder);
        BleDevice device = await("device");
        assertEquals(ADDRESS, device.getAddress());
        assertEquals(Boolean.TRUE, await("scanStart"));
        sdk.initialize(context, recorder); // the facade's stop-scan
        assertEquals(Boolean.TRUE, await("scanStop"));

        assertFalse(device.isBonded());
        sdk.disconnectDevice(context, ADDRESS, recorder); // the facade's bond
        Result2<?> bond = await("bond");
        assertEquals(ResultCode.OPERATION_SUCCESS.getCode(), bond.code);
        assertTrue(device.isBonded());

        connectAndReadControlPoint();

        String challenge = "Y2hhbGxlbmdlLXJlZ2lzdGVy";
        sdk.register(context, "u2f_register_request", "req-1", APP_ID, "U2F_V2", challenge, APP_ID, recorder);
        Result2<?> registered = await("result");
        assertEquals(registered.message, 0, registered.code);
        JSONObject response = new JSONObject((String) registered.data);
        assertEquals("u2f_register_response", response.getString("type"));
        assertEquals("req-1", response.getString("requestId"));
        JSONObject data = response.getJSONObject("responseData");
        byte[] clientData = Base64.getUrlDecoder().decode(data.getString("clientData"));
        JSONObject client = new JSONObject(new String(clientData, StandardCharsets.UTF_8));
        assertEquals("navigator.id.finishEnrollment", client.getString("typ"));
        assertEquals(challenge, client.getString("challenge"));

        byte[] reg = Base64.getUrlDecoder().decode(data.getString("registrationData"));
        assertEquals(0x05, reg[0]);
        byte[] publicKey = Arrays.copyOfRange(reg, 1, 66);
        byte[] keyHandle = Arrays.copyOfRange(reg, 67, 67 + (reg[66] & 0xFF));
        int certStart = 67 + keyHandle.length;
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(reg, certStart, reg.length - certStart));
        byte[] attestation = Arrays.copyOfRange(reg, certStart + cert.getEncoded().length, reg.length);
        assertTrue(verify(cert.getPublicKey(), attestation,
                new byte[]{0}, sha256(APP_ID), sha256(clientData), keyHandle, publicKey));

        String handle = Base64.getUrlEncoder().withoutPadding().encodeToString(keyHandle);
        sdk.sign(context, "u2f_sign_request", "req-2", APP_ID, "U2F_V2", "c2lnbi1jaGFsbGVuZ2U", APP_ID, handle, recorder);
        Result2<?> signed = await("result");
        assertEquals(signed.message, 0, signed.code);
        JSONObject signData = new JSONObject((String) signed.data).getJSONObject("responseData");
        assertEquals(handle, signData.getString("keyHandle"));
        byte[] signClientData = Base64.getUrlDecoder().decode(signData.getString("clientData"));
        assertEquals("navigator.id.getAssertion",
                new JSONObject(new String(signClientData, StandardCharsets.UTF_8)).getString("typ"));
        byte[] sig = Base64.getUrlDecoder().decode(signData.getString("signatureData"));
        assertEquals(0x01, sig[0]); // user present
        assertTrue(keepAlives.get() > 0);
        PublicKey userKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(concat(P256_SPKI_PREFIX, publicKey)));
        assertTrue(verify(userKey, Arrays.copyOfRange(sig, 5, sig.length),
                sha256(APP_ID), Arrays.copyOfRange(sig, 0, 5), sha256(signClientData)));
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        connectAndReadControlPoint();

        // A key handle the key never issued: it answers with a bare status word.
        sdk.sign(context, "u2f_sign_request", "req-3", APP_ID, "U2F_V2", "Y2g", APP_ID, "AAAAAAAAAAA", recorder);
        Result2<?> refused = await("result");
        assertEquals(ResultCode.ERR_REGISTER_FAILED.getCode(), refused.code);
        JSONObject refusedData = new JSONObject((String) refused.data).getJSONObject("responseData");
        assertEquals("", refusedData.getString("signatureData"));

        // The key goes out of range before the register request.
        key.disconnect();
        assertEquals(Boolean.TRUE, await("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_DISCONNECTED"));
        sdk.register(context, "u2f_register_request", "req-4", APP_ID, "U2F_V2", "Y2g", APP_ID, recorder);
        Result2<?> failed = await("result");
        assertEquals(ResultCode.ERR_BLE_DISCONNECTED.getCode(), failed.code);
        assertEquals(ResultCode.ERR_BLE_DISCONNECTED.toString(), failed.message);
    }

    private void connectAndReadControlPoint() throws Exception {
        sdk.connectDevice(context, ADDRESS, recorder);
        assertEquals(0, ((Result2<?>) await("connect")).code);
        assertEquals(Boolean.TRUE, await("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_CONNECTED"));
        sdk.bondDevice(context, recorder); // the facade's control point read
        Result2<?> length = await("controlPoint");
        assertEquals(ResultCode.OPERATION_SUCCESS.getCode(), length.code);
        assertEquals(20, length.data);
    }

    private final Recorder recorder = new Recorder();

    private class Recorder implements ScanCallbacks.ScanListener, OperationListener, Callbacks.ConnectCallback,
            Callbacks.BondCallback, Callbacks.ControlPointCallback, Callbacks.RegisterCallback {
        @Override public void onScanStart() { record("scanStart", true); }
        @Override public void onScanStop() { record("scanStop", true); }
        @Override public void onOperation(int eventCode, BleDevice device) { record("device", device); }
        @Override public void onConnectResult(Result2<?> result) { record("connect", result); }
        @Override public void onBondResult(Result2<?> result) { record("bond", result); }
        @Override public void onControlPointResult(Result2<?> result) { record("controlPoint", result); }
        @Override public void onResult(Result2<?> result) { record("result", result); }
        @Override public void onKeepAlive() { keepAlives.incrementAndGet(); }
    }

    private void record(String event, Object value) {
        events.computeIfAbsent(event, e -> new LinkedBlockingQueue<>()).add(value);
    }

    /** Waits for an event while the main looper and the clock run, as on a device. */
    @SuppressWarnings("unchecked")
    private <T> T await(String event) throws InterruptedException {
        BlockingQueue<Object> queue = events.computeIfAbsent(event, e -> new LinkedBlockingQueue<>());
        for (int i = 0; i < 1000; i++) {
            Object value = queue.poll(10, TimeUnit.MILLISECONDS);
            if (value != null) {
                return (T) value;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        throw new AssertionError("no " + event);
    }

    private static boolean verify(PublicKey publicKey, byte[] signature, byte[]... parts) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        for (byte[] part : parts) {
            verifier.update(part);
        }
        return verifier.verify(signature);
    }

    private static byte[] sha256(Object value) throws Exception {
        byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
