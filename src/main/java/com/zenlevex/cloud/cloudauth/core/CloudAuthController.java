package com.zenlevex.cloud.cloudauth.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenlevex.ble.api.BleManager;
import com.zenlevex.ble.api.OperationListener;
import com.zenlevex.ble.api.Result2;
import com.zenlevex.ble.api.ResultCode;
import com.zenlevex.ble.core.BleManagerFactory;
import com.zenlevex.ble2.Callbacks;
import com.zenlevex.ble.BleConfig;
import com.zenlevex.ble.BleDevice;
import com.zenlevex.ble.device.scan.ScanCallbacks;

public class CloudAuthController implements ScanCallbacks.ScanListener, Callbacks.ConnectCallback, Callbacks.BondCallback, Callbacks.ControlPointCallback, Callbacks.RegisterCallback, OperationListener {

    private boolean running = false;
    private Context context;
    private Handler handler;
    BleManager faceSdk;

    private int resultCode;

    public CloudAuthController(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        BleConfig config = new BleConfig();
        config.setContext(context);
        faceSdk = BleManagerFactory.getInstance(config);
        faceSdk.isSupported(context);
    }

    public void startDetection() {

        if (!running) {
            faceSdk.startScan(context, 15, this, this);
        }
    }

    @Override
    public void onOperation(int type, BleDevice device) {
        handler.obtainMessage(4, device).sendToTarget();
    }

    public void handleResult(BleDevice device) {
        if (device.isBonded()) {
            handler.sendEmptyMessage(8);
        } else {
            faceSdk.disconnectDevice(context, device.getAddress(), this);
        }
    }

    @Override
    public void onConnectResult(Result2 result) {

        if (ResultCode.OPERATION_SUCCESS.getCode() != result.code) {
            handler.sendEmptyMessage(0);
        }
    }

    public void sendRequest(String address) {
        faceSdk.connectDevice(context, address, this);
    }

    public void startRegister(String idType, String pinCode, String otpCode, String message) {
        faceSdk.register(context, "", idType, pinCode, otpCode, message, pinCode, this);
    }

    public void startU2fRegister(String idType, String pinCode, String challenge, String application, String otpCode) {
        faceSdk.sign(context, "u2f_register_response", idType, pinCode, challenge, application, pinCode, otpCode, this);
    }

    public void stopDetection() {
        if (running) {
            faceSdk.initialize(context, this);
            handler.sendEmptyMessage(31);
        }
    }

    @Override
    public void onBondResult(Result2<?> result) {
        Message msg;
        if (ResultCode.OPERATION_SUCCESS.getCode() == result.code) {
            msg = handler.obtainMessage(8);

        } else {
            msg = handler.obtainMessage(8, result.message);
        }
        msg.sendToTarget();
    }


    public void queryStatus() {
        faceSdk.bondDevice(context, this);
    }

    @Override
    public void onControlPointResult(Result2 result) {
        if (result.code == ResultCode.OPERATION_SUCCESS.getCode()) {
            this.resultCode = (Integer) result.data;
            handler.sendEmptyMessage(9);
        } else {
            handler.obtainMessage(0, result.message).sendToTarget();
        }
    }

    public void release() {
        if (running) {
            stopDetection();
        }
        if (faceSdk != null) {
            faceSdk.finalize();
        }

    }

    @Override
    public void onResult(Result2<?> result) {
        Message msg;
        if (ResultCode.OPERATION_SUCCESS.getCode() == result.code) {
            msg = handler.obtainMessage(10, 0, 0, result.data);
        } else {
            msg = handler.obtainMessage(10, result.code, 0, result.message);
        }
        msg.sendToTarget();
    }

    @Override
    public void onScanStart() {
        running = true;
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onScanStop() {
        running = false;
        handler.sendEmptyMessage(31);
    }

    @Override
    public void onKeepAlive() {
        Log.i("test", ".........updateUI");
    }
}
