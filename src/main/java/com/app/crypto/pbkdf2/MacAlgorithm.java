package com.app.crypto.pbkdf2;

/**
 * Define an interface for MAC
 * 
 */
public interface MacAlgorithm {
	int getDigestSize();

	byte[] compute(byte[] bytes);

	/**
	 * Must be called before compute. The key applies to every later compute.
	 */
	void setKey(byte[] bytes);
}
