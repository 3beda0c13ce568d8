/*
 * Names one authenticator key by its AAID and key ID.
 */
package com.zenlevex.uaf.client.data.protocol;

public class DeregisterAuthenticator {
    public String aaid;
    public String keyID;
}
