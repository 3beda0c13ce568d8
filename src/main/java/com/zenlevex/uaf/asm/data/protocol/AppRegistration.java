/*
 * Plain holder that pairs one app ID with the key IDs registered under it.
 */
package com.zenlevex.uaf.asm.data.protocol;

public class AppRegistration {
    public String appID;

    public String[] keyIDs;
}
