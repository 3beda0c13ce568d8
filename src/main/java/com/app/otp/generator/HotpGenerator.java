/*
 * Computes an HOTP-style code in which the counter, written as 8 bytes, is the whole HMAC message.
 */
package com.app.otp.generator;

import com.pridarix.token.sdk.util.ByteCodec;

public final class HotpGenerator extends OtpBase {
	public static String generateHotp(byte[] k, long c, int digits, int hashType) {
		byte[] msg = new byte[8];
		ByteCodec.writeLong(c, msg, 0);
		return encode(k, msg, digits, hashType);
	}
}
