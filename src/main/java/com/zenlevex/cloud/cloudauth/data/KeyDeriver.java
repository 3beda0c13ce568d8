package com.zenlevex.cloud.cloudauth.data;

import com.app.crypto.pbkdf2.Pbkdf2;
import com.app.token.core.crypto.hash.HashFunction;
import com.app.token.core.crypto.hash.Sha1Hash;

/**
 * Derives the AES key of the server messages from a shared secret: PBKDF2-HMAC-SHA1 over the
 * secret's SHA-1, salted with the secret, 16 bytes.
 */
public class KeyDeriver {

    /**
     * The same secret and iteration count always give the same 16-byte key, sized for AES-128.
     */
    public static byte[] deriveKey(String secret, int iterations) {
        HashFunction hash = new Sha1Hash();
        hash.update(secret.getBytes());
        return Pbkdf2.derive(hash.digest(), secret.getBytes(), iterations, 16, "HMacSHA1");
    }
}
