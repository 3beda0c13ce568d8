/*
 * Registration request data: header, challenge, user name and policy.
 */
package com.zenlevex.uaf.client.data.protocol;

public class RegistrationRequest {
    public OperationHeader header;

    public String challenge;
    public String username;
    public Policy policy;
}
