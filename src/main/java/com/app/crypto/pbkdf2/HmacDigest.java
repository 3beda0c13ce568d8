/*
 * Adapts HmacEngine to MacAlgorithm, choosing SHA-1 only for the exact name "HMacSHA1" and
 * DefaultHash for any other name.
 */
package com.app.crypto.pbkdf2;

import com.app.crypto.hmac.HmacEngine;
import com.app.token.core.crypto.hash.Sha1Hash;
import com.app.sdk.core.crypto.sm.DefaultHash;

/**
 * Encapsulate HMAC
 * 
 */
public class HmacDigest implements MacAlgorithm {
	protected String algorithm;
	protected int digestSize;
	protected HmacEngine engine;

	public HmacDigest(String digestAlgorithm) {
		algorithm = digestAlgorithm;
		if (algorithm.equals("HMacSHA1"))
			engine = new HmacEngine(new Sha1Hash());
		else
			engine = new HmacEngine(new DefaultHash());

		digestSize = engine.getDigestSize();
	}

	@Override
	public int getDigestSize() {
		return digestSize;
	}

	@Override
	public byte[] compute(byte[] data) {
		// computeMac resets the engine to its keyed state, so each compute call gives a MAC of
		// just that data.
		engine.updateRange(data, 0, data.length);
		return engine.computeMac();
	}

	@Override
	public void setKey(byte[] K) {
		engine.setKey(K);
	}
}
