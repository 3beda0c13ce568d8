/*
 * Builds requests for the ASM and turns them into JSON with Gson through toString. Each static
 * factory picks a requestType string and, where it needs one, an argument object (AuthenticateIn
 * or DeregisterIn), then delegates to getAsmRequest. getAsmRequest stamps version 1.0 and stores
 * the index and args. Gson leaves null fields such as exts or a null args out of the JSON, but it
 * always writes the int authenticatorIndex.
 */
package com.zenlevex.uaf.client.data;

import com.zenlevex.uaf.asm.data.asm.TagContants;
import com.zenlevex.uaf.asm.data.protocol.AuthenticateIn;
import com.zenlevex.uaf.asm.data.protocol.DeregisterIn;
import com.zenlevex.uaf.asm.data.protocol.RegisterIn;
import com.zenlevex.uaf.client.data.protocol.Extension;
import com.zenlevex.uaf.client.data.protocol.Version;
import com.google.gson.Gson;

public class AsmRequest {
	public Version asmVersion;
	public int authenticatorIndex;
	public String requestType;
	public Extension[] exts;
	public Object args;


	/**
	 * For GetInfo the index argument is ignored and the field keeps its default 0, which Gson
	 * still writes as 0; every other requestType copies the index through unchanged.
	 */
	public static AsmRequest getAsmRequest(String requestType, int authenticatorIndex, Object args) {
		AsmRequest asmRequest = new AsmRequest();
		asmRequest.requestType = requestType;		
		asmRequest.asmVersion = new Version(1, 0);
		if(!"GetInfo".equals(requestType)){
			// set the authenticatorIndex
			asmRequest.authenticatorIndex = authenticatorIndex;
		}
			
		asmRequest.args = args;

		return asmRequest;
	}
	
	public static AsmRequest getRequest(String requestType, int authenticatorIndex) {
		return getAsmRequest(requestType, authenticatorIndex, null);
	}
	
	/**
	 * Returns finished JSON instead of an object, so unlike a GetInfo request built by
	 * getAsmRequest and serialized through toString, it carries no authenticatorIndex key.
	 */
	public static String requestGetInfo() {
		return "{\"asmVersion\":{\"major\":1,\"minor\":0},\"requestType\":\"GetInfo\"}";
	}

	public static AsmRequest requestGetRegs(int authenticatorIndex) {
		return getAsmRequest("GetRegistrations", authenticatorIndex, null);
	}

	public static AsmRequest requestAuthenticate(int authenticatorIndex, String facetID, String[] keyIDs, String finalChallengeParams) {
		AuthenticateIn authenticateIn = new AuthenticateIn(facetID, keyIDs, finalChallengeParams);
		return getAsmRequest("Authenticate", authenticatorIndex, authenticateIn);
	}

	public static AsmRequest requestDeregister(int authenticatorIndex, String appid, String keyID) {
		DeregisterIn deregisterIn = new DeregisterIn(appid, keyID);
		return getAsmRequest("Deregister", authenticatorIndex, deregisterIn);
	}
	
	/**
	 * Reads none of the instance's fields and returns a new Register request for index 0, built
	 * from constant RegisterIn values and the full basic attestation tag.
	 */
	public AsmRequest testRegister(){
		
		RegisterIn register = new RegisterIn("http://www.demo.com", "test", "eyJhcHBJRCI6Imh0dHBzOi8vZGluZ2VyLmpkcGF5LmNvbS9kaW5nZXIvdWFmL2ZhY2V0cy51YWYiLCJjaGFsbGVuZ2UiOiJ2dXZDeFVTR0JtUHlldGZXY1dobFFhNTdPN0ZUZ0hLLVExbTdkam53QVhNIiwiY2hhbm5lbEJpbmRpbmciOnt9LCJmYWNldElEIjoiYW5kcm9pZDphcGsta2V5LWhhc2g6V3RHeGFZNGQyNks5VE1CSktyTlFvUVJ0TTMwIn0", TagContants.TAG_ATTESTATION_BASIC_FULL);
		
		return getAsmRequest("Register", 0, register);
	}
	
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
