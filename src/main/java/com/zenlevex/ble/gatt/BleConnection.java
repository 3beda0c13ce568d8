/*
 * Defines the adapter through which callers drive a BLE link. Each public method hands its work to
 * a matching package-private abstract hook and returns that hook's result, so the subclass
 * supplies all the behavior and all the blocking; the proxy that GattConnection.createWrapper
 * returns is one such subclass.
 */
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
     * Returns the subclass's int result as is. GattConnection's proxy gives -1 when the device is
     * null or the connect is refused, and otherwise the last recorded status once its connect wait
     * ends.
     */
    public int connect(BluetoothDevice bluetoothDevice) {
        return connectDevice(bluetoothDevice);
    }

    public void close() {
        disconnect();
    }

    public void enableNotification(final UUID serviceUuid,
                                   final UUID characteristicUuid, final UUID descriptorUuid,
                                   final boolean enabled) throws BleException {
        enableNotificationImpl(serviceUuid, characteristicUuid, descriptorUuid, enabled);
    }

    public boolean bond(final String address) {
        return bondDevice(address);
    }

    /**
     * The reader is passed on to the GATT implementation, which stores it and later hands it the
     * read value. A true result means a value arrived while services stayed discovered.
     */
    public boolean readCharacteristic(UUID serviceUuid,
                                      UUID characteristicUuid,
                                      CharacteristicReader reader) throws BleException {
        return readCharacteristicImpl(serviceUuid,
                characteristicUuid, reader);
    }

    /**
     * The hook receives the same list object, not a copy. GattConnection drains that list packet
     * by packet, so any packets left unsent after a failure are still in the caller's list.
     */
    public boolean writeCharacteristic(UUID serviceUuid,
                                       UUID writeCharacteristicUuid,
                                       UUID notifyCharacteristicUuid,
                                       UUID notifyDescriptorUuid,
                                       List<byte[]> commands,
                                       int writeType,
                                       NotifyCallback callback)
            throws BleException {
        return writeCharacteristicImpl(serviceUuid,
                writeCharacteristicUuid,
                notifyCharacteristicUuid,
                notifyDescriptorUuid,
                commands,
                callback);
    }

    abstract boolean writeCharacteristicImpl(
            UUID serviceUuid, UUID writeCharacteristicUuid,
            UUID notifyCharacteristicUuid,
            UUID notifyDescriptorUuid,
            List<byte[]> commands,
            NotifyCallback callback)
            throws BleException;

    abstract int connectDevice(BluetoothDevice bluetoothDevice);

    abstract void disconnect();

    abstract void enableNotificationImpl(UUID serviceUuid,
                                         UUID characteristicUuid, UUID descriptorUuid,
                                         boolean enabled) throws BleException;

    abstract boolean bondDevice(String address);

    abstract boolean readCharacteristicImpl(UUID serviceUuid,
                                            UUID characteristicUuid,
                                            CharacteristicReader reader)
            throws BleException;
}
