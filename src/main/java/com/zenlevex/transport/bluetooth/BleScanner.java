/*
 * Runs Bluetooth LE device scans on the default adapter through one shared instance, either with
 * the legacy startLeScan callback, which can require a set of service UUIDs, or with the
 * BluetoothLeScanner using filters and settings. Each start stores the result listener, posts a
 * timed stop on a main-looper handler, sets scanning and tells stateListener; each stop cancels
 * that timer, clears scanning and tells stateListener again. Found devices are wrapped in
 * BleDevice and passed to deviceCallback on the main thread. setStateListener must be called
 * before any start or stop, since they call it without a null check.
 */
package com.zenlevex.transport.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.zenlevex.ble.api.OperationListener;
import com.zenlevex.ble.util.LogUtil;
import com.zenlevex.ble.BleDevice;
import com.zenlevex.ble.SdkVersion;
import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble.transport.bluetooth.record.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Single scanner around the default adapter. The constructor makes the legacy LeScanCallback, and
 * the API 21 ScanCallback too unless SdkVersion.isJellyBeanMr2ToKitKat.
 */
public class BleScanner {

    private final static String TAG = BleScanner.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static BleScanner instance;
    private OperationListener deviceCallback;
    /**
     * Shared by both scan paths; the timed stop acts only while it is true.
     */
    private boolean scanning = false;
    /**
     * Service UUIDs each legacy result must advertise; null or empty reports every device.
     */
    private UUID[] serviceUuids = null;
    private BluetoothAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback = null;
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private ScanCallbacks.ScanListener stateListener = null;
    /**
     * Holds only the latest timed stop, so a stop cancels the timer of the most recent start.
     */
    private Runnable stopRunnable = null;

    private BleScanner() {
        // Null on hardware without Bluetooth; every start and stop checks it.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (SdkVersion.isJellyBeanMr2ToKitKat) {
            initLegacyScan();
        } else {
            initLegacyScan();
            initLeScan();
        }
    }

    public static BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    private void notifyDevice(final BluetoothDevice device, final int rssi) {
        // Posting with no delay moves delivery onto the main thread whatever thread the scan
        // callback ran on; deviceCallback is read when the runnable runs, so it goes to the
        // listener of the latest start.
        handler.postDelayed(new Runnable() {

            public void run() {
                BleDevice bleDevice = new BleDevice(device, rssi);
                deviceCallback.onOperation(0, bleDevice);
            }
        }, 0);
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    private void initLegacyScan() {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                LogUtil.logInfo(TAG, "API 18: " + device.getName() + "  " + device.getAddress());
                if (serviceUuids == null || serviceUuids.length == 0) {
                    notifyDevice(device, rssi);
                } else {
                    // only report devices advertising all requested service UUIDs
                    ScanRecord record = ScanRecord.parseRecord(scanRecord);
                    // This local shadows the field; the requested UUIDs are reached as
                    // BleScanner.this.serviceUuids.
                    List<ParcelUuid> serviceUuids = record.getServiceUuids();
                    if (serviceUuids != null && serviceUuids.size() != 0) {
                        List<ParcelUuid> parcelUuids = new ArrayList<>();
                        for (UUID uuid : BleScanner.this.serviceUuids) {
                            parcelUuids.add(ParcelUuid.fromString(uuid.toString()));
                        }
                        // Compared as ParcelUuid values; example: asking for A and B matches a
                        // device advertising A, B and C but not one advertising only A. A device
                        // advertising no UUIDs is never reported while a filter is set.
                        if (serviceUuids.containsAll(parcelUuids)) {
                            notifyDevice(device, rssi);
                        }
                    }
                }
            }
        };
    }

    @SuppressLint("NewApi")
    private void initLeScan() {
        scanCallback = new ScanCallback() {

            // Batch results and failures are only logged; nothing reaches deviceCallback or
            // stateListener.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                LogUtil.logDebug(TAG, "onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                LogUtil.logDebug(TAG, "onScanFailed");
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                LogUtil.logInfo(TAG, "API 21: " + result.getDevice().getName() + "  "
                        + result.getDevice().getAddress());
                // Logs the raw record and the first manufacturer entry only; every result is
                // reported, any narrowing having been done by the filters given to startScan.
                if (result.getScanRecord() != null) {
                    LogUtil.logBytes(TAG, "ScanRecord:", result.getScanRecord().getBytes());
                    SparseArray<byte[]> data = result.getScanRecord().getManufacturerSpecificData();
                    LogUtil.logBytes(TAG, "Manufacturer SpecificData", data.size() > 0 ? data.valueAt(0) : null);
                }

                notifyDevice(result.getDevice(), result.getRssi());

            }
        };
    }

    /**
     * Start a scan which requires Bluetooth LE stack
     *
     * @param durationSecond scan timeout
     */
    public void startUnfilteredLegacyScan(int durationSecond, OperationListener callback) {
        // Null services clear the UUID filter, so every legacy result is reported.
        startLegacyScan(null, durationSecond, callback);
    }

    @SuppressLint("NewApi")
    public void startFilteredScan(final int durationInSeconds, List<ScanFilter> filters, ScanSettings scanSettings,
                                  OperationListener callback) {
        LogUtil.log(TAG, "startScan");
        // With Bluetooth off there is no LE scanner, and no scan is started.
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            this.deviceCallback = callback;
            adapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
            // The timed stop checks scanning so it does nothing if stopScan already ran.
            stopRunnable = new Runnable() {

                @Override
                public void run() {
                    if (scanning) {
                        stopScan();
                    }
                }
            };
            // Seconds to milliseconds: 10 seconds posts the stop 10000 ms later.
            handler.postDelayed(stopRunnable, durationInSeconds * 1000);
            scanning = true;
            stateListener.onScanStart();
        }
    }


    public void setStateListener(ScanCallbacks.ScanListener listener) {
        this.stateListener = listener;
    }

    public void startLegacyScan(UUID[] services, final int durationInSeconds, OperationListener callback) {
        LogUtil.log(TAG, "startLeScan");
        // Set before the scan starts so the first callback already sees the filter.
        serviceUuids = services;
        if (adapter != null) {
            deviceCallback = callback;
            adapter.startLeScan(leScanCallback);
            stopRunnable = new Runnable() {

                @Override
                public void run() {
                    if (scanning) {
                        LogUtil.logDebug(TAG, "时间到，停止扫描");
                        stopLegacyScan();
                    }
                }
            };
            handler.postDelayed(stopRunnable, durationInSeconds * 1000);
            scanning = true;
            stateListener.onScanStart();
        }
    }

    public void stopLegacyScan() {
        LogUtil.logDebug(TAG, "stop scan API 18");
        // Does nothing unless a scan is marked running, so a second stop does not call onScanStop
        // again.
        if (adapter != null && scanning) {
            adapter.stopLeScan(leScanCallback);
            if (stopRunnable != null) {
                // Removing the timer keeps it from firing after a manual stop.
                handler.removeCallbacks(stopRunnable);
            }
            scanning = false;
            stateListener.onScanStop();
        }
    }

    /**
     * High-power mode scan
     *
     * @param durationInSeconds scan duration in seconds
     */
    @SuppressLint("NewApi")
    public void startLowLatencyScan(int durationInSeconds, OperationListener callbacks) {
        // Report delay 0 delivers each result at once through onScanResult instead of in batches;
        // the empty filter list lets every device through.
        ScanSettings settings =
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
        List<ScanFilter> filters = new ArrayList<>();

        startFilteredScan(durationInSeconds, filters, settings, callbacks);
    }

    @SuppressLint("NewApi")
    public void stopScan() {
        // Unlike stopLegacyScan this does not check scanning, so onScanStop fires whenever an LE
        // scanner exists, even if no scan was running.
        if (adapter != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                if (stopRunnable != null) {
                    handler.removeCallbacks(stopRunnable);
                }
                scanning = false;
                stateListener.onScanStop();
            }
        }
    }

}
