package com.app.token.core.crypto.hash;

/**
 * A message digest; doFinal writes the hash and leaves the function reset.
 */
public interface HashFunction {
	/**
	 * Size in bytes of what doFinal writes.
	 */
	int getDigestSize();

	int getBlockSize();

	void update(byte[] in);

	void update(byte[] in, int inOff, int len);

	void doFinal(byte[] out, int outOff);

	void doFinal(byte[] out);

	byte[] digest();

	void reset();
}
