/*
 * Carries the AuthenticatorInfo array that AsmResponse.getGetInfoOut parses from outString.
 */
package com.zenlevex.uaf.client.data.asm;

import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;

public class GetInfoOut {
	public AuthenticatorInfo[] Authenticators;
}
