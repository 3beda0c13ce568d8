/*
 * Time-based engine that hands epochSeconds, t0 and timeStep to TotpGenerator; counter is ignored
 * and hashWithSuite returns the inherited null.
 */
package com.pridarix.token.sdk.engine.impl;

import com.app.otp.generator.TotpGenerator;

public class Sha256Engine extends BaseEngine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        return TotpGenerator.generateTotp(secret, epochSeconds, t0, timeStep, digits, hashAlgorithm);
    }
}
