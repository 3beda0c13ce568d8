/*
 * Registration result: user name, key, counter, version, attestation data, display
 * characteristics, timestamp and status as strings, plus the Authenticator.
 */
package com.zenlevex.uaf.client.data.protocol;

public class RegistResult {
    public String username;
    public String PublicKey;
    public String SignCounter;
    public String AuthenticatorVersion;
    public String attestDataToSign;
    public String attestCert;
    public String attestSignature;
    public String attestVerifiedStatus;
    public String tcDisplayPNGCharacteristics;
    public String timeStamp;
    public String status;
    public Authenticator authenticator;
}
