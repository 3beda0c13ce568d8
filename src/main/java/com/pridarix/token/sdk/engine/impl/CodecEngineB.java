/*
 * Engine that sends both paths through OtpFormatter: hash for time-step codes, hashWithSuite for
 * suite-driven codes.
 */
package com.pridarix.token.sdk.engine.impl;

import com.app.otp.codec.OtpFormatter;

public class CodecEngineB extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        // t0 and counter are dropped here; hashAlgorithm is passed in the last slot.
        return OtpFormatter.computeCode(secret, epochSeconds, timeStep, -1, null, digits, hashAlgorithm);
    }

    @Override
    public String hashWithSuite(byte[] secret, String suite, long epochSeconds, long counter, String challenge) {
        // counter is narrowed to int, so values outside int range wrap.
        return OtpFormatter.generateOtp(secret, suite, epochSeconds, (int) counter, challenge);
    }
}
