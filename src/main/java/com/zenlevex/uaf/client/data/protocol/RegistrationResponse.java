/*
 * Registration response data: header, fcParams string and registration assertions.
 */
package com.zenlevex.uaf.client.data.protocol;

public class RegistrationResponse {
    public OperationHeader header;
    public String fcParams;
    public AuthenticatorRegistrationAssertion[] assertions;
}
