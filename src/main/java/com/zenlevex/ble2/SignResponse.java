/*
 * Builds the JSON that sign hands back: the client data and device signature bytes are
 * Base64-encoded and placed with the key handle under responseData, alongside the type and
 * requestId. The JSON is built once in the constructor and getResponse returns it.
 */
package com.zenlevex.ble2;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignResponse extends ResponseBase {

    private static final String TAG = SignResponse.class.getSimpleName();
    private String responseJson;

    public SignResponse() {
    }

    /**
     * keyHandle is copied into the JSON as the same string the caller gave, without re-encoding.
     */
    public SignResponse(String requestId, String version, byte[] signature, byte[] clientData, String keyHandle) {
        this.responseJson = buildResponse(requestId, version, signature, clientData, keyHandle);
    }

    private String buildResponse(String requestId, String version, byte[] signature, byte[] clientData, String keyHandle) {
        String clientDataBase64 = Base64.encodeToString(clientData, 11);
        String signatureBase64 = Base64.encodeToString(signature, 11);
        JSONObject json = new JSONObject();
        try {
            // The inner object holds keyHandle, clientData and signatureData only; it comes from a
            // HashMap, so their order in the output is not fixed.
            Map<String, String> responseData = new HashMap<>();
            responseData.put("keyHandle", keyHandle);
            responseData.put("clientData", clientDataBase64);
            responseData.put("signatureData", signatureBase64);
            JSONObject rspData = new JSONObject(responseData);
            json.put("type", "u2f_sign_response");
            json.put("requestId", requestId);
            json.put("responseData", rspData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Null when the no-argument constructor was used.
     */
    public String getResponse() {
        return responseJson;
    }
}
