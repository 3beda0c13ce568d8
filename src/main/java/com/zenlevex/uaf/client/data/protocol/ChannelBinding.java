/*
 * Holds four channel-binding strings. loadFromJson fills them with Gson, which matches JSON keys
 * to the field names as written, including cid_pubkey.
 */
package com.zenlevex.uaf.client.data.protocol;

import com.google.gson.Gson;

public class ChannelBinding {
    public String serverEndPoint;
    public String tlsServerCertificate;
    public String tlsUnique;
    public String cid_pubkey;

    public static ChannelBinding loadFromJson(String json) {
        return new Gson().fromJson(json, ChannelBinding.class);
    }
}
