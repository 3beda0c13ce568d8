/*
 * Builds 128-bit UUIDs for the service, characteristics and descriptor the manager uses by adding
 * a 16- or 32-bit hex value, shifted left 32 bits, to a fixed most-significant half, and pairing
 * it with a fixed least-significant half. fromShort and fromCustomLong differ only in those fixed
 * halves; the hex helpers parse the string and delegate.
 */
package com.zenlevex.ble2;

import java.util.UUID;

public class BleUuids {

    public static UUID genericAttributeService = fromShortHex("1801");
    public static UUID batteryService = fromShortHex("180F");
    public static UUID batteryLevelChar = fromShortHex("2A19");
    public static UUID customService = fromShortHex("FFFD");
    public static UUID commandChar = fromCustomHex("F1D0FFF1");
    public static UUID notifyChar = fromCustomHex("F1D0FFF2");
    public static UUID controlPointChar = fromCustomHex("F1D0FFF3");
    public static UUID softwareRevisionChar = fromCustomHex("F1D02A28");
    public static UUID cccdDescriptor = fromShortHex("2902");
    public static UUID emptyUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Example: 0x180F shifted left 32 bits plus 0x1000 gives 0x0000180F00001000, so the UUID is
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    public static UUID fromShort(long s) {
        return new UUID((Long.parseLong("1000", 16) + (s << 32)),             0x800000805F9B34FBL);
    }

    /**
     * Example: 0xF1D0FFF1 shifted left 32 bits plus 0xDEAAECEE gives the high half
     * 0xF1D0FFF1DEAAECEE; bits above 32 in s are shifted out, and a null argument fails on
     * unboxing.
     */
    public static UUID fromCustomLong(Long s) {
        return new UUID((Long.parseLong("DEAAECEE", 16) + (s << 32)),             -5462926020148059205L);
    }

    public static UUID fromShortHex(String hexString) {
        return fromShort(Long.parseLong(hexString, 16));
    }

    public static UUID fromCustomHex(String hexString) {
        return fromCustomLong(Long.parseLong(hexString, 16));
    }
}
