/*
 * Contract for every engine: both methods turn a secret plus time or counter inputs into a code
 * string.
 */
package com.pridarix.token.sdk.engine;

public interface Engine {
    public String hash(int hashAlgorithm, byte[] secret, int digits, long epochSeconds, long t0, int timeStep, long counter);

    public String hashWithSuite(byte[] secret, String suite, long epochSeconds, long counter, String challenge);
}
