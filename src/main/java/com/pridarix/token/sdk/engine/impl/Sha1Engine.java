package com.pridarix.token.sdk.engine.impl;

import com.app.otp.generator.HotpGenerator;

/**
 * Counter-based: passes counter on and ignores the time-step arguments.
 */
public class Sha1Engine extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        return HotpGenerator.generateHotp(secret, counter, digits, hashAlgorithm);
    }
}
