package com.pridarix.token.sdk.engine.impl;

import com.app.otp.generator.ChallengeGenerator;
import com.app.otp.generator.TotpGenerator;

/**
 * Time-based hash; suite requests go to the challenge generator with two empty trailing arguments.
 */
public class SuiteHashEngine extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        return TotpGenerator.generateTotp(secret, epochSeconds, t0, timeStep, digits, hashAlgorithm);
    }

    @Override
    public String hashWithSuite(byte[] secret, String suite, long epochSeconds, long counter, String challenge) {
        return ChallengeGenerator.generateChallenge(secret, suite, epochSeconds, counter, challenge, "", "");
    }
}
