/*
 * Holds one deregistration target: an authenticator index with its aaid and keyID.
 */
package com.zenlevex.uaf.client.data;

public class DeregRecord {
	public int authenticatorIndex;
	public String aaid;
	public String keyID;
	
	public DeregRecord(int authenticatorIndex, String aaid, String keyID){
		this.authenticatorIndex = authenticatorIndex;
		this.aaid = aaid;
		this.keyID = keyID;
	}
}
