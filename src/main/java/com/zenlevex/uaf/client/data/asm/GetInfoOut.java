package com.zenlevex.uaf.client.data.asm;

/**
 * Authenticators reported by a GetInfo call.
 */
public class GetInfoOut {
	public AuthenticatorInfo[] Authenticators;
}
