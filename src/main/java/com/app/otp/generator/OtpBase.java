package com.app.otp.generator;

import com.app.token.core.crypto.hash.HashFunction;
import com.pridarix.token.sdk.util.CipherFactory;
import com.app.crypto.hmac.HmacEngine;

public abstract class OtpBase {
	protected static String encode(byte[] k, byte[] m, int digits, int codec) {
		byte[] hash = computeHmac(k, m, codec);
		if (hash == null)
			return "";

		String receivedOtp = CipherFactory.truncate(hash, digits);
		return receivedOtp;
	}

	private static byte[] computeHmac(byte[] k, byte[] m, int codec) {
		if (k == null || m == null || !CipherFactory.isKeyLengthValid(k.length, codec))
			return null;

		HashFunction crypFunction = CipherFactory.createHash(codec);

		if (crypFunction == null)
			return null;

		HmacEngine q = new HmacEngine(crypFunction);
		q.setKey(k);
		q.update(m);
		return q.computeMac();
	}
}
