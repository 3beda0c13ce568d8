package com.pridarix.token.sdk.engine.impl;

import com.app.otp.codec.OtpFormatter;
import com.app.token.core.crypto.hash.HashFunction;
import com.pridarix.token.sdk.suite.SuiteInfo;
import com.pridarix.token.sdk.util.ByteCodec;
import com.pridarix.token.sdk.util.CipherFactory;

public class SuiteEngine extends BaseEngine {
    // Hashes the field with the suite's digest and returns the first (parameter 0) or last 16 bytes as lowercase hex
    private static String deriveKey(String currentSuite, String secretField, int parameter) {
        SuiteInfo suiteInfo = SuiteInfo.getSuiteInfo(currentSuite);
        if (suiteInfo == null) {
            return "";
        }
        HashFunction hashFunction = CipherFactory.create(suiteInfo.getHashType());
        if (hashFunction == null) {
            return "";
        }
        // getBytes uses the platform default charset, so non-ASCII fields can hash differently
        // across platforms.
        hashFunction.update(secretField.getBytes());
        byte[] digestBytes = hashFunction.digest();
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
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long timeStep, int timeWindow, long targetUnix) {
        return OtpFormatter.computeCode(secret, epochSeconds, timeWindow, -1, null, digits, hashAlgorithm);
    }

    @Override
    public String hashWithSuite(byte[] secret, String currentSuite, long epochSeconds, long timeStep, String secretField) {
        // The raw secretField is never passed on, only the derived 32-character hex key.
        String deriveKey = deriveKey(currentSuite, secretField, 0);
        return deriveKey.equals("") ? "" : OtpFormatter.generateOtp(secret, currentSuite, epochSeconds, (int) timeStep, deriveKey);
    }
}
