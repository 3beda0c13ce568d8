/*
 * One registration assertion with scheme, assertion text, extensions and PNG display descriptors.
 */
package com.zenlevex.uaf.client.data.protocol;

public class AuthenticatorRegistrationAssertion {
    public String assertionScheme;
    public String assertion;
    public Extension[] exts;
    public DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
}
