/*
 * Static helpers for big-endian int and long packing, for hex conversion in both directions, and
 * for the current Unix time in seconds. readLong and writeLong build on readInt and writeInt,
 * toHex builds on toHexPair, and fromHex reads the hexValues table filled in the static block.
 */
package com.pridarix.token.sdk.util;

public abstract class ByteCodec {
    public static int currentUnixSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int readInt(byte[] bytes, int offset) {
        // Big-endian, so {0x00,0x00,0x01,0x02} gives 258. The first byte is not masked, but the
        // shift by 24 pushes its sign bits out, so the result is the same. offset+3 must be within
        // the array.
        return bytes[offset] << 24 | (bytes[(++offset)] & 0xff) << 16 | (bytes[(++offset)] & 0xff) << 8 | bytes[(++offset)] & 0xff;
    }

    public static long readLong(byte[] data, int offset) {
        // The high word is read at offset and the low word at offset+4. Masking with 0xFFFFFFFFL
        // stops a negative low word such as -1 from filling the upper 32 bits.
        return ByteCodec.readInt(data, offset + 4) & 0xFFFFFFFFL | (ByteCodec.readInt(data, offset) & 0xFFFFFFFFL) << 32;
    }

    /**
     * Takes a full byte and returns two uppercase hex digits, e.g. (byte)0xAB
     * gives "AB".
     */
    public static String toHexPair(byte value) {
        StringBuffer dump = new StringBuffer();
        // Shifting a negative byte keeps its sign bits, so the & 0xf is needed: -85 >> 4 is -6,
        // and -6 & 0xf is 10.
        dump.append("0123456789ABCDEF".charAt(value >> 4 & 0xf));
        dump.append("0123456789ABCDEF".charAt(value & 0xf));
        return dump.toString();
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int n = 0; n < bytes.length; ++n) {
            sb.append(ByteCodec.toHexPair(bytes[n]));
        }
        return sb.toString();
    }

    public static void writeInt(int val, byte[] bytes, int offset) {
        // Writes four bytes from offset to offset+3, most significant first, so readInt at the
        // same offset returns val.
        bytes[offset] = (byte) (val >>> 24);
        bytes[(++offset)] = (byte) (val >>> 16);
        bytes[(++offset)] = (byte) (val >>> 8);
        bytes[(++offset)] = (byte) val;
    }

    public static void writeLong(long val, byte[] bytes, int offset) {
        ByteCodec.writeInt((int) (val >>> 32), bytes, offset);
        ByteCodec.writeInt((int) (val & 0xFFFFFFFFL), bytes, offset + 4);
    }

    public static byte[] fromHex(String hex) {
        byte[] bytes = null;
        // A null or odd-length input gives null, and an empty string gives an empty array. Each
        // output byte joins two characters with the high digit first, so "0a" gives 10.
        if (hex != null && hex.length() % 2 == 0) {
            bytes = new byte[hex.length() / 2];
            for (int n = 0; n < bytes.length; ++n) {
                bytes[n] = (byte)(hexValues[hex.charAt(n * 2)] << 4 | hexValues[hex.charAt(n * 2 + 1)]);
            }
        }
        return bytes;
    }

    // Maps ASCII hex digits ('0'-'9', 'A'-'F', 'a'-'f') to their values; other characters map to 0
    static byte[] hexValues = new byte[256];

    static {
        ByteCodec.hexValues[49] = 1;
        ByteCodec.hexValues[50] = 2;
        ByteCodec.hexValues[51] = 3;
        ByteCodec.hexValues[52] = 4;
        ByteCodec.hexValues[53] = 5;
        ByteCodec.hexValues[54] = 6;
        ByteCodec.hexValues[55] = 7;
        ByteCodec.hexValues[56] = 8;
        ByteCodec.hexValues[57] = 9;
        ByteCodec.hexValues[65] = 10;
        ByteCodec.hexValues[66] = 11;
        ByteCodec.hexValues[67] = 12;
        ByteCodec.hexValues[68] = 13;
        ByteCodec.hexValues[69] = 14;
        ByteCodec.hexValues[70] = 15;
        ByteCodec.hexValues[97] = 10;
        ByteCodec.hexValues[98] = 11;
        ByteCodec.hexValues[99] = 12;
        ByteCodec.hexValues[100] = 13;
        ByteCodec.hexValues[101] = 14;
        ByteCodec.hexValues[102] = 15;
    }

}
