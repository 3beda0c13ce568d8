package com.zenlevex.uaf.asm.util;

public class HexUtil {
	static private final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * convert byte[] to hex string
     *
     * @param bytes byte[] byte data
     * @return String
     * @see String
     */
    static public final String toHexString(byte[] bytes) {
        StringBuffer digits = new StringBuffer();
        // A null array throws here; an empty array yields an empty string.
        int len = bytes.length;
        for (int i =0; i < len; i++) {
            // Each byte becomes exactly two uppercase digits, sign ignored, so a byte of -1 gives
            // "FF" and the result length is twice the input length.
            digits.append(String.format("%02X", bytes[i]));
        }
        return digits.toString();

    }
}
