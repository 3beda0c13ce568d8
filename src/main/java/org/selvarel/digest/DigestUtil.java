/*
 * Computes SHA-256 hashes through the JDK MessageDigest; strings are encoded to bytes by
 * StringCodec first.
 */
package org.selvarel.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.calnodor.encoding.StringCodec;

public class DigestUtil {

    public static MessageDigest getSha256Digest() {
        return getDigest("SHA-256");
    }

    public static MessageDigest getDigest(String algorithmName) {
        try {
            // getInstance returns a new object per call, so callers never share digest state.
            return MessageDigest.getInstance(algorithmName);
        } catch (NoSuchAlgorithmException e) {
            // Rewraps the checked exception as unchecked, so callers need no catch.
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] sha256(final byte[] input) {
        return getSha256Digest().digest(input);
    }

    public static byte[] sha256OfString(String input) {
        return sha256(StringCodec.toBytes(input));
    }
}
