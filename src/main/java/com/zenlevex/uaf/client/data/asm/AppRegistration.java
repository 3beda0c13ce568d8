/*
 * Lists the keyIDs registered under one appID.
 */
package com.zenlevex.uaf.client.data.asm;

public class AppRegistration {
	public String appID;
	public String[] keyIDs;
}
