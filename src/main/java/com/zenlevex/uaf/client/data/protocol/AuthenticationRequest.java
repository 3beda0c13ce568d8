/*
 * Request data: operation header, challenge, transactions and a policy.
 */
package com.zenlevex.uaf.client.data.protocol;

public class AuthenticationRequest {
    public OperationHeader header;

    public String challenge;
    public Transaction []transaction;
    public Policy policy;
}
