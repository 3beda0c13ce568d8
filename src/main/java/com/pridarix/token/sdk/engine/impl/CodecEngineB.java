package com.pridarix.token.sdk.engine.impl;

import com.app.otp.codec.OtpFormatter;

/**
 * Behaves the same as CodecEngineA under a separate type code.
 */
public class CodecEngineB extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long timeStep, int timeWindow, long targetUnix) {
        return OtpFormatter.computeCode(secret, epochSeconds, timeWindow, -1, null, digits, hashAlgorithm);
    }

    @Override
    public String hashWithSuite(byte[] secret, String currentSuite, long epochSeconds, long timeStep, String secretField) {
        // timeStep is narrowed to int, so values outside int range wrap.
        return OtpFormatter.generateOtp(secret, currentSuite, epochSeconds, (int) timeStep, secretField);
    }
}
