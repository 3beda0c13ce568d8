package com.zenlevex.uaf.asm.assertion;

import com.zenlevex.uaf.asm.data.asm.TagContants;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * UAFV1TLV authentication assertion: SIGNED_DATA (aaid, assertion info, nonce, final challenge
 * hash, transaction content hash, key ID, counter) and its signature made with the registered key.
 */
public class AuthenticationAssertion {

    /**
     * Returns the assertion in base64url without padding, or null if signing fails. A null
     * txContent gives an empty transaction hash and authentication mode 1, else mode 2.
     */
    public static String build(String aaid, String keyId, String txContent, String finalChallenge, KeyPair keyPair) {
        try {
            // A fresh 8-byte random nonce makes each signed block differ, even for the same
            // challenge.
            byte[] nonce = new byte[8];
            new SecureRandom().nextBytes(nonce);
            ByteArrayOutputStream signedData = new ByteArrayOutputStream();
            RegistrationAssertion.writeTlv(signedData, TagContants.TAG_AAID, aaid.getBytes("utf-8"));
            // Mode is 1 without transaction content and 2 with it. The signature algorithm code
            // follows the key type.
            RegistrationAssertion.writeTlv(signedData, TagContants.TAG_ASSERTION_INFO, new byte[]{1, 0,
                    (byte) (txContent == null ? 1 : 2),
                    (byte) RegistrationAssertion.signatureAlgorithm(keyPair.getPrivate()), 0});
            RegistrationAssertion.writeTlv(signedData, TagContants.TAG_AUTHENTICATOR_NONCE, nonce);
            RegistrationAssertion.writeTlv(signedData, TagContants.TAG_FINAL_CHALLENGE,
                    RegistrationAssertion.sha256(finalChallenge));
            // The tag is written even without content, as a zero-length value.
            RegistrationAssertion.writeTlv(signedData, TagContants.TAG_TRANSACTION_CONTENT_HASH,
                    txContent == null ? new byte[0] : RegistrationAssertion.sha256(txContent));
            RegistrationAssertion.writeTlv(signedData, TagContants.TAG_KEYID, keyId.getBytes("utf-8"));
            // The counter is always sent as four zero bytes.
            RegistrationAssertion.writeTlv(signedData, TagContants.TAG_COUNTERS, new byte[4]);
            // The signature covers the whole SIGNED_DATA TLV, tag and length included, not only
            // its contents.
            byte[] signedTlv = RegistrationAssertion.tlv(TagContants.TAG_SIGNED_DATA, signedData.toByteArray());

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(signedTlv);
            body.write(RegistrationAssertion.tlv(TagContants.TAG_SIGNATURE,
                    RegistrationAssertion.sign(keyPair.getPrivate(), signedTlv)));
            return RegistrationAssertion.base64Url(
                    RegistrationAssertion.tlv(TagContants.TAG_AUTH_ASSERTION, body.toByteArray()));
        } catch (Exception e) {
            // Any exception ends here as null, including a null aaid, keyId, finalChallenge or
            // keyPair.
            return null;
        }
    }
}
