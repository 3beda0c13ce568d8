/*
 * Keeps one process-wide manager that wraps a GATT connection and a BLE scanner for scanning,
 * connecting, bonding, and reading or writing characteristics. getInstance creates it; init then
 * builds the worker thread, scanner and connection and registers the bond and pairing receivers,
 * and release undoes that. Connect, read, write and scan calls need init to have run first. Reads
 * and writes share a static busy flag under busyLock, so only one runs at a time. Each one blocks
 * the calling thread while it waits and then reports its outcome through the caller's
 * DataCallback. Bond results arrive by broadcast and go to the callback stored by createBond.
 */
package com.zenlevex.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.zenlevex.ble.api.Callbacks;
import com.zenlevex.ble.api.OperationListener;
import com.zenlevex.ble.api.Result2;
import com.zenlevex.ble.api.ResultCode;
import com.zenlevex.transport.error.BleException;
import com.zenlevex.ble.gatt.BleConnection;
import com.zenlevex.ble.gatt.GattConnection;
import com.zenlevex.transport.bluetooth.BleScanner;
import com.zenlevex.ble.device.scan.ScanCallbacks;
import com.zenlevex.ble.util.LogUtil;
import com.zenlevex.ble2.BleUuids;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 用于Ble设备接入
 *
 */
public class BleManager extends BleManagerBase
{
    private static final String TAG = BleManager.class.getSimpleName();

    /**
     * Stays Integer.MIN_VALUE until getInstance is called with no config or no context, which sets
     * it to -1.
     */
    private static int initResult = Integer.MIN_VALUE;
    /**
     * The busy state, read and changed only while holding busyLock.
     */
    private static boolean busyFlag = false;
    /**
     * Guards busyFlag and also serialises instance creation in getInstance.
     */
    private static final Object busyLock = new Object();
    private Handler mainHandler = null;
    private Handler workHandler = null;
    private HandlerThread workThread = null;
    private BleConfig bleConfig = null;
    private BleConnection connection = null;
    private BleScanner scanner = null;
    private Callbacks.BooleanCallback bondCallback = null;
    private static BleManager instance = null;

    private BleManager(BleConfig config)
    {
        super(config);
        this.bleConfig = config;
        pairingReceiver.setOrderedHint(false);
    }

    /**
     * Returns the single instance, creating it on the first call that brings a config with a
     * context. The second null check inside the lock stops two threads from both creating it. Once
     * an instance exists, later configs are ignored; with no instance, a missing config or context
     * gives null.
     */
    public static BleManager getInstance(BleConfig config)
    {
        if (instance == null)
        {
            synchronized (busyLock)
            {
                if (config != null && config.getContext() != null)
                {
                    if (instance == null)
                    {
                        instance = new BleManager(config);
                    }
                }
                else
                {
                    initResult = -1;
                }
            }
        }
        return instance;
    }

    public int connect(BluetoothDevice device)
    {
        if (device == null)
        {
            // A null device is rejected here. Otherwise the connection's own code is returned, and
            // init must have run, or connection is null.
            return ResultCode.ERR_INVALID_ARGUMENTS.getCode();
        }
        return connection.connect(device);
    }

    public int createBond(String address, Callbacks.BooleanCallback callback)
    {
        if (address == null || address.isEmpty() || callback == null)
        {
            return ResultCode.ERR_INVALID_ARGUMENTS.getCode();
        }
        // The callback replaces any earlier one and is kept after use; bondReceiver reports the
        // outcome to it later.
        bondCallback = callback;
        // 0 means the bond request was started and 1 that it was refused. The bond result itself
        // arrives by broadcast.
        return connection.bond(address) ? 0 : 1;
    }

    /**
     * 读取特征值
     */
    public int readCharacteristic(UUID service, UUID characteristic, final SdkVersion.DataCallback callback)
    {
        if (service == null || characteristic == null)
        {
            // -1 for a missing UUID is returned before the busy flag is touched, so it never
            // blocks other calls.
            return -1;
        }
        final CharacteristicReader reader = new CharacteristicReader();
        // Checking and setting the flag in one locked block lets only one read or write proceed. A
        // second caller gets ERR_DEVICE_BUSY at once instead of waiting.
        synchronized (busyLock)
        {
            if (busyFlag)
            {
                return ResultCode.ERR_DEVICE_BUSY.getCode();
            }
            busyFlag = true;
        }
        byte[] data;
        // Set true once finish has cleared the flag and called back, so the finally block knows
        // not to clear it again.
        boolean released = false;
        try
        {
            boolean success = connection.readCharacteristic(service, characteristic, reader);
            Log.e(TAG,"readCharacteristicValue: " + success);
            if (success)
            {
                // Blocks this thread for up to 5000 ms. A TimeoutException from the wait is
                // reported below as ERR_OPERATION_TIMEOUT.
                data = reader.awaitData(5000, TimeUnit.MILLISECONDS);
                if (data == null)
                {
                    LogUtil.logDebug(TAG, "未读到数据");
                    released = finish(callback, ResultCode.ERR_OPERATION_TIMEOUT.getCode(), null);
                    // The callback gets the timeout code here, while the return value only reports
                    // that the request was handled.
                    return ResultCode.OPERATION_SUCCESS.getCode();
                }
                else
                {
                    LogUtil.logBytes(TAG, "读取的数据", data);
                    released = finish(callback, ResultCode.OPERATION_SUCCESS.getCode(), data);
                }
            }
            else
            {
                // A read that could not be started is reported only by this return value. The
                // callback is not called, and the finally block clears the flag.
                return ResultCode.ERR_READ_FAILED.getCode();
            }
        }
        catch (BleException e)
        {
            released = finish(callback, ResultCode.ERR_BLE_DISCONNECTED.getCode(), null);
        }
        catch (InterruptedException e)
        {
            // Restoring the interrupt status keeps the interruption visible to code further up
            // this thread.
            released = finish(callback, -2, null);
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            released = finish(callback, -3, null);
            e.printStackTrace();
        }
        catch (TimeoutException e)
        {
            released = finish(callback, ResultCode.ERR_OPERATION_TIMEOUT.getCode(), null);
            e.printStackTrace();
        }
        finally
        {
            // Clears the flag on the paths where finish did not run, such as the ERR_READ_FAILED
            // return.
            synchronized (busyLock)
            {
                if (!released)
                {
                    busyFlag = false;
                }
            }
        }
        return ResultCode.OPERATION_SUCCESS.getCode();
    }

    /**
     * 发送指令
     */
    public int writeCharacteristic(UUID service, UUID characteristic, List<byte[]> data, int writeType, boolean rawMode, SdkVersion.DataCallback callback)
    {
        if (service == null || characteristic == null)
        {
            return -1;
        }
        NotifyCallback notifyCallback = new NotifyCallback(rawMode, callback);
        synchronized (busyLock)
        {
            if (busyFlag)
            {
                return ResultCode.ERR_DEVICE_BUSY.getCode();
            }
            busyFlag = true;
        }
        byte[] response;
        boolean released = false;
        try
        {
            // The write goes to the given characteristic. The reply is expected as a notification
            // on BleUuids.notifyChar, enabled through BleUuids.cccdDescriptor.
            boolean success = connection.writeCharacteristic(
                    service, characteristic, BleUuids.notifyChar, BleUuids.cccdDescriptor,
                    data, writeType, notifyCallback);
            Log.e(TAG, "writeCharacteristicValue: " + success);
            if (success)
            {
                // Waits up to 10000 ms, twice the read wait.
                response = notifyCallback.awaitResult(10000, TimeUnit.MILLISECONDS);
                // An empty reply counts as a timeout, the same as no reply.
                if (response == null || response.length == 0)
                {
                    released = finish(callback, ResultCode.ERR_OPERATION_TIMEOUT.getCode(), null);
                }
                else
                {
                    released = finish(callback, ResultCode.OPERATION_SUCCESS.getCode(), response);
                }
            }
            else
            {
                // Unlike readCharacteristic, a write that could not be started is reported through
                // the callback.
                released = finish(callback, ResultCode.ERR_WRITE_FAILED.getCode(), null);
            }
        }
        catch (BleException e)
        {
            released = finish(callback, ResultCode.ERR_BLE_DISCONNECTED.getCode(), null);
        }
        catch (InterruptedException e)
        {
            // -2 and -3 are codes used only here and in readCharacteristic, for an interrupted
            // wait and a failed wait.
            released = finish(callback, -2, null);
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            released = finish(callback, -3, null);
            e.printStackTrace();
        }
        catch (TimeoutException e)
        {
            // timeout
            released = finish(callback, ResultCode.ERR_OPERATION_TIMEOUT.getCode(), null);
            e.printStackTrace();
        }
        finally
        {
            synchronized (busyLock)
            {
                if (!released)
                {
                    busyFlag = false;
                }
            }
        }
        return ResultCode.OPERATION_SUCCESS.getCode();
    }

    /**
     * Clears the busy state before the result reaches the caller, so the caller can start its next
     * read or write from the result; the finally block then leaves that next one's state alone.
     */
    private static boolean finish(SdkVersion.DataCallback callback, int code, byte[] data)
    {
        synchronized (busyLock)
        {
            busyFlag = false;
        }
        // The callback runs on the thread that called read or write, after the flag is cleared.
        callback.onResult(code, data);
        return true;
    }

    /**
     * 断开链接
     */
    public void disconnect()
    {
        // Does nothing before init, while connection is still null.
        if (connection != null)
        {
            connection.close();
        }
    }

    /**
     * 使能通知
     * @throws BleException
     */
    public void enableNotification(UUID service, UUID characteristic, UUID configDescriptor, boolean enabled) throws BleException
    {
        if (service == null || characteristic == null)
        {
            return;
        }
        // A null UUID returns quietly without an exception; configDescriptor and enabled go
        // straight to the connection.
        connection.enableNotification(service, characteristic, configDescriptor, enabled);
    }

    /**
     * start scan
     */
    @TargetApi(21)
    public void startScan(UUID[] services, int timeoutSeconds, ScanCallbacks.ScanListener scanListener, OperationListener operationCallback)
    {
        LogUtil.log(TAG, "startLeScan");
        // Only operationCallback is checked; scanListener is passed on as given.
        if (operationCallback == null)
        {
            throw new IllegalArgumentException("ScanCallback cannot be null!");
        }
        scanner.setStateListener(scanListener);
        // API 18 to 20 uses the legacy scan and API 21 or later the ScanFilter scan. Below 18
        // neither flag holds, and the method returns without scanning.
        if (isJellyBeanMr2ToKitKat)
        {
            if (services == null)
            {
                scanner.startUnfilteredLegacyScan(timeoutSeconds, operationCallback);
            }
            else
            {
                scanner.startLegacyScan(services, timeoutSeconds, operationCallback);
            }
        }
        else if (isLollipopOrLater)
        {
            if (services == null)
            {
                scanner.startLowLatencyScan(timeoutSeconds, operationCallback);
            }
            else
            {
                // One filter per UUID, and a device matching any one of them is reported. For
                // example, services {A, B} give two filters.
                List<ScanFilter> filters = new ArrayList<>();
                for (UUID id : services)
                {
                    ScanFilter.Builder builder = new ScanFilter.Builder();
                    builder.setServiceUuid(new ParcelUuid(id));
                    filters.add(builder.build());
                }
                // Default ScanSettings are used here, while the no-filter branch calls
                // startLowLatencyScan.
                ScanSettings settings = new ScanSettings.Builder().build();
                scanner.startFilteredScan(timeoutSeconds, filters, settings, operationCallback);
            }
        }
    }

    /**
     * 停止扫描LE BLE devices.
     */
    public void stopScan(OperationListener callback)
    {
        LogUtil.log(TAG, "stopLeScan");
        if (isJellyBeanMr2ToKitKat)
        {
            scanner.stopLegacyScan();
        }
        else if (isLollipopOrLater)
        {
            scanner.stopScan();
        }
    }

    /**
     * 初始化扫描器与GATT连接并注册广播接收器
     */
    public int init(BleConfig config)
    {
        mainHandler = new Handler(Looper.getMainLooper());
        // The thread is started first because getLooper returns null for a thread that is not
        // alive.
        workThread = new HandlerThread("mHandle");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        scanner = BleScanner.getInstance();
        // The connection gets the worker handler and the config stored by the constructor.
        connection = new GattConnection(workHandler, bleConfig).createWrapper();
        // Returns ERR_INIT_FAILED before any receiver is registered.
        if (scanner == null || connection == null)
        {
            return ResultCode.ERR_INIT_FAILED.getCode();
        }
        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registering on the application context ties the receivers to the app rather than to one
        // activity.
        bleConfig.getContext().getApplicationContext().registerReceiver(bondReceiver, bondFilter);
        IntentFilter pairingFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
        // SYSTEM_HIGH_PRIORITY puts this receiver ahead of lower-priority receivers of the ordered
        // pairing broadcast.
        pairingFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        bleConfig.getContext().getApplicationContext().registerReceiver(pairingReceiver, pairingFilter);
        return ResultCode.BLE_OK.getCode();
    }

    public void release()
    {
        // Disconnects before dropping the connection reference, then stops the worker looper.
        disconnect();
        if (connection != null)
        {
            connection = null;
        }
        if (workThread != null)
        {
            workThread.quit();
            workThread = null;
        }
        // Unregisters from the application context used in init, so release needs a prior init.
        // Android throws IllegalArgumentException for a receiver that was never registered.
        if (bleConfig != null)
        {
            if (bondReceiver != null)
            {
                bleConfig.getContext().getApplicationContext().unregisterReceiver(bondReceiver);
            }
            if (pairingReceiver != null)
            {
                bleConfig.getContext().getApplicationContext().unregisterReceiver(pairingReceiver);
            }
        }
    }

    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra defaults to BOND_NONE and is reported as
            // ERR_CREATE_BOND_FAILED.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            switch (bondState) {
                case BluetoothDevice.BOND_NONE:
                    if (bondCallback != null)
                    {
                        bondCallback.onResult(new Result2<>(ResultCode.ERR_CREATE_BOND_FAILED.getCode(), false, ResultCode.ERR_CREATE_BOND_FAILED.toString()));
                    }
                    break;
                // The in-progress state is ignored, so the callback sees only the final bonded or
                // failed result.
                case BluetoothDevice.BOND_BONDING:
                    break;
                case BluetoothDevice.BOND_BONDED:
                    if (bondCallback != null)
                    {
                        bondCallback.onResult(new Result2<>(ResultCode.OPERATION_SUCCESS.getCode(), true, ResultCode.OPERATION_SUCCESS.toString()));
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            }
        }
    };
}
