/*
 * Serializes app ID, challenge, facet ID and channel binding to JSON with Gson, then to URL-safe
 * Base64.
 */
package com.zenlevex.uaf.client.data.protocol;

import android.util.Base64;

import com.google.gson.Gson;

public class FinalChallengeParams {

    public String appID;
    public String challenge;
    public String facetID;
    public ChannelBinding channelBinding;

    public String toBase64() {
        String ret = null;
        Gson gson = new Gson();
        try {
            // NO_WRAP and NO_PADDING give one line with no trailing '='. Any exception leaves ret
            // null, and null is what the method then returns.
            ret = Base64.encodeToString(gson.toJson(this).getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception ex) {
        }
        return ret;
    }

}
