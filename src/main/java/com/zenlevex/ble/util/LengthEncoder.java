package com.zenlevex.ble.util;

public class LengthEncoder {

	/**
	 * Big endian in two bytes, the reverse of BytesUtil.readShort: 0x1234 gives {0x12, 0x34}.
	 */
	public static byte[] encode(int length) {
		// Only the low 16 bits survive: 0x12345 gives {0x23, 0x45}, and -1 gives {0xFF, 0xFF}.
		return new byte[]{(byte) (length >> 8), (byte) length};
	}
}
