package com.pridarix.token.sdk.engine.impl;

import com.app.otp.codec.OtpCore;

/**
 * Only plain hashing is supported; hashWithSuite returns the inherited null.
 */
public class CodecEngineC extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long timeStep, int timeWindow, long targetUnix) {
        return OtpCore.computeCode(secret, epochSeconds, timeWindow, -1, null, digits, hashAlgorithm);
    }
}
