/*
 * Response data: operation header, fcParams string and sign assertions.
 */
package com.zenlevex.uaf.client.data.protocol;

public class AuthenticationResponse {
    public OperationHeader header;
    public String fcParams;
    public AuthenticatorSignAssertion[] assertions;
}
