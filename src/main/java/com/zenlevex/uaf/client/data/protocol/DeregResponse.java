/*
 * Wraps one short error code that the constructor sets.
 */
package com.zenlevex.uaf.client.data.protocol;

public class DeregResponse {
    public short error;

    public DeregResponse(short error) {
        this.error = error;
    }
}
