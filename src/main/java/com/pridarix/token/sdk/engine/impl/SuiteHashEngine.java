package com.pridarix.token.sdk.engine.impl;

import com.app.otp.generator.ChallengeGenerator;
import com.app.otp.generator.TotpGenerator;

/**
 * Time-based hash; suite requests go to the challenge generator with two empty trailing arguments.
 */
public class SuiteHashEngine extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long timeStep, int timeWindow, long targetUnix) {
        return TotpGenerator.generateTotp(secret, epochSeconds, timeStep, timeWindow, digits, hashAlgorithm);
    }

    @Override
    public String hashWithSuite(byte[] secret, String currentSuite, long epochSeconds, long timeStep, String secretField) {
        return ChallengeGenerator.generateChallenge(secret, currentSuite, epochSeconds, timeStep, secretField, "", "");
    }
}
