/*
 * Engine whose suite path first derives a key from the challenge, then passes that key where other
 * engines pass the challenge itself. deriveKey looks up the suite through SuiteInfo, hashes the
 * challenge with the function CipherFactory builds for the suite's hashType, and hex-encodes 16
 * digest bytes. The plain hash path makes the same OtpFormatter call as CodecEngineB.
 */
package com.pridarix.token.sdk.engine.impl;

import com.app.otp.codec.OtpFormatter;
import com.app.token.core.crypto.hash.HashFunction;
import com.pridarix.token.sdk.suite.SuiteInfo;
import com.pridarix.token.sdk.util.ByteCodec;
import com.pridarix.token.sdk.util.CipherFactory;

public class SuiteEngine extends BaseEngine {
    // Hashes the challenge with the suite's digest and returns the first (parameter 0) or last 16 bytes as lowercase hex
    private static String deriveKey(String suite, String challenge, int parameter) {
        SuiteInfo suiteInfo = SuiteInfo.getSuiteInfo(suite);
        if (suiteInfo == null) {
            return "";
        }
        HashFunction hashFunction = CipherFactory.create(suiteInfo.getHashType());
        if (hashFunction == null) {
            return "";
        }
        // getBytes uses the platform default charset, and a null challenge throws
        // NullPointerException here.
        hashFunction.update(challenge.getBytes());
        byte[] digestBytes = hashFunction.digest();
        // The digest must hold at least 16 bytes; with a 20-byte digest the first copy takes bytes
        // 0 to 15 and the other branch takes bytes 4 to 19.
        byte[] secret = new byte[16];
        int offset = 0;
        if (parameter == 0) {
            System.arraycopy(digestBytes, offset, secret, offset, secret.length);
        } else {
            System.arraycopy(digestBytes, digestBytes.length - secret.length, secret, offset, secret.length);
        }
        return ByteCodec.toHex(secret).toLowerCase();
    }

    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        return OtpFormatter.computeCode(secret, epochSeconds, timeStep, -1, null, digits, hashAlgorithm);
    }

    @Override
    public String hashWithSuite(byte[] secret, String suite, long epochSeconds, long counter, String challenge) {
        // The raw challenge is never passed on, only the derived 32-character hex key.
        String derivedKey = deriveKey(suite, challenge, 0);
        // hashWithSuite always asks for parameter 0, so the key is the first 16 digest bytes. An
        // unknown suite or hash type gives an empty key, and the method then returns "" without
        // calling OtpFormatter.
        return derivedKey.equals("") ? "" : OtpFormatter.generateOtp(secret, suite, epochSeconds, (int) counter, derivedKey);
    }
}
