/*
 * Renders each byte as two uppercase hex digits, so {0x0A, 0xFF} becomes "0AFF" and an empty array
 * gives an empty string.
 */
package com.zenlevex.ble.util;

public class HexUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static final String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
