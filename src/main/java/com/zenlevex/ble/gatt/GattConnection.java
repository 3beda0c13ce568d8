/*
 * Runs one Android BLE GATT client link as a state machine driven by callbacks, and exposes it
 * through an inner BleConnection proxy that createWrapper returns. Caller threads block on three
 * monitors: operationLock, connectLock and writeLock. The BluetoothGattCallback releases them as
 * the connect, MTU, discovery, descriptor, read and write results arrive. After a connect, a task
 * posted to the handler either requests the MTU (Lollipop or later) or discovers services at once,
 * and onMtuChanged posts the discovery in turn. Reads succeed only once services are discovered,
 * and every state change is announced as a local broadcast intent.
 */
package com.zenlevex.ble.gatt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlevex.ble.api.ResultCode;
import com.zenlevex.ble.BleConfig;
import com.zenlevex.ble.CharacteristicReader;
import com.zenlevex.ble.NotifyCallback;
import com.zenlevex.ble.SdkVersion;
import com.zenlevex.transport.error.BleException;
import com.zenlevex.ble.util.LogUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public final class GattConnection {

    private static final String TAG = GattConnection.class.getSimpleName();
    /**
     * These are private states held in connectionState, separate from the BluetoothProfile
     * constants that onConnectionStateChange receives as newState and maps onto them.
     */
    private final int STATE_DISCONNECTED = 10;
    private final int STATE_CONNECTING = 11;
    private final int STATE_CONNECTED = 12;
    private final int STATE_SERVICES_DISCOVERED = 13;
    private final int STATE_DISCONNECTING = 14;
    private final int STATE_CLOSED = 15;//在disconnect后调用closeGatt时用的
    /**
     * operationLock guards operationInProgress and operationFailed for the single pending step
     * (connect, MTU, discovery, descriptor write or read). connectLock lets connectGatt wait for
     * the MTU or discovery outcome. writeLock pairs each packet write with its
     * onCharacteristicWrite.
     */
    private final Object operationLock = new Object();
    private final Object connectLock = new Object();
    private final Object writeLock = new Object();
    /**
     * Holds either ResultCode.OPERATION_SUCCESS's code or the raw GATT status from the latest
     * failing callback. connectGatt returns it, and writeCharacteristics checks it after each
     * packet.
     */
    private int lastStatus = Integer.MIN_VALUE;
    private BluetoothGatt gatt = null;
    private BleConfig contextProvider = null;
    /**
     * Runs the delayed MTU, discovery and connected-broadcast tasks. The connected branch of
     * onConnectionStateChange posts to it even after logging that it is null, so it must be set
     * before connecting.
     */
    private Handler handler = null;
    private int connectionState;
    private String deviceAddress = null;
    /**
     * Set by writeCharacteristicByUuid. It receives every notification value, and start() is
     * called on it once all packets are acknowledged.
     */
    private NotifyCallback notifyCallback = null;
    private CharacteristicReader readCallback = null;
    /**
     * waitForOperation sets these flags, and finishOperation or failOperation clears them. A set
     * failure flag makes connectGatt refuse until the state is DISCONNECTED or CLOSED, and makes
     * requestMtu and discoverServices return without doing anything.
     */
    private boolean operationInProgress = false;
    private boolean operationFailed = false;

    /**
     * The single callback handed to connectGatt. Each handler records state and lastStatus, then
     * releases whichever monitor the blocked caller or handler thread is waiting on.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // On success, the state moves to SERVICES_DISCOVERED, the step waiting in discoverServices
        // is released, and connectGatt is woken early instead of running out its 1 s wait. On
        // failure, the link is torn down and every connect waiter is woken with the failed flag
        // set.
        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            LogUtil.log(TAG, "onServicesDiscovered() : " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectionState = STATE_SERVICES_DISCOVERED;
                lastStatus = ResultCode.OPERATION_SUCCESS.getCode();

                // Posted rather than sent inline, so ACTION_GATT_CONNECTED goes out 500 ms later,
                // after finishOperation below has already released the waiters.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_CONNECTED");
                    }
                }, 500L);

                LogUtil.log(TAG, "状态：discoverServices OK");
                finishOperation();
                synchronized (connectLock) {
                    connectLock.notify();
                }
            } else {
                lastStatus = status;
                // Moves a connected or discovered link to DISCONNECTING. The later disconnected
                // report then takes the else branch of onConnectionStateChange, which closes the
                // client.
                disconnectGatt(true);
                failOperation();
                synchronized (connectLock) {
                    connectLock.notifyAll();
                }
            }
        }

        // Handles both error statuses and normal connect and disconnect reports. Every branch ends
        // by releasing the threads that wait in connectGatt, in waitForOperation or in
        // writeCharacteristics.
        @Override
        public void onConnectionStateChange(final BluetoothGatt bluetoothGatt,
                int status, int newState) {
            LogUtil.log(TAG, "onConnectionStateChange() : " + status);
            // Keeps gatt pointing at the client that reported, even when the return value of
            // connectDevice.connectGatt was null.
            gatt = bluetoothGatt;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.logDebug(TAG, "Connection state changing error: " + status);
                // The teardown below runs once per link. If the state is already DISCONNECTED or
                // CLOSED, an error report falls through to the state handling further down.
                if ((connectionState != STATE_DISCONNECTED) && (connectionState != STATE_CLOSED)) {//避免多进一次程序
                    connectionState = STATE_DISCONNECTED;
                    lastStatus = status;
                    broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_DISCONNECTED");
                    if (BluetoothDevice.BOND_NONE == bluetoothGatt.getDevice().getBondState()) {
                    }
                    // The state is already DISCONNECTED at this point, so disconnectGatt only
                    // repeats the disconnected broadcast.
                    disconnectGatt(true);
                    failOperation();
                    synchronized (connectLock) {
                        connectLock.notifyAll();
                    }
                    synchronized (writeLock) {
                        writeLock.notifyAll();
                    }
                    return;
                }
            }
            // This branch covers any report other than disconnected, and a disconnected report
            // that arrives while the state is already DISCONNECTED. For example, DISCONNECTED
            // arriving while the state is DISCONNECTING goes to the else branch and closes the
            // client.
            if ((newState != BluetoothProfile.STATE_DISCONNECTED)
                    || (connectionState == STATE_DISCONNECTED)) {
                // Invokes a refresh() method found by reflection on the client. Any failure there
                // only returns false.
                refreshGatt(bluetoothGatt);
                // Only the first CONNECTED report acts; repeated reports leave the state and the
                // pending steps alone.
                if ((newState == BluetoothProfile.STATE_CONNECTED)
                        && (connectionState != STATE_CONNECTED)) {
                    LogUtil.log(TAG, "Connected update state");
                    connectionState = STATE_CONNECTED;
                    lastStatus = ResultCode.OPERATION_SUCCESS.getCode();

                    if (handler == null) {
                        LogUtil.logDebug(TAG,"mHandler为空");
                    }
                    // After 600 ms, and only if the link is still CONNECTED, the handler thread
                    // runs requestMtu or discoverServices and blocks there in waitForOperation.
                    // The check drops the step if the link failed in the meantime.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (connectionState == STATE_CONNECTED) {
                                if (SdkVersion.isLollipopOrLater) {
                                    requestMtu(bluetoothGatt);
                                } else {
                                    discoverServices(bluetoothGatt);
                                }
                            }
                        }
                    }, 600L);
                    // Releases connectGatt from waitForOperation, after which it waits on
                    // connectLock for the discovery result.
                    finishOperation();
                }
            } else {// connection state is disconnect
                LogUtil.log(TAG, "DisConnected update state");
                connectionState = STATE_DISCONNECTED;
                broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_DISCONNECTED");
                // Sets the state to CLOSED and nulls gatt when a client exists. Writers woken
                // below then see gatt as null and stop.
                closeGatt();
                LogUtil.log(TAG, "Status：disconnected");
                finishOperation();
                synchronized (writeLock) {
                    writeLock.notifyAll();
                }
            }
        }

        // Forwards every notification to notifyCallback with the success code, whichever
        // characteristic sent it. Values that arrive before a callback is set are dropped.
        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            LogUtil.logBytes(TAG, "Receive from security key:", value);
            if (notifyCallback != null) {
                notifyCallback.onResult(ResultCode.OPERATION_SUCCESS.getCode(), value);
            }
        }

        // Success ends the wait in readCharacteristic and passes the value to the readCallback
        // that readCharacteristicByUuid stored. Failure moves the state to DISCONNECTING, which
        // makes that wait exit and throw.
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt,
                BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                finishOperation();
                readCallback.onResult(ResultCode.OPERATION_SUCCESS.getCode(), characteristic.getValue());
            } else {
                LogUtil.logDebug(TAG, "onCharacteristicRead(): " + status);
                disconnectGatt(true);
                failOperation();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt bluetoothGatt,
                BluetoothGattDescriptor descriptor,
                int status) {

        }

        // Records the status and wakes the single writer waiting on this packet. The operation
        // flags are left untouched.
        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt,
                BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.log(TAG, "write Characteristic done");
                lastStatus = ResultCode.OPERATION_SUCCESS.getCode();
            } else {
                LogUtil.logDebug(TAG, "write Characteristic failed");
                lastStatus = status;
            }
            synchronized (writeLock) {
                writeLock.notify();
            }
        }

        // Ends the descriptor step begun in configureNotification. After discovery that step is
        // awaited by the 1.5 s wait in writeCharacteristicByUuid.
        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt,
                BluetoothGattDescriptor descriptor,
                int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.log(TAG, "write Descriptor OK");
                lastStatus = ResultCode.OPERATION_SUCCESS.getCode();
                finishOperation();
            } else {
                lastStatus = status;
                failOperation();
            }
        }

        // On success, discovery is posted 300 ms later and runs only if the link is still
        // CONNECTED. On failure, the link is torn down and connectGatt is woken. With the 600 ms
        // connect delay, about 900 ms of delays come before discovery even starts.
        @Override
        @TargetApi(21)
        public void onMtuChanged(final BluetoothGatt bluetoothGatt,
                int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.log(TAG, "mtu: " + mtu);
                lastStatus = ResultCode.OPERATION_SUCCESS.getCode();
                if (isMtuEnabled()) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (STATE_CONNECTED == connectionState) {
                                discoverServices(bluetoothGatt);
                            }
                        }
                    }, 300L);
                }
                LogUtil.log(TAG, "Status：request mtu OK");
                finishOperation();
            } else {
                LogUtil.logDebug(TAG, "onMtuChanged error: " + status);
                lastStatus = status;
                disconnectGatt(true);
                failOperation();
                synchronized (connectLock) {
                    connectLock.notifyAll();
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {

        }

    };

    /**
     * The handler receives the delayed connect steps, and config supplies the Context used for
     * connecting and for broadcasts.
     */
    public GattConnection(Handler workHandler, BleConfig config) {
        handler = workHandler;
        contextProvider = config;
    }

    /**
     * Returns -1 when an operation is pending, or failed on a link not yet down, or when already
     * connected or connecting.
     * Otherwise blocks up to 5 s in waitForOperation and up to 1 s more on connectLock, about 6 s
     * at worst, then returns lastStatus, which can be from an earlier callback if none arrived.
     */
    private int connectGatt(BluetoothDevice bluetoothDevice) {
        int result = -1;
        if (operationInProgress || (operationFailed
                && STATE_DISCONNECTED != connectionState && STATE_CLOSED != connectionState)) {
            LogUtil.logDebug(TAG, "mOperationFailed || mOperationInProgress");
            return result;
        }
        if ((STATE_CONNECTED == connectionState)
                || (STATE_CONNECTING == connectionState)) {
            LogUtil.logDebug(TAG, "STATE_CONNECTED == mConnectionState || STATE_CONNECTING == mConnectionState");
            return result;
        }
        // Closes any leftover client first, so only one client is ever held.
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
        if (BluetoothDevice.BOND_NONE == bluetoothDevice.getBondState()) {
        }
        // The state is set to CONNECTING before connecting because waitForOperation waits only in
        // CONNECTING or CONNECTED; without this, the wait below would return at once.
        connectionState = STATE_CONNECTING;
        broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_CONNECTING");
        LogUtil.log(TAG, "start connectGatt");
        // autoConnect is false, which asks for a direct connection attempt rather than a
        // background one.
        BluetoothGatt bluetoothGatt = bluetoothDevice.connectGatt(
                contextProvider.getContext(),
                false, gattCallback);
        if (bluetoothGatt != null) {
            gatt = bluetoothGatt;
        }
        LogUtil.log(TAG, "Current Device Name：" + bluetoothDevice.getName());
        // Blocks until onConnectionStateChange finishes or fails the step, or for 5 s.
        waitForOperation();
        try {
            // Skipped after a failure. Otherwise it waits up to 1 s for discovery. If MTU and
            // discovery take longer, which is likely given their 900 ms of posted delays, the
            // success code left by the connect callback is returned before discovery completes.
            synchronized (connectLock) {
                if (!operationFailed) {
                    connectLock.wait(1000L);
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            LogUtil.logDebug(TAG, "Sleeping interrupted2");
        }
        result = lastStatus;
        return result;
    }

    @TargetApi(21)
    private void requestMtu(BluetoothGatt bluetoothGatt) {
        try {
            synchronized (this.operationLock) {
                if (this.operationInProgress) {
                    this.operationLock.wait();
                }
            }
        } catch (InterruptedException mtu_ex) {
            mtu_ex.printStackTrace();
        }
        if ((this.operationInProgress) || (this.operationFailed)
                || (bluetoothGatt == null)) {
            return;
        }
        LogUtil.log(TAG, "request MTU");
        bluetoothGatt.requestMtu(30);
        waitForOperation();
    }

    /**
     * A writeType of 0 picks WRITE_TYPE_NO_RESPONSE when the characteristic has the
     * write-without-response property, and WRITE_TYPE_DEFAULT otherwise. Any other value is
     * applied unchanged. The only caller passes 0.
     */
    private void configureWriteType(
            BluetoothGattCharacteristic bluetoothGattCharacteristic,
            int writeType) {
        int properties = bluetoothGattCharacteristic.getProperties();
        LogUtil.log(TAG, "Write Characteristic - Properties： " + properties);
        LogUtil.log(TAG,
                "Write Characteristic - Permissions： " + bluetoothGattCharacteristic.getPermissions());
        if (writeType == 0) {
            if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                bluetoothGattCharacteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                bluetoothGattCharacteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        } else {
            bluetoothGattCharacteristic.setWriteType(writeType);
        }
    }

    /**
     * type 1 selects notifications, any other value indications; stopping with another type
     * writes a null value.
     */
    private void configureNotification(
            BluetoothGattCharacteristic bluetoothGattCharacteristic,
            UUID descriptorUuid,
            int type,
            boolean enabled) throws BleException {
        if (gatt == null) {
            throw new BleException(ResultCode.ERR_BLE_DISCONNECTED.toString(),
                    ResultCode.ERR_BLE_DISCONNECTED.getCode());
        }
        if (bluetoothGattCharacteristic != null) {
            // This only turns on local delivery. Remote notifications are enabled by the
            // descriptor write below, which is skipped when the descriptor is missing, and the
            // method then returns without waiting.
            boolean notificationResulted = this.gatt
                    .setCharacteristicNotification(
                            bluetoothGattCharacteristic,
                            enabled);
            LogUtil.log(TAG, "setCharacteristicNotification : " + notificationResulted);
            LogUtil.logInfo(TAG, "Desc UUID: " + descriptorUuid);
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic
                    .getDescriptor(descriptorUuid);
            if (descriptor == null) {
                LogUtil.logDebug(TAG, "descriptor is null");
            } else {
                if (enabled) {//start
                    descriptor.setValue(type == 1
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {//stop
                    descriptor.setValue(type == 1
                            ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                            : null);
                }
                LogUtil.log(TAG, "begin write descriptor");
                gatt.writeDescriptor(descriptor);
                // Marks the step pending. After discovery the state is SERVICES_DISCOVERED, so
                // this returns without waiting and leaves the flag set for the caller's own wait.
                waitForOperation();
            }
        }
    }

    private void enableNotification(UUID serviceUuid,
            UUID characteristicUuid,
            UUID descriptorUuid,
            boolean enabled) throws BleException {
        // Needs a non-null client; returns silently when the service or characteristic is absent,
        // and always passes type 1 (notifications).
        BluetoothGattService service = this.gatt
                .getService(serviceUuid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            return;
        }
        configureNotification(characteristic,
                descriptorUuid,
                1, enabled);
    }

    /**
     * markDisconnecting decides whether the state moves to DISCONNECTING; states other than
     * connected, discovered or disconnected do nothing.
     */
    private void disconnectGatt(boolean markDisconnecting) {
        if (gatt == null) {
            return;
        }
        switch (connectionState) {
        case STATE_CONNECTED:
        case STATE_SERVICES_DISCOVERED:
            if (markDisconnecting) {
                connectionState = STATE_DISCONNECTING;
            }
            broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_DISCONNECTING");
            // Only asks the stack to disconnect. The disconnected report that follows closes the
            // client through closeGatt.
            gatt.disconnect();
            return;
        case STATE_DISCONNECTED:
            broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_DISCONNECTED");
            return;
        }
    }

    /**
     * Clearing the value first lets the wait loop tell when a fresh value has arrived. The loop
     * sets operationInProgress itself so that the finishOperation in onCharacteristicRead can
     * notify it. If the state leaves SERVICES_DISCOVERED, for example moving to DISCONNECTING (14)
     * after a failed read, the method throws with that state as the code.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) throws BleException {
        characteristic.setValue((byte[]) null);
        gatt.readCharacteristic(characteristic);
        LogUtil.log(TAG,
                "Read Characteristic - Properties：" + characteristic.getProperties());
        LogUtil.log(TAG,
                "Read Characteristic - Permissions：" + characteristic.getPermissions());
        try {
            synchronized (this.operationLock) {
                while (((this.operationInProgress) || (characteristic.getValue() == null))
                        && (this.connectionState == STATE_SERVICES_DISCOVERED)) {
                    this.operationInProgress = true;
                    this.operationLock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            LogUtil.logDebug(TAG, "Sleeping interrupted");
            return false;
        }
        if (this.connectionState != STATE_SERVICES_DISCOVERED) {
            throw new BleException("cannot read characteristic",
                    this.connectionState);
        }
        readCallback.start();
        LogUtil.logBytes(TAG, "read characteristic value: ", characteristic.getValue());
        return true;
    }

    // Writes each packet and waits for its write callback before sending the next one
    private boolean writeCharacteristics(BluetoothGattCharacteristic characteristic
            , List<byte[]> apduList) {
        boolean bool = false;
        byte[] data;
        // Consumes the caller's list; on the first rejected or failed write, or a dropped link, it
        // returns false, leaving the unsent packets in the list.
        while(!apduList.isEmpty()) {
            data = apduList.remove(0);
            LogUtil.logBytes(TAG, "Write to security key：", data);
            // The write and the wait sit under the same monitor, so onCharacteristicWrite cannot
            // notify before wait() has released writeLock, and no acknowledgement is lost.
            synchronized (this.writeLock) {
                bool = writeCharacteristic(characteristic, data, data.length);
                if (bool) {
                    try {
                        // There is no timeout. Only a write callback or a disconnect path wakes
                        // this wait.
                        this.writeLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A failed packet or a dropped link stops the write.
                    if (lastStatus != ResultCode.OPERATION_SUCCESS.getCode() || gatt == null)
                        return false;
                } else
                    return bool;
            }
        }
        // Called only after every packet has been written and acknowledged.
        notifyCallback.start();
        return true;
    }

    /**
     * write data to logic channel
     * @param characteristic --> logic channel
     * @param apduCmd            --> cmd set by user
     * @param length         --> length of cmd
     * @return write or not
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] apduCmd, int length) {
        // A shorter length keeps only the first length bytes; for example, a 20-byte array with
        // length 16 sends bytes 0 to 15. The only caller passes data.length, so no copy is made.
        if (apduCmd.length != length) {
            byte[] newCmd = new byte[length];
            System.arraycopy(apduCmd, 0, newCmd, 0, length);
            apduCmd = newCmd;
        }
        configureWriteType(characteristic, 0);
        characteristic.setValue(apduCmd);
        // Returns false when the client is gone or the stack refuses the write.
        return gatt == null ? false : gatt.writeCharacteristic(characteristic);
    }

    /**
     * Throws when there is no client. It stores the reader before the lookup, and returns false
     * after only logging when the service or the characteristic is missing.
     */
    private boolean readCharacteristicByUuid(UUID serviceUuid,
            UUID characteristicUuid,
            CharacteristicReader reader) throws BleException {
        boolean result = false;
        if (gatt == null) {
            throw new BleException(ResultCode.ERR_BLE_DISCONNECTED.toString(),
                    ResultCode.ERR_BLE_DISCONNECTED.getCode());
        }
        readCallback = reader;
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            LogUtil.logDebug(TAG,"Service can't be found ");
            LogUtil.logDebug(TAG,"paramServiceUuid:" + serviceUuid);
            LogUtil.logDebug(TAG,"paramCharacteristicUuid:" + characteristicUuid);
        }else{
            BluetoothGattCharacteristic characteristic =
                    service
                    .getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                LogUtil.logDebug(TAG,"Characteristic can't be found");
            }else
                result = readCharacteristic(
                        characteristic);
        }
        return result;
    }

    /**
     * write data to the device
     * @param writeCharacteristicUuid      write action
     * @param notifyCharacteristicUuid     notify action
     * @param apduList                      list of apdu wait for sending
     * @param callback           communication tunnel with sdk
     */
    private boolean writeCharacteristicByUuid(UUID serviceUuid,
                                              UUID writeCharacteristicUuid,
                                              UUID notifyCharacteristicUuid,
                                              UUID notifyDescriptorUuid,
                                              int writeType,
                                              List<byte[]> apduList,
                                              NotifyCallback callback) throws BleException {

        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattCharacteristic notifyCharacteristic;
        boolean result = false;

        if (gatt == null)
            throw new BleException(ResultCode.ERR_BLE_DISCONNECTED.toString(),
                    ResultCode.ERR_BLE_DISCONNECTED.getCode());
        service = gatt.getService(serviceUuid);
        // A missing service, a missing characteristic, a characteristic with neither write
        // property, or a missing notify characteristic each give false with nothing sent.
        // notifyCallback is replaced only once the service is found.
        if(null!=service){
            notifyCallback = callback;
            characteristic = service
                    .getCharacteristic(writeCharacteristicUuid);
            if (null!=characteristic
                    && (characteristic.getProperties() &
                    (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0){
                notifyCharacteristic = service
                        .getCharacteristic(notifyCharacteristicUuid);
                if (null != notifyCharacteristic) {

                    // writeType doubles as the notification type. The proxy passes
                    // WRITE_TYPE_NO_RESPONSE, whose value is 1, which selects notifications.
                    configureNotification(notifyCharacteristic,
                            notifyDescriptorUuid, writeType, true);
                    // Waits up to 1.5 s for onDescriptorWrite, because the wait inside
                    // configureNotification returned at once. The flag is then cleared regardless,
                    // so the packet writes go ahead even if no descriptor callback came.
                    synchronized (operationLock) {
                        if (operationInProgress) {
                            try {
                                operationLock.wait(1500L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            operationInProgress = false;
                        }
                    }
                    result = writeCharacteristics(characteristic, apduList);
                }
            }
        }
        return result;
    }

    /**
     * 开始做service和charac查找
     */
    private void discoverServices(BluetoothGatt bluetoothGatt) {
        // Skipped while another step is pending or after a failure. When it runs with the state
        // CONNECTED, waitForOperation waits up to 5 s for onServicesDiscovered.
        if (operationFailed || operationInProgress) {
            LogUtil.logDebug(TAG, "discover返回");
            return;
        }
        if (bluetoothGatt != null) {
            LogUtil.log(TAG, "start discoverSevices");
            broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_GATT_DISCOVERING_SERVICES");
            // 获取services
            bluetoothGatt.discoverServices();
            waitForOperation();
        }
    }

    /**
     * Calls createBond by reflection; any exception gives false.
     */
    private boolean createBondReflect(BluetoothDevice bluetoothDevice) {
            try {
                Method method = bluetoothDevice.getClass().getMethod("createBond");
                if (method != null) {
                    return (Boolean) method.invoke(bluetoothDevice);
                } else {
                    return false;
                }
            } catch (Exception e) {
                LogUtil.logWarning(TAG, "An exception occurred while creating bond");
                e.printStackTrace();
            }
            return false;
    }

    @SuppressLint("NewApi")
    private boolean bondDevice(String address) {
        // A device that is not bonded starts bonding either by reflection or directly, depending
        // on SdkVersion.bondByReflection. The result only says whether the request was accepted.
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // An already bonded device is reported as success without a new request.
        if (BluetoothDevice.BOND_BONDED == bluetoothDevice.getBondState()) {
            return true;
        }
        if (SdkVersion.bondByReflection) {

            /**
             * 使用反射
             */
            return createBondReflect(bluetoothDevice);
        }
        return bluetoothDevice.createBond();
    }

    private boolean refreshGatt(BluetoothGatt bluetoothGatt) {

        try {
            Method method = bluetoothGatt.getClass().getMethod("refresh");
            if (method != null) {
                return (Boolean) method.invoke(bluetoothGatt);
            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtil.logDebug(TAG, "An exception occured while refreshing device");
            return false;
        }
    }

    /**
     * Always true, so getOwner returns the owner whenever it is non-null.
     */
    private boolean isAvailable() {
        return true;
    }

    private boolean isMtuEnabled() {
        return true;
    }

    /**
     * Runs at most once per client under operationLock. When gatt is already null, the state is
     * left unchanged, for example as DISCONNECTED.
     */
    private void closeGatt() {
        synchronized (operationLock) {
            if (connectionState != STATE_CLOSED) {
                if (gatt != null) {
                    connectionState = STATE_CLOSED;
                    gatt.close();
                    gatt = null;
                }
            }
        }
    }

    /**
     * Each call returns a new proxy, and every proxy drives this same connection and its state.
     */
    public BleConnection createWrapper() {
        return new GattConnectionProxy(this);
    }

    //发送对应的广播动作
    void broadcastAction(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("address", deviceAddress);
        LocalBroadcastManager.getInstance(contextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Marks an operation started and clears the failure flag. It waits up to 5 s only while
     * connecting or connected, and then clears the flag even if no callback came; otherwise it
     * returns at once with the flag left set until finish or fail.
     */
    void waitForOperation() {
        try {
            synchronized (operationLock) {
                operationInProgress = true;
                operationFailed = false;
                if ((STATE_CONNECTING == connectionState || STATE_CONNECTED == connectionState)
                        && operationInProgress == true) {
                    operationLock.wait(5000L);
                    // Clearing the flag after the wait, including after a timeout, lets the next
                    // step run. operationFailed keeps whatever failOperation set.
                    operationInProgress = false;
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            LogUtil.logDebug(TAG, "startOperation Sleeping interrupted");
        }
    }

    /**
     * Marks the operation complete, unblocks all pending threads
     */
    void finishOperation() {
        synchronized (operationLock) {
            // Acts only while a step is pending, so late or repeated callbacks neither change the
            // flags nor broadcast.
            if (operationInProgress) {
                operationInProgress = false;
                operationFailed = false;
                operationLock.notifyAll();
                broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_OPERATION_FINISHED");
            }
        }
    }

    /**
     * Marks the operation failed, unblocks all pending threads
     */
    void failOperation() {
        synchronized (operationLock) {
            // The failed flag set here stays set until the next waitForOperation clears it, and
            // until then it blocks connectGatt (unless the link is down), requestMtu and
            // discoverServices.
            if (operationInProgress) {
                operationInProgress = false;
                operationFailed = true;
                operationLock.notifyAll();
                broadcastAction("com.zenlevex.sdk.bluetooth.service.ACTION_OPERATION_FINISHED");
            }
        }
    }

    /**
     * Every override resolves the owner through getOwner. When that yields null, it returns false
     * or -1, or does nothing.
     */
    private class GattConnectionProxy extends BleConnection {

        private final String TAG = GattConnectionProxy.class.getSimpleName();
        private GattConnection owner;

        public GattConnectionProxy(GattConnection gattConnection) {
            owner = gattConnection;
        }

        @Override
        public boolean writeCharacteristicImpl(
                UUID serviceUuid,
                UUID writeCharacteristicUuid,
                UUID notifyCharacteristicUuid,
                UUID notifyDescriptorUuid,
                List<byte[]> commands,
                NotifyCallback callback) throws BleException {
            GattConnection gattConnection = getOwner();
            return gattConnection == null ? false : gattConnection
                    .writeCharacteristicByUuid(serviceUuid,
                            writeCharacteristicUuid,
                            notifyCharacteristicUuid,
                            notifyDescriptorUuid,
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,//默认写入的类型
                            commands,
                            callback);
        }
        @Override
        public int connectDevice(BluetoothDevice bluetoothDevice) {
            // Returns -1 for a null device without attempting to connect. Otherwise it returns
            // whatever connectGatt returns.
            int result = -1;
            GattConnection gattConnection = getOwner();
            if (gattConnection == null) {
                LogUtil.logDebug(TAG, "connectBle: Service is null");
            } else if (bluetoothDevice == null) {
                LogUtil.logDebug(TAG, "connectBle: paramBluetoothDevice is null");
            } else
                result = gattConnection.connectGatt(bluetoothDevice);

            return result;
        }
        @Override
        public void disconnect() {
            GattConnection gattConnection = getOwner();
            if (gattConnection != null)
                gattConnection.disconnectGatt(true);
        }

        @Override
        public void enableNotificationImpl(UUID serviceUuid, UUID characteristicUuid,
                UUID descriptorUuid, boolean enabled) throws BleException {
            GattConnection gattConnection = getOwner();
            if (gattConnection != null)
                gattConnection.enableNotification(serviceUuid,
                        characteristicUuid,
                        descriptorUuid,
                        enabled);
        }

        @Override
        public boolean bondDevice(String address) {
            GattConnection gattConnection = getOwner();
            return gattConnection == null ? false : gattConnection.bondDevice(address);
        }

        @Override
        public boolean readCharacteristicImpl(UUID serviceUuid, UUID characteristicUuid,
                CharacteristicReader reader) throws BleException {
            GattConnection gattConnection = getOwner();
            return gattConnection == null ? false : gattConnection
                    .readCharacteristicByUuid(serviceUuid,
                            characteristicUuid,
                            reader);
        }

        public GattConnection getOwner() {
            return owner != null && owner.isAvailable() ? owner : null;
        }
    }
}
