package com.app.crypto.pbkdf2;

/**
 * PBKDF2 parameters: salt, iteration count, derived key, HMAC algorithm
 * identifier and charset.
 * 
 */

public class Pbkdf2Params {
	protected byte[] salt;
	protected int iterations;
	protected byte[] derivedKey;
	protected String algorithm;
	protected String charset;

	/**
	 * Defaults are 1000 iterations, UTF-8 charset, and no salt or algorithm.
	 */
	public Pbkdf2Params() {
		algorithm = null;
		charset = "UTF-8";
		salt = null;
		iterations = 1000;
		derivedKey = null;
	}

	public Pbkdf2Params(String alg, String cs, byte[] saltBytes, int iterationCount) {
		algorithm = alg;
		charset = cs;
		salt = saltBytes;
		iterations = iterationCount;
		derivedKey = null;
	}

	/**
	 * @return the number of iterations
	 */
	public int getIterations() {
		return iterations;
	}

	/**
	 * @return the salt value
	 */
	public byte[] getSalt() {
		// Returns the stored array itself, so changes made by the caller show up here.
		return salt;
	}

	/**
	 * @return the MAC algorithm
	 */
	public String getAlgorithm() {
		return algorithm;
	}
}
