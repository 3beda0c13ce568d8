package com.zenlevex.ble.core;

import android.content.Context;

import com.zenlevex.ble.BleConfig;
import com.zenlevex.ble.api.BleManager;
import com.zenlevex.ble.api.BleOperations;
import com.zenlevex.ble.api.OperationListener;
import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble2.Callbacks;

/**
 * Gives the app the facade over the U2F BLE manager; the facade's method names map onto the
 * manager's as noted on each method.
 */
public class BleManagerFactory {

    public static BleManager getInstance(BleConfig config) {
        final BleOperations manager = com.zenlevex.ble2.BleManager.getInstance(config);
        return new BleManager() {
            // stops the scan
            @Override
            public void initialize(Context context, OperationListener listener) {
                manager.stopScan(context, listener);
            }

            @Override
            public void finalize() {
                manager.finalize();
            }

            // initializes the manager
            @Override
            public boolean isSupported(Context context) {
                return manager.initialize(context);
            }

            @Override
            public void connectDevice(Context context, String address, Callbacks.ConnectCallback callback) {
                manager.connectDevice(context, address, callback);
            }

            // bonds the device
            @Override
            public void disconnectDevice(Context context, String deviceAddress, Callbacks.BondCallback callback) {
                manager.bondDevice(context, deviceAddress, callback);
            }

            @Override
            public void register(Context context, String account, String company, String deviceAddress, String serverUrl, String proxy, String registerData, Callbacks.RegisterCallback callback) {
                manager.register(context, account, company, deviceAddress, serverUrl, proxy, registerData, callback);
            }

            @Override
            public void sign(Context context, String account, String company, String deviceAddress, String applicationId, String serverUrl, String proxy, String signData, Callbacks.RegisterCallback callback) {
                manager.sign(context, account, company, deviceAddress, applicationId, serverUrl, proxy, signData, callback);
            }

            // reads the control point length
            @Override
            public void bondDevice(Context context, Callbacks.ControlPointCallback controlPointCallback) {
                manager.getControlPointLength(context, controlPointCallback);
            }

            @Override
            public void startScan(Context context, int duration, ScanCallbacks.ScanListener listener, OperationListener operationListener) {
                manager.startScan(context, duration, listener, operationListener);
            }
        };
    }
}
