/*
 * Builds the JSON that register hands back: the device registration bytes and the client data are
 * Base64-encoded and placed with the version under responseData, alongside the type and requestId.
 * The JSON is built once in the constructor and getResponse returns it unchanged.
 */
package com.zenlevex.ble2;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponse extends ResponseBase {

    private static final String TAG = RegisterResponse.class.getSimpleName();
    private String responseJson;

    public RegisterResponse() {
    }

    public RegisterResponse(String requestId, String version, byte[] registrationData,
                            byte[] clientData) {
        this.responseJson = buildResponse(requestId, version, registrationData, clientData);
    }

    private String buildResponse(String requestId, String version, byte[] registrationData,
                                 byte[] clientData) {
        // Flag value 11 is used for both encodings, matching SignResponse.
        String registrationDataBase64 = Base64.encodeToString(registrationData, 11);
        String clientDataBase64 = Base64.encodeToString(clientData, 11);
        JSONObject json = new JSONObject();
        try {
            // The inner object is built from a HashMap, so the order of its keys in the output is
            // not fixed.
            Map<String, String> responseData = new HashMap<>();
            responseData.put("clientData", clientDataBase64);
            responseData.put("registrationData", registrationDataBase64);
            responseData.put("version", version);
            JSONObject respData = new JSONObject(responseData);
            json.put("type", "u2f_register_response");
            json.put("requestId", requestId);
            json.put("responseData", respData);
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
