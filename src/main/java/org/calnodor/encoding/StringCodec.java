/*
 * Encodes a string to bytes with the charset from Encodings, returning null for a null string.
 */
package org.calnodor.encoding;

import java.nio.charset.Charset;

import org.common.codec.core.Encodings;

public class StringCodec {

    public static byte[] toBytes(String value) {
        return toBytes(value, Encodings.STRING_CHARSET);
    }

    private static byte[] toBytes(String value, Charset encoding) {
        return value == null ? null : value.getBytes(encoding);
    }
}
