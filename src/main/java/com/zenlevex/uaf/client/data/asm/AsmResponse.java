/*
 * Holds the ASM's reply. loadFromJson lets Gson fill the typed fields, then reads the same JSON
 * again to keep responseData as raw text in outString. The getters parse that text on demand into
 * whichever output type the caller expects.
 */
package com.zenlevex.uaf.client.data.asm;

import android.util.Log;

import com.zenlevex.uaf.client.data.protocol.Extension;
import com.google.gson.Gson;

import org.json.JSONObject;

public class AsmResponse {
	public Extension[] exts;
	public int statusCode;
	public GetInfoOut getInfoOut;
	public RegisterOut registerOut;
	public AuthenticateOut authenticateOut;
	public String outString;
	
	/**
	 * If any exception occurs, a new response with statusCode 1 (UAF_ASM_STATUS_ERROR) is
	 * returned, unless Gson had already produced an object. Null json also ends up here. A missing
	 * responseData becomes an empty outString, and an object value becomes its JSON text.
	 */
	public static AsmResponse loadFromJson(String json){
		Gson gson = new Gson();
		AsmResponse	asmResponse = null;
		try{
		asmResponse = gson.fromJson(json, AsmResponse.class);
		JSONObject o = new JSONObject(json);
		asmResponse.outString = o.optString("responseData");
		}catch(Exception e){
			Log.e("", "Get AsmResponse error :"+e.getMessage());
			if(asmResponse==null){
				asmResponse = new AsmResponse();
				asmResponse.statusCode = 1;
			}
		}
		return asmResponse;
	}

	/**
	 * Unlike the other getters, this one caches its result in getInfoOut, so a later toString
	 * includes it; an empty outString yields null.
	 */
	public GetInfoOut getGetInfoOut(){
		getInfoOut = new Gson().fromJson(outString, GetInfoOut.class);
		return getInfoOut;
	}
	public RegisterOut getRegisterOut()
	{
		return new Gson().fromJson(outString, RegisterOut.class);
	}
	public GetRegistrationsOut getRegistrationsList()
	{
		return new Gson().fromJson(outString, GetRegistrationsOut.class);
	}
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
