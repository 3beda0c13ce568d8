package com.zenlevex.ble.api;

import android.content.Context;

import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble2.Callbacks;

/**
 * The U2F-over-BLE operations of com.zenlevex.ble2.BleManager.
 */
public interface BleOperations {

    boolean initialize(Context context);

    void finalize();

    void startScan(Context context, int duration, ScanCallbacks.ScanListener listener, OperationListener operationListener);

    void stopScan(Context context, OperationListener operationListener);

    void connectDevice(Context context, String deviceAddress, Callbacks.ConnectCallback callback);

    void bondDevice(Context context, String deviceAddress, Callbacks.BondCallback callback);

    void getControlPointLength(Context context, Callbacks.ControlPointCallback callback);

    /**
     * The U2F request fields are passed as strings. The result comes back through the callback.
     */
    void register(Context context, String requestType, String requestId, String appId, String version, String challenge, String origin, Callbacks.RegisterCallback callback);

    /**
     * sign reports through a RegisterCallback, the same type register uses.
     */
    void sign(Context context, String requestType, String requestId, String appId, String version, String challenge, String origin, String keyHandle, Callbacks.RegisterCallback callback);
}
