/*
 * Connects a Bluetooth LE manager to a UI Handler. Public methods start scanning, bonding,
 * connecting, reading the control point length, registering and signing. Every manager callback is
 * turned into a Handler message whose what code tells the receiver what happened: 0 error, 3 scan
 * started, 31 scan stopped, 4 device found, 8 bond finished, 9 control point read, 10 register or
 * sign result. The same object is passed as the listener for every request.
 */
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

    /**
     * Changed only by onScanStart and onScanStop. startScan called twice before onScanStart
     * arrives still issues two scans.
     */
    private boolean scanning = false;
    private Context context;
    private Handler handler;
    BleManager bleManager;

    /**
     * Set from a successful onControlPointResult.
     */
    private int controlPointLength;

    public CloudAuthController(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        BleConfig config = new BleConfig();
        config.setContext(context);
        bleManager = BleManagerFactory.getInstance(config);
        bleManager.initialize(context);
    }

    public void startScan() {

        if (!scanning) {
            bleManager.startScan(context, 15, this, this);
        }
    }

    @Override
    public void onOperation(int type, BleDevice device) {
        // Each found device is posted as what 4 with the device as obj; the operation type is
        // ignored.
        handler.obtainMessage(4, device).sendToTarget();
    }

    public void bondDevice(BleDevice device) {
        // An already bonded device skips the request and reports what 8 with no obj, just like a
        // successful bond.
        if (device.isBonded()) {
            handler.sendEmptyMessage(8);
        } else {
            bleManager.bondDevice(context, device.getAddress(), this);
        }
    }

    @Override
    public void onConnectResult(Result2 result) {

        // Only failure is reported here, as what 0; a successful connect posts nothing from this
        // callback.
        if (ResultCode.OPERATION_SUCCESS.getCode() != result.code) {
            handler.sendEmptyMessage(0);
        }
    }

    public void connectDevice(String address) {
        bleManager.connectDevice(context, address, this);
    }

    public void startRegister(String requestId, String appId, String version, String challenge) {
        bleManager.register(context, "", requestId, appId, version, challenge, appId, this);
    }

    public void startSign(String requestId, String appId, String version, String challenge, String keyHandle) {
        bleManager.sign(context, "u2f_register_response", requestId, appId, version, challenge, appId, keyHandle, this);
    }

    public void stopScan() {
        if (scanning) {
            bleManager.stopScan(context, this);
            // onScanStop also posts 31, so the receiver may see it twice.
            handler.sendEmptyMessage(31);
        }
    }

    @Override
    public void onBondResult(Result2<?> result) {
        Message msg;
        // A null obj on what 8 means success; on failure obj carries the error message.
        if (ResultCode.OPERATION_SUCCESS.getCode() == result.code) {
            msg = handler.obtainMessage(8);

        } else {
            msg = handler.obtainMessage(8, result.message);
        }
        msg.sendToTarget();
    }


    public void readControlPointLength() {
        bleManager.getControlPointLength(context, this);
    }

    @Override
    public void onControlPointResult(Result2 result) {
        if (result.code == ResultCode.OPERATION_SUCCESS.getCode()) {
            // On success result.data must be an Integer; any other type makes the cast throw.
            this.controlPointLength = (Integer) result.data;
            handler.sendEmptyMessage(9);
        } else {
            handler.obtainMessage(0, result.message).sendToTarget();
        }
    }

    public void release() {
        if (scanning) {
            stopScan();
        }
        if (bleManager != null) {
            bleManager.finalize();
        }

    }

    @Override
    public void onResult(Result2<?> result) {
        Message msg;
        if (ResultCode.OPERATION_SUCCESS.getCode() == result.code) {
            // Register and sign both end here. arg1 is 0 with the data on success, or the result
            // code with the message on failure.
            msg = handler.obtainMessage(10, 0, 0, result.data);
        } else {
            msg = handler.obtainMessage(10, result.code, 0, result.message);
        }
        msg.sendToTarget();
    }

    @Override
    public void onScanStart() {
        scanning = true;
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onScanStop() {
        scanning = false;
        handler.sendEmptyMessage(31);
    }

    @Override
    public void onKeepAlive() {
        Log.i("test", ".........updateUI");
    }
}
