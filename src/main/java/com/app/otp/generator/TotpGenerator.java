/*
 * Computes a TOTP-style code from the step count (t - t0) / s, where an s of 0 means 30; t of 59
 * with t0 of 0 gives step 1.
 */
package com.app.otp.generator;

import com.pridarix.token.sdk.util.ByteCodec;

public final class TotpGenerator extends OtpBase {
	
	public static String generateTotp(byte[] k, long t, long t0, int s, int digits, int hashType) {
		long c = (t - t0) / (s != 0?s:30);
		byte[] msg = new byte[8];
		ByteCodec.writeLong(c, msg, 0);
		return encode(k, msg, digits, hashType);
	}
}
