/*
 * Pairs an operation header with the authenticator keys to deregister.
 */
package com.zenlevex.uaf.client.data.protocol;

public class DeregistrationRequest {
    public OperationHeader header;
    public DeregisterAuthenticator[] authenticators;
}
