package com.app.token.core.crypto.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HashFunction over a JCA MessageDigest.
 */
public class MessageDigestHash implements HashFunction {
	private final MessageDigest digest;
	private final int blockSize;

	public MessageDigestHash(String algorithm, int blockSize) {
		try {
			this.digest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// An unavailable algorithm surfaces as an unchecked exception at construction.
			throw new IllegalArgumentException(e);
		}
		// Only reported through getBlockSize and never checked against the algorithm.
		this.blockSize = blockSize;
	}

	public int getDigestSize() {
		return digest.getDigestLength();
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void update(byte[] in) {
		digest.update(in);
	}

	public void update(byte[] in, int inOff, int len) {
		digest.update(in, inOff, len);
	}

	public void doFinal(byte[] out, int outOff) {
		byte[] hash = digest.digest();
		// MessageDigest.digest() also resets the digest. out needs hash.length bytes from outOff.
		System.arraycopy(hash, 0, out, outOff, hash.length);
	}

	public void doFinal(byte[] out) {
		doFinal(out, 0);
	}

	public byte[] digest() {
		return digest.digest();
	}

	public void reset() {
		digest.reset();
	}
}
