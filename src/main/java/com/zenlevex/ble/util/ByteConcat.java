/*
 * Joins a list of byte arrays, in list order, into one array sized to their total length.
 */
package com.zenlevex.ble.util;

import java.nio.ByteBuffer;
import java.util.List;

public class ByteConcat {

	public static byte[] concat(List<byte[]> byteArrays) {
		int byteCount = 0;

		for(byte[] bytes : byteArrays) {
			byteCount += bytes.length;
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate(byteCount);

		// The list is drained as it is copied, so the caller's list must be mutable and is empty
		// afterwards; e.g. [[1,2],[3]] yields [1,2,3] and leaves []. A null element throws during
		// the size count.
		while (!byteArrays.isEmpty()) {
			byte[] array = byteArrays.remove(0);
			if (byteBuffer.remaining() >= array.length) {
				byteBuffer.put(array, 0, array.length);
			}
		}
		return byteBuffer.array();
	}
}
