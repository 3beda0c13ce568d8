package com.zenlevex.ble.api;

import android.content.Context;

import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble2.Callbacks;

/**
 * Lifecycle contract: initialize before any device call, finalize to release resources.
 */
public interface BleManager {

    /**
     * 初始化
     *
     * @param context
     */
    void initialize(Context context, OperationListener listener);

    /**
     * 释放资源
     */
    void finalize();

    /**
     * 是否支持BLE通信
     *
     * @param activity
     * @return
     */
    boolean isSupported(Context activity);

    /**
     * 蓝牙配对
     *
     * @param context
     * @param address
     * @param callback
     */
    void connectDevice(Context context, String address, Callbacks.ConnectCallback callback);

    /**
     * 蓝牙解绑
     *
     * @param context
     * @param deviceAddress
     * @param callback
     */
    void disconnectDevice(Context context, String deviceAddress, Callbacks.BondCallback callback);

    /**
     * 注册
     *
     * @param context
     * @param account
     * @param company
     * @param deviceAddress
     * @param serverUrl
     * @param proxy
     * @param registerData
     * @param callback
     */
    void register(Context context,
                  String account,
                  String company,
                  String deviceAddress,
                  String serverUrl,
                  String proxy,
                  String registerData,
                  Callbacks.RegisterCallback callback);

    /**
     * 认证
     *
     * @param context
     * @param account
     * @param company
     * @param deviceAddress
     * @param applicationId
     * @param serverUrl
     * @param proxy
     * @param signData
     * @param callback
     */
    void sign(Context context,
              String account,
              String company,
              String deviceAddress,
              String applicationId,
              String serverUrl,
              String proxy,
              String signData,
              Callbacks.RegisterCallback callback);

    /**
     * Sets the receiver for control point data from the device.
     */
    void bondDevice(Context context, Callbacks.ControlPointCallback controlPointCallback);

    /**
     * Duration is passed through unchecked; scan results go to listener and business events to
     * operationListener.
     */
    void startScan(Context context, int duration, ScanCallbacks.ScanListener listener, OperationListener operationListener);
}
