/*
 * Wraps a lower-level com.zenlevex.ble.BleManager behind BleOperations as one shared instance that
 * adds the default Bluetooth adapter and a three-thread pool. initialize must run first: it
 * creates the pool and the inner manager, and checkReady stops most later operations until the
 * inner manager is set. getControlPointLength stores a length in a shared field, and register and
 * sign use that field both as a range gate and as the packet size, so the read must succeed before
 * either request. register and sign build packets through RegisterRequest or SignRequest, write
 * them to the command characteristic on the pool, and turn the device reply into response JSON for
 * the caller's callback.
 */
package com.zenlevex.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenlevex.ble.api.BleOperations;
import com.zenlevex.ble.api.OperationListener;
import com.zenlevex.ble.api.Result2;
import com.zenlevex.ble.api.ResultCode;
import com.zenlevex.ble.BleConfig;
import com.zenlevex.ble.SdkVersion.DataCallback;
import com.zenlevex.transport.error.BleException;
import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble.util.BytesUtil;
import com.zenlevex.ble.util.LogUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most operations answer through a callback rather than a return value: argument and readiness
 * errors are reported on the caller's thread, while results of queued work arrive on a pool thread
 * or from the inner manager.
 */
public class BleManager implements BleOperations {
    /**
     * Created lazily by getInstance and never cleared, not even by finalize.
     */
    private static BleManager sInstance = null;

    /**
     * Null until initialize and again after finalize; checkReady treats null as not ready, so
     * every delegating method depends on this field.
     */
    private com.zenlevex.ble.BleManager mBluetoothLE = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BleConfig mBleConfig = null;
    private BluetoothDevice mDevice = null;
    /**
     * Connect, bond, the control-point read, register and sign all run their blocking
     * inner-manager calls on this pool.
     */
    private ExecutorService mExecutorService = null;
    /**
     * Holds the most recent bond callback; the inner result is forwarded to this field rather than
     * to the argument, so a second bondDevice call made before the first finishes redirects the
     * first result to the newer callback.
     */
    private Callbacks.BondCallback bondCallback = null;

    /**
     * Zero means not yet read; register and sign accept only 1 to 512, and the value also becomes
     * the per-packet size passed to splitPackets and writeCharacteristic.
     */
    private int controlPointLength = 0;

    private BleManager(BleConfig config) {
        mBleConfig = config;
    }

    /**
     * The config from the first call is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static BleManager getInstance(BleConfig config) {
        if (sInstance == null) {
            sInstance = new BleManager(config);
        }
        return sInstance;
    }

    @Override
    public boolean initialize(Context context) {//初始化Ble
        // Each call makes a new fixed pool of three threads.
        mExecutorService = Executors.newFixedThreadPool(3);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // An inner manager kept from an earlier call is reused; it is still passed through init
        // below.
        if (mBluetoothLE == null) {
            mBluetoothLE = com.zenlevex.ble.BleManager.getInstance(mBleConfig);
        }

        boolean result = true;
        if (null == mBluetoothLE) {
            LogUtil.logDebug("test", "null == mBluetoothLE");
            result = false;
        } else {
            // Only BLE_OK counts as success; any other status makes initialize return false.
            int status = mBluetoothLE.init(mBleConfig);
            if (ResultCode.BLE_OK.getCode() != status) {//初始化失败直接返回false
                LogUtil.logDebug("test", "initialize fail");
                result = false;
            }
        }

        return result;
    }

    /**
     * Releases the inner manager and clears it, so checkReady fails until initialize runs again.
     */
    @Override
    public void finalize() {
        if (null != mBluetoothLE) {
            mBluetoothLE.release();
            mBluetoothLE = null;
        }
        if (null != mExecutorService) {
            LogUtil.log("test", "关闭线程池");
            // shutdown stops the pool from taking new tasks; tasks already queued are still
            // allowed to run.
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    @Override
    public void startScan(Context context, int duration, ScanCallbacks.ScanListener listener, OperationListener operationListener) {

        LogUtil.log("test", "scanLeDev");
        // When not ready, nothing is scanned and neither listener is called.
        if (!checkReady()) {
            LogUtil.logDebug("test", "checkEvm false");
            return;
        }

        // Restricts the scan to devices advertising the custom service.
        UUID[] filters = {BleUuids.customService};
        mBluetoothLE.startScan(filters, duration, listener, operationListener);
    }

    @Override
    public void stopScan(Context context, OperationListener operationListener) {

        LogUtil.log("test", "stopScanLeDev");
        // When not ready this returns without calling operationListener.
        if (checkReady()) {
            mBluetoothLE.stopScan(operationListener);
        }
    }

    @Override
    public void connectDevice(Context context, String deviceAddress, Callbacks.ConnectCallback callback) {
        LogUtil.log("test", "Connect Device");

        // callback must not be null, since every error path reports through it.
        if (context == null || deviceAddress == null) {
            callback.onConnectResult(new Result2(ResultCode.ERR_INVALID_ARGUMENTS.getCode(), "", ResultCode.ERR_INVALID_ARGUMENTS.toString()));
            return;
        }
        if (!checkReady()) {
            callback.onConnectResult(new Result2(ResultCode.ERR_UNINIT.getCode(), "", ResultCode.ERR_UNINIT.toString()));
        } else {

            // The address is looked up on the caller's thread; only the connect call itself is
            // moved to the pool.
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
            // The device is remembered before the connection is attempted.
            mDevice = device;
            final Result2<Boolean> result2 = new Result2<>();
            if (null == device) {
                result2.set(ResultCode.ERR_GET_DEVICE_FAILED.getCode(), false, ResultCode.ERR_GET_DEVICE_FAILED.toString());
                callback.onConnectResult(result2);
            } else {
                // The callback for this path runs on a pool thread.
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {

                        // connect blocks the pool thread until the inner manager returns a state
                        // code.
                        int state = mBluetoothLE.connect(device);
                        LogUtil.log("test", "connect func run state: " + state);
                        // The code is passed on unchanged, and data is always null; the message is
                        // set only on failure and otherwise keeps the default from Result2.
                        result2.code = state;
                        if (state != ResultCode.OPERATION_SUCCESS.getCode()) {
                            result2.message = "Connect Failed";
                        }
                        result2.data = null;
                        callback.onConnectResult(result2);

                    }
                });
            }
        }

    }

    @Override
    public void bondDevice(Context context, String deviceAddress, Callbacks.BondCallback callback) {
        LogUtil.log("test", "Bond Device");
        Result2<Boolean> result2 = new Result2<>();
        if (context == null || deviceAddress == null) {
            result2.set(ResultCode.ERR_INVALID_ARGUMENTS.getCode(), false, ResultCode.ERR_INVALID_ARGUMENTS.toString());
            callback.onBondResult(result2);
            return;
        }
        if (!checkReady()) {
            result2.set(ResultCode.ERR_UNINIT.getCode(), false, ResultCode.ERR_UNINIT.toString());
            callback.onBondResult(result2);


        } else {
            // Stored before the task is queued, because the inner callback reads the field and not
            // the argument.
            this.bondCallback = callback;
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Bonding is requested by address string; the device looked up in
                    // connectDevice is not used here.
                    mBluetoothLE.createBond(deviceAddress, new com.zenlevex.ble.api.Callbacks.BooleanCallback() {
                        @Override
                        public void onResult(Result2<Boolean> result) {
                            bondCallback.onBondResult(result);
                        }
                    });
                }
            });

        }
    }

    @Override
    public void getControlPointLength(Context context, Callbacks.ControlPointCallback callback) {
        LogUtil.log("test", "Get Control Point Length");
        final Result2<Integer> result2 = new Result2<>();

        // Runs when the read finishes and reports the length to the caller; the same
        // first-two-byte value fills both the field and the result.
        final DataCallback dataCallback = new DataCallback() {
            @Override
            public void onResult(int resultCode, byte[] data) {

                if (resultCode == ResultCode.OPERATION_SUCCESS.getCode() && data != null) {
                    // copyOfRange pads with zeros, so a one-byte reply still yields a two-byte
                    // array and no exception.
                    controlPointLength = BytesUtil.readShort(Arrays.copyOfRange(data, 0, 2));
                    result2.set(ResultCode.OPERATION_SUCCESS.getCode(), BytesUtil.readShort(Arrays.copyOfRange(data, 0, 2)), ResultCode.OPERATION_SUCCESS.toString());
                } else {
                    // A successful status that comes with null data also lands here, with data 0
                    // and the name of that status code.
                    result2.set(resultCode, 0, ResultCode.fromCode(resultCode).toString());
                }
                callback.onControlPointResult(result2);
            }

            @Override
            public void onData(byte[] bytes) {

                LogUtil.logDebug("test", "keep alive");

            }


        };

        // The readiness check runs after the callback is built, so it reports ERR_UNINIT
        // synchronously before anything is queued.
        if (!checkReady()) {
            result2.set(ResultCode.ERR_UNINIT.getCode(), 0, ResultCode.ERR_UNINIT.toString());
            callback.onControlPointResult(result2);
            return;
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared before the read, so a failed read leaves register and sign rejecting
                // requests instead of using an older length.
                controlPointLength = 0;
                int status = mBluetoothLE.readCharacteristic(BleUuids.customService, BleUuids.controlPointChar, dataCallback);
                // The caller is told here only when the read could not be started; otherwise
                // dataCallback reports.
                if (status != ResultCode.OPERATION_SUCCESS.getCode()) {
                    result2.code = status;
                    result2.message = ResultCode.fromCode(status).toString();
                    callback.onControlPointResult(result2);
                }
            }

        });
    }

    @Override
    public void register(Context context, String requestType, String requestId, String appId, String version, String challenge, String origin, Callbacks.RegisterCallback callback) {

        LogUtil.log("test", "Do Register");

        // Checks run in order: readiness first, then the control-point length, which needs a
        // successful getControlPointLength beforehand.
        if (!checkReady()) {
            callback.onResult(new Result2<>(ResultCode.ERR_UNINIT.getCode(), null, ResultCode.ERR_UNINIT.toString()));
        } else if (controlPointLength <= 0 || controlPointLength > 512) {
            Result2<byte[]> result2 = new Result2<>();
            result2.code = ResultCode.ERR_CTRL_POINT_LEN_EXP.getCode();
            result2.message = ResultCode.ERR_CTRL_POINT_LEN_EXP.toString();
            callback.onResult(result2);
        } else {
            // The stored length sets how many bytes go into each packet.
            final RegisterRequest request = new RegisterRequest(appId, challenge, origin, this.controlPointLength);

            // Packets are built on the caller's thread before the write is queued.
            final List<byte[]> packets = request.toPackets();
            LogUtil.logAll("test", "Command", packets);

            final Result2<String> result = new Result2<>();
            // Receives the device reply after the write and always ends by calling
            // callback.onResult with response JSON.
            final DataCallback dataCallback = new DataCallback() {
                @Override
                public void onResult(int resultCode, byte[] data) {

                    LogUtil.logBytes("test", "doRegister", data);

                    result.code = resultCode;
                    if (ResultCode.OPERATION_SUCCESS.getCode() == resultCode && data != null) {
                        result.message = "Register Success";
                        LogUtil.logDebug("test", "doRegister SUCCESS");
                        // Notifications are enabled on every successful reply that carries data,
                        // before its length is checked.
                        enableNotify();

                        // A two-byte reply is reported as ERR_REGISTER_FAILED; unlike in sign,
                        // those two bytes are kept and encoded into registrationData.
                        if (2 == data.length) {
                            result.code = ResultCode.ERR_REGISTER_FAILED.getCode();
                            result.message = ResultCode.ERR_REGISTER_FAILED.toString();
                        }
                    } else {//数据写入失败之类的错误
                        // Failure codes are turned into their names through ResultCode.fromCode.
                        result.message = ResultCode.fromCode(resultCode).toString();
                        if (data == null) {
                            data = new byte[0];
                        }
                    }

                    LogUtil.logBytes("test", "clientData", request.getClientData().getBytes());
                    // The response JSON is built on every path, including failures; a null data
                    // array is passed on as empty.
                    RegisterResponse response = new RegisterResponse(requestId, version, data, request.getClientData().getBytes());
                    LogUtil.logInfo("test", "RegisterResponse ：" + (response.getResponse()));
                    result.data = response.getResponse();
                    callback.onResult(result);
                }

                @Override
                public void onData(byte[] bytes) {
                    LogUtil.logDebug("test", "keep alive");
                }
            };

            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Every packet is written to the command characteristic with the stored length
                    // as packet size.
                    int status = mBluetoothLE.writeCharacteristic(BleUuids.customService, BleUuids.commandChar, packets, controlPointLength, true, dataCallback);
                    // The callback is called here only when the write could not be started;
                    // otherwise dataCallback reports the result.
                    if (status != ResultCode.OPERATION_SUCCESS.getCode()) {
                        result.code = status;
                        result.message = ResultCode.fromCode(status).toString();
                        callback.onResult(result);
                    }
                }
            });
        }

    }

    @Override
    public void sign(Context context, String requestType, String requestId, String appId, String version, String challenge, String origin, String keyHandle, Callbacks.RegisterCallback callback) {
        LogUtil.logDebug("test", "Do Sign");

        // Uses the same gates as register: readiness, then a control-point length from 1 to 512.
        if (!checkReady()) {
            callback.onResult(new Result2<>(ResultCode.ERR_UNINIT.getCode(), null, ResultCode.ERR_UNINIT.toString()));
        } else if (controlPointLength <= 0 || controlPointLength > 512) {
            Result2<byte[]> result2 = new Result2<>();
            result2.code = ResultCode.ERR_CTRL_POINT_LEN_EXP.getCode();
            result2.message = ResultCode.ERR_CTRL_POINT_LEN_EXP.toString();
            callback.onResult(result2);

        } else {
            // The key handle goes into the request bytes and is also echoed back in the response.
            final SignRequest request = new SignRequest(appId, challenge, origin, keyHandle, this.controlPointLength);

            final List<byte[]> packets = request.toPackets();
            LogUtil.logAll("test", "Command", packets);

            final Result2<String> result = new Result2<>();
            // Like register's callback, this always ends by calling callback.onResult with
            // response JSON, including on failure.
            final DataCallback dataCallback = new DataCallback() {
                @Override
                public void onResult(int resultCode, byte[] data) {

                    LogUtil.logBytes("test", "doSign", data);

                    result.code = resultCode;
                    if (ResultCode.OPERATION_SUCCESS.getCode() == resultCode && data != null) {
                        result.message = "Sign Success";

                        enableNotify();

                        // A two-byte reply is reported as ERR_REGISTER_FAILED and its bytes are
                        // dropped, so signatureData encodes an empty array.
                        if (2 == data.length) {
                            result.code = ResultCode.ERR_REGISTER_FAILED.getCode();
                            result.message = ResultCode.ERR_REGISTER_FAILED.toString();
                            data = new byte[0];
                        }
                    } else {
                        // A null reply on failure becomes an empty array so SignResponse can still
                        // encode it.
                        result.message = ResultCode.fromCode(resultCode).toString();
                        if (data == null) {
                            data = new byte[0];
                        }
                    }

                    LogUtil.logBytes("test", "clientData", request.getClientData().getBytes());
                    SignResponse response = new SignResponse(requestId, version, data, request.getClientData().getBytes(), keyHandle);
                    LogUtil.logInfo("test", "SignResponse : " + response.getResponse());
                    result.data = response.getResponse();
                    callback.onResult(result);
                }

                @Override
                public void onData(byte[] bytes) {
                    LogUtil.logDebug("test", "keep alive");
                    callback.onKeepAlive();
                }
            };
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The caller is called here only when the write could not be started;
                    // otherwise dataCallback reports.
                    int status = mBluetoothLE.writeCharacteristic(BleUuids.customService, BleUuids.commandChar, packets, controlPointLength, true, dataCallback);
                    if (status != ResultCode.OPERATION_SUCCESS.getCode()) {
                        result.code = status;
                        result.message = ResultCode.fromCode(status).toString();
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * Called from the register and sign reply callbacks; a BleException is printed and swallowed,
     * so a failed enable never changes the reported result.
     */
    private void enableNotify() {
        if (mBluetoothLE != null) {
            try {
                mBluetoothLE.enableNotification(BleUuids.customService, BleUuids.notifyChar, BleUuids.cccdDescriptor, false);
            } catch (BleException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns true only when both the shared instance and the inner manager are set; it does not
     * check whether init succeeded.
     */
    private boolean checkReady() {
        boolean result = false;
        if (null == sInstance) {
            LogUtil.logDebug("test", "null == sInstance");
        } else if (null == mBluetoothLE) {
            LogUtil.logDebug("test", "mBluetoothLE is null");
        } else {
            result = true;
        }
        return result;
    }


}
