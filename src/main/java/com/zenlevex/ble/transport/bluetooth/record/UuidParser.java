/*
 * Turns the 2, 4 or 16 UUID bytes found in advertising data, stored least significant byte first,
 * into a full 128-bit ParcelUuid, widening the short forms by adding them into BASE_UUID.
 */
package com.zenlevex.ble.transport.bluetooth.record;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class UuidParser {
    final static ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

    static ParcelUuid parseUuid(byte[] uuidBytes) {
        // Check uuidBytes
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        final int uuidLength = uuidBytes.length;
        // Other lengths throw; ScanRecord.parseRecord catches this.
        if (uuidLength != 2 && uuidLength != 4 && uuidLength != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + uuidLength);
        }

        ParcelUuid parcelUuid;

        if (uuidLength == 16) {
            // Little-endian reads reverse the whole 16 bytes: bytes 8..15 form the high half and
            // bytes 0..7 the low half.
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long mostSigBits = buf.getLong(8);
            long leastSigBits = buf.getLong(0);
            parcelUuid =  new ParcelUuid(new UUID(mostSigBits, leastSigBits));
        } else {
            long shortUuid;
            if (uuidLength == 2) {
                shortUuid = (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8);
            } else {
                shortUuid = (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8)
                        + ((uuidBytes[2] & 0xFF) << 16)
                        + ((uuidBytes[3] & 0xFF) << 24);
            }
            long baseMostSigBits = BASE_UUID.getUuid().getMostSignificantBits();
            long baseLeastSigBits = BASE_UUID.getUuid().getLeastSignificantBits();
            // Example: bytes 0x0d 0x18 give 0x180D; shifted left 32 and added to the base high
            // bits this yields 0000180d-0000-1000-8000-00805f9b34fb.
            parcelUuid = new ParcelUuid(new UUID(baseMostSigBits + (shortUuid << 32), baseLeastSigBits));
        }
        return parcelUuid;
    }
}
