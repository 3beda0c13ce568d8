package com.zenlevex.ble.api;

import android.content.Context;

import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble2.Callbacks;

/**
 * Lifecycle contract: initialize before any device call, finalize to release resources.
 */
public interface BleManager {

    /**
     * 停止扫描
     *
     * @param context
     */
    void stopScan(Context context, OperationListener listener);

    /**
     * 释放资源
     */
    void finalize();

    /**
     * 初始化
     *
     * @param context
     * @return
     */
    boolean initialize(Context context);

    /**
     * 蓝牙连接
     *
     * @param context
     * @param address
     * @param callback
     */
    void connectDevice(Context context, String address, Callbacks.ConnectCallback callback);

    /**
     * 蓝牙配对
     *
     * @param context
     * @param deviceAddress
     * @param callback
     */
    void bondDevice(Context context, String deviceAddress, Callbacks.BondCallback callback);

    /**
     * 注册
     *
     * @param context
     * @param requestType
     * @param requestId
     * @param appId
     * @param version
     * @param challenge
     * @param origin
     * @param callback
     */
    void register(Context context,
                  String requestType,
                  String requestId,
                  String appId,
                  String version,
                  String challenge,
                  String origin,
                  Callbacks.RegisterCallback callback);

    /**
     * 认证
     *
     * @param context
     * @param requestType
     * @param requestId
     * @param appId
     * @param version
     * @param challenge
     * @param origin
     * @param keyHandle
     * @param callback
     */
    void sign(Context context,
              String requestType,
              String requestId,
              String appId,
              String version,
              String challenge,
              String origin,
              String keyHandle,
              Callbacks.RegisterCallback callback);

    /**
     * Reads the control point length from the device.
     */
    void getControlPointLength(Context context, Callbacks.ControlPointCallback controlPointCallback);

    /**
     * Duration is passed through unchecked; scan results go to listener and business events to
     * operationListener.
     */
    void startScan(Context context, int duration, ScanCallbacks.ScanListener listener, OperationListener operationListener);
}
