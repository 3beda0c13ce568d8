package com.zenlevex.uaf.asm.data.protocol;

import com.google.gson.Gson;
import com.zenlevex.uaf.asm.data.Transaction;

/**
 * Arguments of an ASM Authenticate request; keyIDs are base64url encoded.
 */
public class AuthenticateIn {
    public String appID;
    public String[] keyIDs;
    public String finalChallenge;
    public Transaction[] transaction;

    public AuthenticateIn(String appID, String[] keyIDs, String finalChallenge) {
        this.appID = appID;
        this.keyIDs = keyIDs;
        this.finalChallenge = finalChallenge;
    }

    /**
     * Takes the client's transactions; both sides share the same JSON form.
     */
    public void setTransaction(com.zenlevex.uaf.client.data.protocol.Transaction[] transaction) {
        // The JSON round trip copies fields by name, so both Transaction classes must keep
        // matching field names. A null array gives a null transaction.
        Gson gson = new Gson();
        this.transaction = gson.fromJson(gson.toJson(transaction), Transaction[].class);
    }
}
