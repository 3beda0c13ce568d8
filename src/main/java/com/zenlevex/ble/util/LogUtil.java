/*
 * Logging helpers keyed by a tag: logAll walks a list of byte arrays and hands each one to
 * logBytes, which writes a length line through log and then the hex dump through logInfo.
 */
package com.zenlevex.ble.util;

import java.util.List;

public class LogUtil {

	public static void log(String tag, String message) {
	}

	public static void logAll(String tag, String message, List<byte[]> all) {
		for (byte[] bytes : all) {
			logBytes(tag, message, bytes);
		}
	}

	public static void logBytes(String tag, String message, byte[] bytes) {
		// Null arrays are skipped, so a null entry inside logAll's list produces no output instead
		// of an exception.
		if (bytes != null) {
			log(tag, message + " - (length = " + bytes.length + ")\n");
			logInfo(tag, HexUtil.toHex(bytes));
		}
	}

	public static void logInfo(String tag, String message) {
	}

	public static void logWarning(String tag, String message) {
	}

	public static void logDebug(String tag, String message) {
	}
}
