/*
 * Client error codes as short constants, with no behavior.
 */
package com.zenlevex.uaf.client.data;

public final class UAFClientError {
	public static final short NO_ERROR = 0;
	public static final short WAIT_USER_ACTION = 1;
	public static final short INSECURE_TRANSPORT = 2;
	public static final short USER_CANCELLED = 3;
	public static final short UNSUPPORTED_VERSION = 4;
	public static final short NO_SUITABLE_AUTHENTICATOR = 5;
	public static final short PROTOCOL_ERROR = 6;
	public static final short UNTRUSTED_FACET_ID = 7;

	/**
	 * The numbering jumps from 7 to 16 and later to 255 for UNKNOWN, so the codes do not form a
	 * contiguous range and must not be used as array indexes.
	 */
	public static final short KEYID_DISALLOWED = 16;
	public static final short KEYID_NOEXIST = 17;
	
	public static final short ERROR_NOFINGER = 18;
	public static final short ERROR_DENIED = 19;
	public static final short ERROR_TIMEOUT = 20;
	public static final short ERROR_PERMISSION = 21;
	public static final short ERROR_LOCKED = 22;
	public static final short ERROR_FINGERPRINTERROR = 23;

	public static final short UNKNOWN = 255;
}
