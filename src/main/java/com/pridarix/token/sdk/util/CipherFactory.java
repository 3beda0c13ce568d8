package com.pridarix.token.sdk.util;

import com.app.sdk.core.crypto.sm.DefaultHash;
import com.app.token.core.crypto.hash.HashFunction;
import com.app.token.core.crypto.hash.MessageDigestHash;
import com.app.token.core.crypto.hash.Sha1Hash;

/**
 * Hash type codes (0 SHA-1, 1 SHA-256, 2 SHA-512, 66 SM3) and the OTP code formats.
 */
public class CipherFactory {
    public static HashFunction createHash(int hashType) {
        switch (hashType) {
            case 0:
                return new Sha1Hash();
            case 1:
                return new MessageDigestHash("SHA-256", 64);
            case 2:
                return new MessageDigestHash("SHA-512", 128);
            case 66:
                return new DefaultHash();
            default:
                // Unknown codes give null, and callers must check. isKeyLengthValid relies on
                // this.
                return null;
        }
    }

    public static HashFunction create(int hashType) {
        return createHash(hashType);
    }

    public static boolean isKeyLengthValid(int length, int hashType) {
        // Only requires a positive length and a known hash code. A hash object is built just for
        // the check.
        return length > 0 && createHash(hashType) != null;
    }

    /**
     * RFC 4226 dynamic truncation of an HMAC to the given number of digits.
     */
    public static String truncate(byte[] hash, int digits) {
        // Offset is the low 4 bits of the last byte, 0 to 15. The mask clears the sign bit, and 6
        // digits gives the value mod 1,000,000.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ByteCodec.readInt(hash, offset) & 0x7fffffff;
        return pad(binary % pow10(digits), digits);
    }

    /**
     * Sums the digest's big-endian 32-bit words modulo 2^32, then takes it modulo 10^digits.
     */
    public static String formatCode(byte[] digest, int digits) {
        long sum = 0;
        // Bytes past the last whole word are ignored: SHA-1's 20 bytes give 5 words, SHA-256's 32
        // give 8.
        for (int i = 0; i + 4 <= digest.length; i += 4) {
            sum = (sum + (ByteCodec.readInt(digest, i) & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
        }
        return pad(sum % pow10(digits), digits);
    }

    /**
     * Valid for digits 0 to 18, since 10^19 exceeds a long.
     */
    private static long pow10(int digits) {
        long p = 1;
        for (int i = 0; i < digits; i++) {
            p *= 10;
        }
        return p;
    }

    private static String pad(long code, int digits) {
        StringBuilder sb = new StringBuilder(Long.toString(code));
        while (sb.length() < digits) {
            // Left zero-padding, e.g. 4821 with 6 digits gives "004821".
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
