/*
 * Holds an assertion string together with the name of its assertionScheme.
 */
package com.zenlevex.uaf.client.data.asm;

public class AuthenticateOut {
	public String assertionScheme;
	public String assertion;

}
