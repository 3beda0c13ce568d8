package com.zenlevex.uaf.asm.data.protocol;

/**
 * Arguments of an ASM Deregister request; keyID is base64url encoded.
 */
public class DeregisterIn {
    public String appID;
    /**
     * keyID is passed on as given; nothing here checks that it is base64url.
     */
    public String keyID;

    public DeregisterIn(String appID, String keyID) {
        this.appID = appID;
        this.keyID = keyID;
    }
}
