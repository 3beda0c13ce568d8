/*
 * Computes HMAC over a HashFunction: setKey derives inner and outer pads from the key and primes
 * the digest with the inner pad, updates feed the message, and doFinal finishes the inner hash,
 * hashes the outer pad with it and writes the tag. doFinal then resets and reprimes the digest, so
 * one key can sign many messages in turn.
 */
package com.app.crypto.hmac;

import com.app.token.core.crypto.hash.HashFunction;

public class HmacEngine {
	private HashFunction digest;
	private int digestSize;
	private int blockSize;
	private byte[] innerPad;
	private byte[] outerPad;

	public HmacEngine(HashFunction hashFunction) {
		this.digest = hashFunction;
		this.digestSize = this.digest.getDigestSize();
		this.blockSize = this.digest.getBlockSize();

		this.innerPad = new byte[this.blockSize];
		this.outerPad = new byte[this.blockSize];
	}

	public int getDigestSize() {
		return this.digestSize;
	}

	public int doFinal(byte[] out, int outOff) {
		byte[] tmp = new byte[this.digestSize];
		this.digest.doFinal(tmp, 0);

		this.digest.update(this.outerPad, 0, this.outerPad.length);
		this.digest.update(tmp, 0, tmp.length);

		this.digest.doFinal(out, outOff);
		reset();
		return this.digestSize;
	}

	public void setKey(byte[] key) {
		this.digest.reset();

		// Keys longer than one block are hashed first; with a 64-byte block and a 20-byte digest,
		// a 100-byte key becomes 20 hash bytes followed by 44 zero bytes.
		if (key.length > this.blockSize) {
			this.digest.update(key, 0, key.length);// HASH THE KEY
			this.digest.doFinal(this.innerPad);
			for (int i = this.digestSize; i < this.innerPad.length; i++)
				this.innerPad[i] = 0;
		} else {
			System.arraycopy(key, 0, this.innerPad, 0, key.length);
			for (int i = key.length; i < this.innerPad.length; i++) {
				this.innerPad[i] = 0;
			}
		}

		// The outer pad starts as a copy of the padded key, and only then does each pad get its
		// own XOR constant.
		this.outerPad = new byte[this.innerPad.length];
		System.arraycopy(this.innerPad, 0, this.outerPad, 0, this.innerPad.length);

		for (int i = 0; i < this.innerPad.length; i++) {
			this.innerPad[i] = (byte) (this.innerPad[i] ^ 0x36);
		}
		for (int i = 0; i < this.outerPad.length; i++) {
			this.outerPad[i] = (byte) (this.outerPad[i] ^ 0x5C);
		}

		this.digest.update(this.innerPad, 0, this.innerPad.length);
	}

	public void updateRange(byte[] in, int inOff, int len) {
		this.digest.update(in, inOff, len);
	}

	public void update(byte[] in) {
		this.digest.update(in);
	}

	public byte[] computeMac() {
		byte[] output = new byte[this.digestSize];
		this.doFinal(output, 0);
		return output;
	}

	public void reset() {
		this.digest.reset();
		this.digest.update(this.innerPad, 0, this.innerPad.length);
	}
}
