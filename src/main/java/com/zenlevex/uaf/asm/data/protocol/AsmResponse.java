/*
 * Parses a response's JSON into a status code and typed output. loadFromJson keeps the
 * responseData value as raw text in outString. The getters then parse that text on demand into
 * GetInfoOut, RegisterOut or GetRegistrationsOut, so loadFromJson must run first.
 */
package com.zenlevex.uaf.asm.data.protocol;

import android.util.Log;

import com.zenlevex.uaf.asm.data.Extension;
import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.google.gson.Gson;

import org.json.JSONObject;

public class AsmResponse {
    public int statusCode;
    public Object responseData;
    public String outString;

    public Extension[] exts;

    public AuthenticateOut authenticateOut;
    public RegisterOut registerOut;
    public GetInfoOut getInfoOut;

    /**
     * Never returns null. If Gson yields null (for example, on an empty string), setting outString
     * throws, the exception is caught and logged, and a fresh response with statusCode
     * UAF_ASM_STATUS_ERROR is returned instead.
     */
    public static AsmResponse loadFromJson(String json){
        Gson gson = new Gson();

        AsmResponse asmRsp = null;
        try {
            asmRsp = gson.fromJson(json, AsmResponse.class);
            JSONObject jo = new JSONObject(json);
            // optString gives an empty string when responseData is absent. The getters then
            // receive empty text, which Gson turns into null.
            asmRsp.outString = jo.optString("responseData");
        }
        catch (Exception e){
            Log.e("", "Get AsmResponse error :"+e.getMessage());
            // When Gson succeeded but the org.json step failed, the Gson result is kept and
            // outString stays null.
            if (asmRsp == null) {
                asmRsp = new AsmResponse();
                asmRsp.statusCode = AsmStatusCode.UAF_ASM_STATUS_ERROR;
            }
        }

        return asmRsp;
    }
    /**
     * Unlike the other getters, this one also stores its result in getInfoOut, so a later toString
     * includes it.
     */
    public GetInfoOut getGetInfoOut(){
        getInfoOut = new Gson().fromJson(outString, GetInfoOut.class);
        return getInfoOut;
    }
    /**
     * The result is a new object on each call and is not stored in registerOut.
     */
    public RegisterOut getRegisterOut(){
        return new Gson().fromJson(outString, RegisterOut.class);
    }

    public GetRegistrationsOut getRegistrationsList(){
        return new Gson().fromJson(outString, GetRegistrationsOut.class);
    }
    @Override
    public String toString(){
        return new Gson().toJson(this);
    }
}
