/*
 * Holds process-wide settings as public, non-final static fields, so any code can read or reassign
 * them at run time. They cover the version and build tag, two intervals, host:port strings for
 * several servers, connection limits, storage names and flag values.
 */
package com.zenlevex.cloud.cloudauth.data;

public class AppConfig {
    public static String VERSION = "4.6.7";
    public static String buildTag = "=552bd09e";
    /**
     * Takes buildTag's value once, when the class initializes, so reassigning buildTag later
     * leaves this field unchanged.
     */
    public static String SPEECH_APPID = buildTag;
    /**
     * 100 * 1000L is 100000 and 10 * 1000L is 10000; the L suffix makes the product a long.
     */
    public static long KEEP_ALIVE_INTERVAL = 100 * 1000L;
    public static long RECONNECT_INTERVAL = 10 * 1000L;

    public static String testServer = "test-api.auth-service.example:2851";
    public static String euServer = "eu-api.auth-service.example:2861";
    public static String server = "api.auth-service.example:1851";
    public static String myServer = "my-api.otp-service.example:1851";
    public static int connectTimeoutMs = 6000;
    public static int readTimeoutMs = 10000;
    public static int maxBodyBytes = 200 * 1000;
    public static String configName = "config";
    public static String syncTokenName = "synctoken";
    public static int deletePendingFlag = 2;
    /**
     * Derived from deletePendingFlag, so changing deletePendingFlag also changes this; with
     * deletePendingFlag 2 it is 4.
     */
    public static int tokenMissingFlag = 2 * deletePendingFlag;


}
