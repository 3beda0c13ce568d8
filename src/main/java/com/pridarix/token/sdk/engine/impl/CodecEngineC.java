/*
 * Time-based engine over OtpCore.computeCode that drops t0 and counter; hashWithSuite is not
 * overridden and so returns null.
 */
package com.pridarix.token.sdk.engine.impl;

import com.app.otp.codec.OtpCore;

public class CodecEngineC extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        return OtpCore.computeCode(secret, epochSeconds, timeStep, -1, null, digits, hashAlgorithm);
    }
}
