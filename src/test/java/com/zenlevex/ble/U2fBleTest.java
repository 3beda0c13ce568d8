package com.zenlevex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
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
import com.zenlevex.ble2.BleUuids;
import com.zenlevex.ble2.Callbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import u2fkey.U2fKey;
import u2fkey.U2fKeyShadows;

/** Job 16: the U2F BLE key reached through BleManagerFactory, as CloudAuthController drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {U2fKeyShadows.Gatt.class, U2fKeyShadows.Device.class})
public class U2fBleTest {

    // ADDRESS is the simulated key. OTHER only ever shows up in a scan or in a failed connect.
    private static final String ADDRESS = "C0:FF:EE:00:16:01";
    private static final String OTHER = "C0:FF:EE:00:16:02";
    private static final String APP_ID = "https://u2f.example.test";

    // One queue per event name, so results that arrive on other threads are kept in order until
    // awaited.
    private final Map<String, BlockingQueue<Object>> events = new ConcurrentHashMap<>();
    private Context context;
    private BleManager sdk;
    private U2fKey key;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps process-wide singletons; each test is a fresh process for them.
        clearStatic(com.zenlevex.ble2.BleManager.class, "sInstance");
        clearStatic(com.zenlevex.ble.BleManager.class, "instance");
        clearStatic(com.zenlevex.transport.bluetooth.BleScanner.class, "instance");
        // A stale broadcast manager would keep the previous application's receivers.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        key = new U2fKey(ADDRESS);
        BleConfig config = new BleConfig();
        config.setContext(context);
        sdk = BleManagerFactory.getInstance(config);
        assertTrue(sdk.initialize(context));
        // GATT broadcasts are recorded as TRUE under their action name, so await returns
        // Boolean.TRUE for them.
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
        // Runs after requestsAfterFinalizeFailAsUninitialised has already finalized, so a second
        // finalize must be harmless.
        sdk.finalize();
    }

    @Test
    public void aKeyOutOfRangeFailsTheRegisterCallback() throws Exception {
        connectAndReadControlPoint();

        // The key goes out of range before the register request.
        key.disconnect();
        // Wait for the disconnect before registering, so the request meets a disconnected key
        // instead of racing it.
        assertEquals(Boolean.TRUE, await("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_DISCONNECTED"));
        sdk.register(context, "u2f_register_request", "req-4", APP_ID, "U2F_V2", "Y2g", APP_ID, recorder);
        Result2<?> failed = await("result");
        // Both the code and the message must carry ERR_BLE_DISCONNECTED.
        assertEquals(ResultCode.ERR_BLE_DISCONNECTED.getCode(), failed.code);
        assertEquals(ResultCode.ERR_BLE_DISCONNECTED.toString(), failed.message);
    }

    private void connectAndReadControlPoint() throws Exception {
        sdk.connectDevice(context, ADDRESS, recorder);
        // A connect result of 0 is success. The simulated key reports a control point length of
        // 20.
        assertEquals(0, ((Result2<?>) await("connect")).code);
        assertEquals(Boolean.TRUE, await("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_CONNECTED"));
        sdk.getControlPointLength(context, recorder);
        Result2<?> length = await("controlPoint");
        assertEquals(ResultCode.OPERATION_SUCCESS.getCode(), length.code);
        assertEquals(20, length.data);
    }

    @Test
    public void aFailedConnectDoesNotBarTheNextOne() throws Exception {
        // The first attempt goes to a key out of range, and the stack gives up on it (status 133).
        BluetoothDevice away = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:16:02");
        sdk.connectDevice(context, away.getAddress(), recorder);
        // Real time for the SDK's connect attempt to reach the GATT layer before the failure is
        // simulated.
        Thread.sleep(1000);
        shadowOf(away).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // The stack's status is passed through unchanged as the connect result code.
        assertEquals(133, ((Result2<?>) await("connect")).code);
        connectAndReadControlPoint();
    }

    @Test
    public void readsAndWritesLeaveNoThreadBehindAndNotificationsCanBeEnabled() throws Exception {
        connectAndReadControlPoint();
        register("req-5");
        // Snapshot taken after one register, so threads from setup and the first request are not
        // counted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        sdk.getControlPointLength(context, recorder);
        assertEquals(ResultCode.OPERATION_SUCCESS.getCode(), ((Result2<?>) await("controlPoint")).code);
        register("req-6");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Every thread started since the snapshot must have ended within 2 s.
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }

        // The register ends with notifications turned off; the GATT layer turns them on again.
        com.zenlevex.ble.BleManager.getInstance(null).enableNotification(BleUuids.customService,
                BleUuids.notifyChar, BleUuids.cccdDescriptor, true);
        // The newest GATT is the live one; earlier entries come from earlier connects.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatts.get(gatts.size() - 1)
                .getService(BleUuids.customService).getCharacteristic(BleUuids.notifyChar)
                .getDescriptor(BleUuids.cccdDescriptor).getValue());
    }

    private void register(String requestId) throws Exception {
        sdk.register(context, "u2f_register_request", requestId, APP_ID, "U2F_V2", "Y2g", APP_ID, recorder);
        assertEquals(ResultCode.OPERATION_SUCCESS.getCode(), ((Result2<?>) await("result")).code);
    }

    private final Recorder recorder = new Recorder();

    private class Recorder implements Callbacks.ConnectCallback, Callbacks.ControlPointCallback,
            Callbacks.RegisterCallback, ScanCallbacks.ScanListener, OperationListener {
        @Override public void onConnectResult(Result2<?> result) { record("connect", result); }
        @Override public void onControlPointResult(Result2<?> result) { record("controlPoint", result); }
        @Override public void onResult(Result2<?> result) { record("result", result); }
        @Override public void onKeepAlive() { }
        @Override public void onScanStart() { record("scanStart", true); }
        @Override public void onScanStop() { }
        @Override public void onOperation(int code, BleDevice device) { record("device", device.getAddress()); }
    }

    private void record(String event, Object value) {
        // computeIfAbsent lets record and await create the same queue, whichever runs first.
        events.computeIfAbsent(event, e -> new LinkedBlockingQueue<>()).add(value);
    }

    /** Waits for an event while the main looper and the clock run, as on a device. */
    @SuppressWarnings("unchecked")
    private <T> T await(String event) throws InterruptedException {
        BlockingQueue<Object> queue = events.computeIfAbsent(event, e -> new LinkedBlockingQueue<>());
        // At most 1000 rounds of a 10 ms poll plus 20 ms of looper time. That is about 10 s of
        // wall time and 20 s of simulated time.
        for (int i = 0; i < 1000; i++) {
            Object value = queue.poll(10, TimeUnit.MILLISECONDS);
            if (value != null) {
                return (T) value;
            }
            // Callbacks posted to the main looper and SDK timeouts only run while it is advanced.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        throw new AssertionError("no " + event);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // With the static cleared, the next getInstance builds a fresh singleton.
        field.set(null, null);
    }

    @Test
    public void aRequestWhileTheKeyIsBusyFailsItsCallback() throws Exception {
        connectAndReadControlPoint();

        sdk.register(context, "u2f_register_request", "req-5", APP_ID, "U2F_V2", "Y2g", APP_ID, recorder);
        // Sent right after the first, with no await between, so the first is still in progress.
        sdk.register(context, "u2f_register_request", "req-6", APP_ID, "U2F_V2", "Y2g", APP_ID, recorder);
        // The second request finds the key busy with the first and is refused at once.
        assertEquals(ResultCode.ERR_DEVICE_BUSY.getCode(), ((Result2<?>) await("result")).code);
        // The refusal does not cancel the first request; it still completes.
        assertEquals(ResultCode.OPERATION_SUCCESS.getCode(), ((Result2<?>) await("result")).code);
    }

    @Test
    public void requestsAfterFinalizeFailAsUninitialised() throws Exception {
        connectAndReadControlPoint();
        sdk.finalize();

        // After finalize every request still calls back, with ERR_UNINIT instead of being dropped.
        sdk.getControlPointLength(context, recorder);
        assertEquals(ResultCode.ERR_UNINIT.getCode(), ((Result2<?>) await("controlPoint")).code);
        sdk.register(context, "u2f_register_request", "req-7", APP_ID, "U2F_V2", "Y2g", APP_ID, recorder);
        assertEquals(ResultCode.ERR_UNINIT.getCode(), ((Result2<?>) await("result")).code);
        sdk.sign(context, "u2f_sign_request", "req-8", APP_ID, "U2F_V2", "Y2g", APP_ID, "a2V5", recorder);
        assertEquals(ResultCode.ERR_UNINIT.getCode(), ((Result2<?>) await("result")).code);
    }

    @Test
    public void aScanWithBluetoothOffStartsNothingAndOnReportsKeysWithoutMakerData() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Length-type-value entries: flags 0x06, then a 16-bit service UUID list holding 0xFFFD.
        // There is no manufacturer data.
        byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, (byte) 0xFD, (byte) 0xFF}; // flags, FIDO service
        ShadowBluetoothLeScanner air = Shadow.extract(adapter.getBluetoothLeScanner());
        air.addScanResult(new ScanResult(adapter.getRemoteDevice(OTHER), ScanRecord.parseFromBytes(advertisement), -60, 0));

        // With always-available scanning also off, a disabled adapter leaves no way to scan.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        sdk.startScan(context, 10, recorder, recorder);
        // Read the map directly: await would block for seconds and then throw, while this proves
        // no scanStart was ever recorded.
        assertNull(events.get("scanStart"));
        shadowOf(adapter).setEnabled(true);
        sdk.startScan(context, 10, recorder, recorder);
        assertEquals(Boolean.TRUE, await("scanStart"));
        // The two devices may arrive in either order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList(ADDRESS, OTHER)), new HashSet<>(Arrays.asList(await("device"), await("device"))));
    }
}
