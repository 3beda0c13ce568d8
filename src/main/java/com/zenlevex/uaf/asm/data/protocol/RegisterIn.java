package com.zenlevex.uaf.asm.data.protocol;

/**
 * Arguments of an ASM Register request.
 */
public class RegisterIn {
    public String appID;
    public String username;
    public String finalChallenge;
    public int attestationType;

    /**
     * All arguments are stored as given; attestationType is not checked against any list of types.
     */
    public RegisterIn(String appID, String username, String finalChallenge, int attestationType) {
        this.appID = appID;
        this.username = username;
        this.finalChallenge = finalChallenge;
        this.attestationType = attestationType;
    }
}
