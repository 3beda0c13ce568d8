/*
 * Header data: upv version, operation kind, app ID, server data and extensions.
 */
package com.zenlevex.uaf.client.data.protocol;

public class OperationHeader {
    public Version upv;
    public Operation op;
    public String appID;
    public String serverData;
    public Extension[] exts;
}
