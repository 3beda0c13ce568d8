/*
 * Default engine whose two methods both return null; subclasses override only what they support,
 * so for example Sha256Engine.hashWithSuite returns null.
 */
package com.pridarix.token.sdk.engine.impl;

import com.pridarix.token.sdk.engine.Engine;

public class BaseEngine implements Engine {
    @Override
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter) {
        return null;
    }

    @Override
    public String hashWithSuite(byte[] secret, String suite, long epochSeconds, long counter, String challenge) {
        return null;
    }
}
