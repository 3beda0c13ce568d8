package com.pridarix.token.sdk.engine.impl;

import com.app.otp.generator.HotpGenerator;

/**
 * Counter-based: passes targetUnix as the counter and ignores the time-step arguments.
 */
public class Sha1Engine extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long timeStep, int timeWindow, long targetUnix) {
        return HotpGenerator.generateHotp(secret, targetUnix, digits, hashAlgorithm);
    }
}
