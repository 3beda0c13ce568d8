/*
 * Holds the HMAC step shared by the generators. encode returns an empty string when the key or
 * message is null, the key length is not valid for the hash type, or no hash can be created.
 * Otherwise it passes the HMAC tag to CipherFactory.truncate with the digit count.
 */
package com.app.otp.generator;

import com.app.token.core.crypto.hash.HashFunction;
import com.pridarix.token.sdk.util.CipherFactory;
import com.app.crypto.hmac.HmacEngine;

public abstract class OtpBase {
	protected static String encode(byte[] k, byte[] m, int digits, int hashType) {
		byte[] hash = computeHmac(k, m, hashType);
		if (hash == null)
			return "";

		return CipherFactory.truncate(hash, digits);
	}

	private static byte[] computeHmac(byte[] k, byte[] m, int hashType) {
		if (k == null || m == null || !CipherFactory.isKeyLengthValid(k.length, hashType))
			return null;

		HashFunction hashFunction = CipherFactory.createHash(hashType);

		if (hashFunction == null)
			return null;

		HmacEngine hmac = new HmacEngine(hashFunction);
		hmac.setKey(k);
		hmac.update(m);
		return hmac.computeMac();
	}
}
