/*
 * Derives keys with PBKDF2: generate keys an HMAC with the password, then deriveKey fills as many
 * MAC-sized blocks as the key length needs through computeBlock and crops the last one. Each block
 * XORs together a chain of MACs that starts from the salt followed by the big-endian block index.
 * The MAC instance is created once and rekeyed on each generate call.
 */
package com.app.crypto.pbkdf2;

/**
 * PBKDF2 Implementation as defined PKCS#5 v2.0
 * 
 */
public class Pbkdf2Generator
{
	protected Pbkdf2Params params;
	protected MacAlgorithm mac;

	public Pbkdf2Generator() {
		super();
		params = null;
		mac = null;
	}

	public Pbkdf2Generator(Pbkdf2Params parameters) {
		super();
		params = parameters;
		mac = null;
	}

	protected int blockCount(int keyLength, int macLength) {
		// This is ceiling division: 40 bytes of 20-byte MACs gives 2 blocks, and 41 gives 3.
		return keyLength / macLength + (keyLength % macLength > 0 ? 1 : 0);
	}

	/**
	 * Initialize Mac engine
	 * 
	 * @param password
	 */
	protected void initMac(byte[] password) {
		if (mac == null)
			mac = new HmacDigest(params.getAlgorithm());

		mac.setKey(password);
	}

	/**
	 * Writes the value big-endian; each byte cast keeps only the low 8 bits of its quotient, so
	 * index 1 becomes 00 00 00 01.
	 */
	protected void writeInt(byte[] buffer, int offset, int value) {
		buffer[offset + 0] = (byte) (value / 0x1000000);
		buffer[offset + 1] = (byte) (value / 0x10000);
		buffer[offset + 2] = (byte) (value / 0x100);
		buffer[offset + 3] = (byte) (value);

	}

	protected void computeBlock(byte[] buffer, int offset, MacAlgorithm mac,
			byte[] salt, int iterations, int index) {
		int blockSize = mac.getDigestSize();
		byte[] result = new byte[blockSize];

		byte[] input = new byte[salt.length + 4];
		System.arraycopy(salt, 0, input, 0, salt.length);
		writeInt(input, salt.length, index);

		// The first MAC covers salt plus index and each later one covers the previous MAC; with
		// zero iterations the block stays all zeros.
		for (int i = 0; i < iterations; ++i) {
			input = mac.compute(input);
			xorInto(result, input);
		}

		System.arraycopy(result, 0, buffer, offset, blockSize);
	}

	protected void xorInto(byte[] destination, byte[] source) {
		for (int i = 0; i < destination.length; i++)
			destination[i] ^= source[i];

	}

	protected byte[] deriveKey(MacAlgorithm mac, byte[] salt, int iterations, int derivedKeyLength) {
		byte[] realSalt = (salt == null) ? (new byte[0]) : salt;
		int blockSize = mac.getDigestSize();
		int blockCount = this.blockCount(derivedKeyLength, blockSize);
		int truncatedBlockLength = derivedKeyLength - (blockCount - 1) * blockSize;

		// Construct buffer
		byte[] buffer = new byte[blockCount * blockSize];
		int offset = 0;
		for (int i = 1; i <= blockCount; ++i) {
			this.computeBlock(buffer, offset, mac, realSalt, iterations, i);
			offset += blockSize;
		}

		// For a 25-byte key from 20-byte MACs, two blocks give 40 bytes and only the first 25 are
		// kept.
		if (truncatedBlockLength < blockSize) {
			byte[] cropped = new byte[derivedKeyLength];
			System.arraycopy(buffer, 0, cropped, 0, derivedKeyLength);
			buffer = cropped;
		}

		return buffer;
	}

	public byte[] generate(byte[] password, int keyLength) {
		this.initMac(password);
		int derivedKeyLength = keyLength == 0 ? mac.getDigestSize() : keyLength;
		return deriveKey(mac, params.getSalt(), params.getIterations(),
				derivedKeyLength);
	}
}
