/*
 * Describes the client and its available authenticators for discovery, and rebuilds such a
 * description from JSON with Gson.
 */
package com.zenlevex.uaf.client.data.protocol;

import com.google.gson.Gson;

public class DiscoverData {
    public DiscoverData(Authenticator[] authenticators){
        this.availableAuthenticators = authenticators;
    }
    public Version[] supportedUAFVersions = {new Version(1, 0)};
    public String clientVendor = "uafclient.example";
    public Version clientVersion = Version.getCurrentSupport();
    public Authenticator[] availableAuthenticators;

    /**
     * The class has no no-argument constructor, so Gson allocates it without running the field
     * initializers above, and keys missing from the JSON leave those fields null.
     */
    public static DiscoverData getDiscoveryData(String data) {
        return new Gson().fromJson(data, DiscoverData.class);
    }
}
