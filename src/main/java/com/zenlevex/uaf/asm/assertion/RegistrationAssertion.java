package com.zenlevex.uaf.asm.assertion;

import android.util.Base64;

import com.zenlevex.uaf.asm.data.asm.TagContants;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * UAFV1TLV registration assertion: the KRD (aaid, assertion info, final challenge hash, key ID,
 * counters, public key) and a surrogate attestation whose signature over the KRD is made with the
 * new key itself.
 */
public class RegistrationAssertion {

    /**
     * Returns the assertion in base64url without padding, or null if signing fails.
     */
    public static String build(String aaid, String finalChallenge, String keyId, KeyPair keyPair) {
        try {
            // Only "EC" counts as EC. Any other key algorithm is treated as RSA here, in
            // signatureAlgorithm() and in sign().
            boolean ec = "EC".equals(keyPair.getPublic().getAlgorithm());
            ByteArrayOutputStream krd = new ByteArrayOutputStream();
            writeTlv(krd, TagContants.TAG_AAID, aaid.getBytes("utf-8"));
            // authenticator version 1, mode 1, signature and public key encodings
            writeTlv(krd, TagContants.TAG_ASSERTION_INFO, new byte[]{1, 0, 1,
                    (byte) signatureAlgorithm(keyPair.getPrivate()), 0, (byte) (ec ? 0x01 : 0x03), 1});
            writeTlv(krd, TagContants.TAG_FINAL_CHALLENGE, sha256(finalChallenge));
            writeTlv(krd, TagContants.TAG_KEYID, keyId.getBytes("utf-8"));
            // Counters are eight zero bytes here, against four in the authentication assertion.
            writeTlv(krd, TagContants.TAG_COUNTERS, new byte[8]);
            writeTlv(krd, TagContants.TAG_PUB_KEY, keyPair.getPublic().getEncoded());
            byte[] krdTlv = tlv(TagContants.TAG_KRD, krd.toByteArray());

            // The surrogate signature is made with the new private key over the whole KRD TLV, tag
            // and length included.
            byte[] attestation = tlv(TagContants.TAG_ATTESTATION_BASIC_SURROGATE,
                    tlv(TagContants.TAG_SIGNATURE, sign(keyPair.getPrivate(), krdTlv)));

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(krdTlv);
            body.write(attestation);
            return base64Url(tlv(TagContants.TAG_REG_ASSERTION, body.toByteArray()));
        } catch (Exception e) {
            // Any exception ends here as null, including null arguments.
            return null;
        }
    }

    /**
     * UAF algorithm code: 0x02 ECDSA P-256 SHA-256 DER, 0x09 RSA PKCS#1 SHA-256 DER.
     */
    static int signatureAlgorithm(PrivateKey key) {
        return "EC".equals(key.getAlgorithm()) ? 0x02 : 0x09;
    }

    /**
     * This must choose EC or RSA the same way signatureAlgorithm() does, or the code in the
     * assertion info won't match the signature.
     */
    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(
                "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /**
     * The input is the UTF-8 bytes of the text, so the same text always gives the same 32 bytes.
     */
    static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes("utf-8"));
    }

    static String base64Url(byte[] data) {
        // Uses the URL-safe alphabet, on one line with no trailing '='.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Tag and length are 16-bit little endian.
     */
    static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        // Each write keeps only the low 8 bits. Tag and length must fit in 16 bits, so values must
        // be at most 65535 bytes. A length of 300 is written 0x2C 0x01.
        out.write(tag & 0xff);
        out.write(tag >> 8);
        out.write(value.length & 0xff);
        out.write(value.length >> 8);
        out.write(value, 0, value.length);
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, tag, value);
        return out.toByteArray();
    }
}
