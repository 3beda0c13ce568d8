/*
 * Builds the intents that ClientActivity sends to the ASM, each carrying a JSON request in the
 * "message" extra under the operation action. ClientActivity sets the class name on each intent,
 * so these intents reach AsmActivity whatever their MIME type.
 */
package com.zenlevex.uaf.client.intent;

import android.content.Intent;

import com.zenlevex.uaf.client.data.AsmRequest;
import com.zenlevex.uaf.client.data.Constants;
import com.google.gson.Gson;

public class AsmIntents {

    /**
     * getinfo
     */
    public static Intent createGetInfoIntent() {
        Intent intent = new Intent(Constants.ACTION_OPERATION);
        intent.setType(Constants.INTENT_MIME_CLIENT);
        AsmRequest asmRequest = new AsmRequest();
        asmRequest.requestType = "GetInfo";
        Gson gson = new Gson();
        intent.putExtra("message", gson.toJson(asmRequest));
        return intent;
    }

    public static Intent createGetRegistrationsIntent(int authenticatorIndex) {
        Intent intent = new Intent(Constants.ACTION_OPERATION);
        intent.setType(Constants.INTENT_MIME_ASM);
        AsmRequest request = AsmRequest.requestGetRegs(authenticatorIndex);
        // The request type is set after requestGetRegs, and the body is serialized by
        // AsmRequest.toString instead of Gson.
        request.requestType = "GetRegistrations";
        intent.putExtra("message", request.toString());
        return intent;
    }

    public static Intent createAsmMessageIntent(String json) {
        Intent intent = new Intent(Constants.ACTION_OPERATION);
        intent.setType(Constants.INTENT_MIME_ASM);
        intent.putExtra("message", json);
        return intent;
    }
}
