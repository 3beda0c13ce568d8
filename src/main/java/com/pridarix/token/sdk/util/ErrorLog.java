package com.pridarix.token.sdk.util;

import java.util.logging.Logger;

/**
 * Error logging and string checks of the token SDK.
 */
public class ErrorLog {
    private static final Logger LOGGER = Logger.getLogger("token-sdk");

    public static void log(String message) {
        LOGGER.warning(message);
    }

    public static boolean isValid(String value) {
        // Rejects whitespace-only strings, which isNotEmpty accepts.
        return value != null && value.trim().length() > 0;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
