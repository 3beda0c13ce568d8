/*
 * Reads bytes[0] and bytes[1] as an unsigned big-endian 16-bit value from 0 to 65535; e.g. {0x01,
 * 0x02} gives 258.
 */
package com.zenlevex.ble.util;

public class BytesUtil {


	public static int readShort(byte[] bytes) {
		final int hi = (bytes[0] & 0xFF) << 8;
		final int lo = (bytes[1] & 0xFF);
		return hi | lo;
	}
}
