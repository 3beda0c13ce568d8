package com.zenlevex.ble.core;

import android.content.Context;

import com.zenlevex.ble.BleConfig;
import com.zenlevex.ble.api.BleManager;
import com.zenlevex.ble.api.BleOperations;
import com.zenlevex.ble.api.OperationListener;
import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble2.Callbacks;

/**
 * Gives the app the facade over the U2F BLE manager.
 */
public class BleManagerFactory {

    public static BleManager getInstance(BleConfig config) {
        // Every call builds a new wrapper around the manager fetched here, which is captured once
        // per wrapper.
        final BleOperations manager = com.zenlevex.ble2.BleManager.getInstance(config);
        // Pure delegation: no argument checks and no thread switching, so callbacks arrive however
        // the ble2 manager delivers them.
        return new BleManager() {
            @Override
            public void stopScan(Context context, OperationListener listener) {
                manager.stopScan(context, listener);
            }

            @Override
            public void finalize() {
                // This overrides Object.finalize, so the garbage collector may also call it when
                // the wrapper is collected, forwarding to the captured manager.
                manager.finalize();
            }

            @Override
            public boolean initialize(Context context) {
                return manager.initialize(context);
            }

            @Override
            public void connectDevice(Context context, String address, Callbacks.ConnectCallback callback) {
                manager.connectDevice(context, address, callback);
            }

            @Override
            public void bondDevice(Context context, String deviceAddress, Callbacks.BondCallback callback) {
                manager.bondDevice(context, deviceAddress, callback);
            }

            @Override
            public void register(Context context, String requestType, String requestId, String appId, String version, String challenge, String origin, Callbacks.RegisterCallback callback) {
                manager.register(context, requestType, requestId, appId, version, challenge, origin, callback);
            }

            @Override
            public void sign(Context context, String requestType, String requestId, String appId, String version, String challenge, String origin, String keyHandle, Callbacks.RegisterCallback callback) {
                manager.sign(context, requestType, requestId, appId, version, challenge, origin, keyHandle, callback);
            }

            @Override
            public void getControlPointLength(Context context, Callbacks.ControlPointCallback controlPointCallback) {
                manager.getControlPointLength(context, controlPointCallback);
            }

            @Override
            public void startScan(Context context, int duration, ScanCallbacks.ScanListener listener, OperationListener operationListener) {
                manager.startScan(context, duration, listener, operationListener);
            }
        };
    }
}
