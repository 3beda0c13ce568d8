/*
 * Carries the appRegs array that AsmResponse.getRegistrationsList parses from outString.
 */
package com.zenlevex.uaf.client.data.asm;

public class GetRegistrationsOut {
	public AppRegistration[] appRegs;
	
}
