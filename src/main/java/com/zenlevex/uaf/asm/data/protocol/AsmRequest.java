/*
 * Builds a request object from incoming JSON in two passes. Gson first fills the top-level fields,
 * and then the separate "args" text is parsed into the input class that matches requestType.
 * Serialization to JSON comes from GsonObject.toJson.
 */
package com.zenlevex.uaf.asm.data.protocol;

import com.zenlevex.uaf.asm.data.Extension;
import com.zenlevex.uaf.asm.data.GsonObject;
import com.zenlevex.uaf.client.data.protocol.Version;
import com.zenlevex.uaf.asm.data.asm.RequestEnum;
import com.zenlevex.uaf.asm.data.asm.TagContants;

import org.json.JSONObject;

public class AsmRequest extends  GsonObject{
    public String requestType;
    public Version asmVersion;
    public int authenticatorIndex;
    public Extension exts[];
    public RegisterIn registerIn;
    public AuthenticateIn authenticateIn;
    public DeregisterIn deregisterIn;

    /**
     * Reads "args" as a string through org.json. A missing key or unparsable JSON is swallowed,
     * and the method returns null.
     */
    private static String getArgs(String json){
        String args = null;
        try {

            JSONObject jo = new JSONObject(json);
            args = jo.getString("args");
        } catch (Exception e) {
        }
        return args;
    }

    /**
     * Returns null when Gson yields nothing (for example, empty input) or when requestType is
     * absent. That check also keeps the string switch below from throwing on null. Gson's own
     * parse exceptions are not caught here and reach the caller.
     */
    public static AsmRequest getAsmRequest(String json) {

        AsmRequest asmReq = null;
        asmReq = gson.fromJson(json, AsmRequest.class);
        if (asmReq == null || asmReq.requestType == null){
            return null;
        }

        // Without args, the request comes back with only its top-level fields, and the input
        // objects keep whatever Gson set directly.
        String args = getArgs(json);
        if (args == null){
            return asmReq;
        }

        // A Register request with args parses them into registerIn, replacing any value Gson set
        // earlier. GetInfo, GetRegistrations, OpenSettings and unknown types fall to default and
        // leave all three input fields as they were.
        switch (asmReq.requestType) {
            case RequestEnum.REGISTER:
                asmReq.registerIn = gson.fromJson(args, RegisterIn.class);
                break;
            case RequestEnum.AUTHENTICATE:
                asmReq.authenticateIn = gson.fromJson(args, AuthenticateIn.class);
                break;
            case RequestEnum.DEREGISTER:
                asmReq.deregisterIn = gson.fromJson(args, DeregisterIn.class);
                break;
            default:
        }

        return asmReq;
    }

    /**
     * Builds a sample Register request for authenticator index 1 and prints its Gson
     * serialization.
     */
    public static void main(String args[]){
        AsmRequest ar = new AsmRequest();
        ar.requestType = "Register";
        ar.asmVersion = new Version(1,0);
        ar.authenticatorIndex = 1;
        ar.registerIn = new RegisterIn("testAppid", "testUsername","testFinalchallenge",TagContants.TAG_ATTESTATION_BASIC_FULL);
        System.out.print("asmRequest=" + ar.toJson());
    }
}
