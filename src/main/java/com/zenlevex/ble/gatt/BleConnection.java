package com.zenlevex.ble.gatt;

import android.bluetooth.BluetoothDevice;

import com.zenlevex.ble.CharacteristicReader;
import com.zenlevex.ble.NotifyCallback;
import com.zenlevex.transport.error.BleException;

import java.util.List;
import java.util.UUID;

/**
 * Adapter class for bluetooth gatt/op connection
 */
public abstract class BleConnection {

    /**
     * Returns whatever connectDevice yields; the GATT implementation gives -1 when no attempt is
     * made, otherwise the last recorded status code.
     */
    public int connect(BluetoothDevice bluetoothDevice) {
        return connectDevice(bluetoothDevice);
    }

    public void close() {
        disconnect();
    }

    /**
     * Hooks may throw BleException, for example when no GATT client exists yet.
     */
    public void enableNotification(final UUID paramServiceUuid,
                                   final UUID paramCharacteristicUuid, final UUID paramDescriptorUuid,
                                   final boolean enabled) throws BleException {
        enableNotificationImpl(paramServiceUuid, paramCharacteristicUuid, paramDescriptorUuid, enabled);
    }

    public boolean bond(final String address) {
        return bondDevice(address);
    }

    public boolean readCharacteristic(UUID paramServiceUuid,
                                      UUID paramCharacteristicUuid,
                                      CharacteristicReader paramCharacteristicReader) throws BleException {
        return readCharacteristicImpl(paramServiceUuid,
                paramCharacteristicUuid, paramCharacteristicReader);
    }

    /**
     * Each entry of commands is sent as one packet in list order, and the list is consumed while
     * writing.
     */
    public boolean writeCharacteristic(UUID paramServiceUuid,
                                       UUID paramWriteCharacteristicUuid,
                                       UUID paramNotifyCharacteristicUuid,
                                       UUID paramNotifyCharacteristicDescUuid,
                                       List<byte[]> commands,
                                       int paramWriteType,
                                       NotifyCallback paramNotifyCallback)
            throws BleException {
        return writeCharacteristicImpl(paramServiceUuid,
                paramWriteCharacteristicUuid,
                paramNotifyCharacteristicUuid,
                paramNotifyCharacteristicDescUuid,
                commands,
                paramNotifyCallback);
    }

    abstract boolean writeCharacteristicImpl(
            UUID paramServiceUuid, UUID paramWriteCharacteristicUuid,
            UUID paramNotifyCharacteristicUuid,
            UUID paramNotifyUuidCharacteristicDescUuid,
            List<byte[]> commands,
            NotifyCallback paramNotifyCallback)
            throws BleException;

    abstract int connectDevice(BluetoothDevice paramBluetoothDevice);

    abstract void disconnect();

    abstract void enableNotificationImpl(UUID paramServiceUuid,
                                         UUID paramCharacteristicUuid, UUID paramDescriptorUuid,
                                         boolean enabled) throws BleException;

    abstract boolean bondDevice(String address);

    abstract boolean readCharacteristicImpl(UUID paramServiceUuid,
                                            UUID paramCharacteristicUuid,
                                            CharacteristicReader paramCharacteristicReader)
            throws BleException;
}
