/*
 * Pairs an array of AAIDs with an array of key IDs.
 */
package com.zenlevex.uaf.client.data.protocol;

public class Accepted {

    public String[] aaid;
    public String[] keyIDs;
}
