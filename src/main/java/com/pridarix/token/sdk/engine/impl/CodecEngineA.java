package com.pridarix.token.sdk.engine.impl;

import com.app.otp.codec.OtpFormatter;

/**
 * The -1 and null passed to computeCode fill the same fixed slots in CodecEngineB and
 * SuiteEngine.
 */
public class CodecEngineA extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        return OtpFormatter.computeCode(secret, epochSeconds, timeStep, -1, null, digits, hashAlgorithm);
    }

    @Override
    public String hashWithSuite(byte[] secret, String suite, long epochSeconds, long counter, String challenge) {
        // counter is narrowed to int, so values outside int range wrap.
        return OtpFormatter.generateOtp(secret, suite, epochSeconds, (int) counter, challenge);
    }
}
