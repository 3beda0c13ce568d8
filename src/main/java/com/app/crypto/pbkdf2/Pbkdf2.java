/*
 * Derives keyLength bytes from a password with PBKDF2 in one call; a keyLength of 0 yields one MAC
 * length.
 */
package com.app.crypto.pbkdf2;

public class Pbkdf2 {

	public static byte[] derive(byte[] password, byte[] salt, int iterations,
			int keyLength, String algorithm) {
		Pbkdf2Params params = new Pbkdf2Params(algorithm, null, salt, iterations);
		Pbkdf2Generator generator = new Pbkdf2Generator(params);
		return generator.generate(password, keyLength);
	}
}
