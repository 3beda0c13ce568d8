/*
 * Engine using TotpGenerator for time-step codes and OathTokenGenerator for suite codes.
 */
package com.pridarix.token.sdk.engine.impl;

import com.app.otp.generator.OathTokenGenerator;
import com.app.otp.generator.TotpGenerator;

public class Sha512Engine extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        return TotpGenerator.generateTotp(secret, epochSeconds, t0, timeStep, digits, hashAlgorithm);
    }

    @Override
    public String hashWithSuite(byte[] secret, String suite, long epochSeconds, long counter, String challenge) {
        // Unlike the OtpFormatter engines, this passes counter as a full long; both trailing
        // arguments are fixed to empty strings.
        return OathTokenGenerator.generateToken(secret, suite, epochSeconds, counter, challenge, "", "");
    }
}
