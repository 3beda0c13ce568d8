/*
 * Holds an array of AAIDs next to an array of key IDs.
 */
package com.zenlevex.uaf.client.data.protocol;

public class Disallowed {
    public String[] aaid;
    public String[] keyIDs;
}
