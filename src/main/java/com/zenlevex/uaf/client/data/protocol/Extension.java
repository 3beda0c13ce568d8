/*
 * One extension: id, data string and a fail_if_unknown flag.
 */
package com.zenlevex.uaf.client.data.protocol;

public class Extension {
    public String id;
    public String data;
    public boolean fail_if_unknown;
}
