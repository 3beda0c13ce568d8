// Stand-in for the Bluetooth stack's side of a link to the U2F key stand-in (U2fKey): Robolectric
// shadows that answer GATT requests from the key's radio thread, as the stack's callbacks arrive on
// a thread of their own, and that send the bond state broadcasts when pairing is accepted.
package u2fkey;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

public class U2fKeyShadows {

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;
        U2fKey key;

        @Implementation
        protected boolean requestMtu(int mtu) {
            if (key == null) {
                return super.requestMtu(mtu);
            }
            key.answer(() -> super.requestMtu(mtu));
            // Always true here, while the real call returns false when it cannot be sent, as while
            // another request is pending.
            return true;
        }

        @Implementation
        protected boolean discoverServices() {
            if (key == null) {
                return super.discoverServices();
            }
            key.answer(super::discoverServices);
            return true;
        }

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (key == null) {
                return super.readCharacteristic(characteristic);
            }
            key.answer(() -> {
                characteristic.setValue(key.read(characteristic.getUuid()));
                readIncomingCharacteristic(characteristic);
            });
            return true;
        }

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            if (key == null) {
                return super.writeDescriptor(descriptor);
            }
            final byte[] value = descriptor.getValue();
            key.answer(() -> {
                key.descriptorWritten(descriptor.getUuid(), value);
                super.writeDescriptor(descriptor);
            });
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (key == null) {
                return super.writeCharacteristic(characteristic);
            }
            final byte[] value = characteristic.getValue().clone();
            key.answer(() -> {
                if (writeIncomingCharacteristic(characteristic)) {
                    key.written(characteristic.getUuid(), value);
                }
            });
            return true;
        }

        @Implementation
        protected void disconnect() {
            if (key == null) {
                super.disconnect();
                return;
            }
            key.answer(super::disconnect);
        }

        /** Delivers one notification of the given characteristic. */
        void notifyStatus(UUID characteristic, byte[] value) {
            BluetoothGattCharacteristic status = gatt.getService(U2fKey.SERVICE).getCharacteristic(characteristic);
            status.setValue(value);
            getGattCallback().onCharacteristicChanged(gatt, status, value);
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected boolean createBond() {
            boolean started = super.createBond();
            if (started) {
                // Reports bonding and bonded at once, with no pairing step, unlike Android, where
                // these broadcasts follow pairing later.
                broadcastBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
                broadcastBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            }
            return started;
        }

        private void broadcastBondState(int state, int previous) {
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }
}
