/*
 * Plain data holder for a registration result: attestation, key and counter values as strings, the
 * nested Authenticator, username, status and timestamp, with no behavior.
 */
package com.zenlevex.uaf.client.data;

import com.zenlevex.uaf.client.data.protocol.Authenticator;

public class RegistResult {
	public String attestCert;
	public String attestDataToSign;
	public String attestSignature;
	public String attestVerifiedStatus;
	public String AuthenticatorVersion;
	public String PublicKey;
	public String SignCounter;
	public String tcDisplayPNGCharacteristics;
	public Authenticator authenticator;
	public String username;
	public String status;
	public String timeStamp;
}
