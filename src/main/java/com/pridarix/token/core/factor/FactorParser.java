package com.pridarix.token.core.factor;

import com.pridarix.token.sdk.util.ByteCodec;

/**
 * The server's "factor" field is the token seed in hex.
 */
public class FactorParser {
    public static byte[] parse(String factor) {
        return ByteCodec.fromHex(factor);
    }
}
