package com.app.token.core.crypto.hash;

/**
 * SHA-1 (160-bit digest, 64-byte block).
 */
public class Sha1Hash extends MessageDigestHash {
	public Sha1Hash() {
		// Every Java platform must provide SHA-1, so this lookup does not fail.
		super("SHA-1", 64);
	}
}
