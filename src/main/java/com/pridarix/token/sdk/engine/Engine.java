package com.pridarix.token.sdk.engine;

/**
 * Common entry point for the OTP variants built by EngineFactory.
 */
public interface Engine {
    public String hash(int type, byte[] key, int digits, long pos, long len, int interval, long timestamp);

    public String hashWithSuite(byte[] key, String suite, long frequency, long seed, String challenge);
}
