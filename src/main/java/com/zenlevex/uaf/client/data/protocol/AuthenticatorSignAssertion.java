/*
 * One sign assertion: scheme name, assertion text and extensions.
 */
package com.zenlevex.uaf.client.data.protocol;

public class AuthenticatorSignAssertion {
    public String assertionScheme;
    public String assertion;
    public Extension[] exts;
}
