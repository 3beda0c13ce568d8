package org.common.codec.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Encodings {
    /**
     * The charset for string-to-byte conversion; UTF-8 is available on every Java platform.
     */
    public static final Charset STRING_CHARSET = StandardCharsets.UTF_8;
}
