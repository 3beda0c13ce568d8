/*
 * Parses UAF messages that arrive as JSON strings. getProtocolMessage reads the outer object and
 * returns only its uafProtocolMessage text. parseIntentMessage goes one level deeper: it decodes
 * that text as an array of IntentMessage entries and keeps the single entry whose header.upv
 * equals Version.getCurrentSupport().
 */
package com.zenlevex.uaf.client.data;

import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.uaf.client.data.protocol.ChannelBinding;
import com.zenlevex.uaf.client.data.protocol.DeregisterAuthenticator;
import com.zenlevex.uaf.client.data.protocol.OperationHeader;
import com.zenlevex.uaf.client.data.protocol.Policy;
import com.zenlevex.uaf.client.data.protocol.Transaction;
import com.zenlevex.uaf.client.data.protocol.Version;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class IntentMessage {
	/**
	 * Marked transient, so Gson neither reads nor writes it, and it is still null right after
	 * parsing.
	 */
	public transient List<String> keyIdList;
	public String uafProtocolMessage;
	public String username;
	public OperationHeader header;
	public String challenge;
	public String facetID;
	public ChannelBinding channelBindings;
	public Transaction[] transaction;
	public Policy policy;
	public DeregisterAuthenticator[] authenticators;
	
	
	public static String getProtocolMessage(String json){
		// Null or empty input returns null before Gson is called.
		if(TextUtils.isEmpty(json)){
			return null;
		}
		Gson	gson = new Gson();
		IntentMessage intentMessage = gson.fromJson(json, IntentMessage.class);
		if(intentMessage == null){
			return null;
		}
		return intentMessage.uafProtocolMessage;
	}
		
	


	/**
	 * Example: if the entries carry versions 1.0, 1.1 and 1.0 and current support is 1.0,
	 * matchCount reaches 2 and null is returned; an empty array also gives null. Malformed JSON, a
	 * missing uafProtocolMessage key or a null header throws inside the try, and the exception is
	 * logged rather than thrown to the caller.
	 */
	public static IntentMessage parseIntentMessage(String uafMessageStr) {
		IntentMessage matchingRequest = null;
		try {

			Gson gson = new Gson();
			JSONObject obj = new JSONObject(uafMessageStr);
			String uafProtocolMessage = obj
					.getString("uafProtocolMessage");
			IntentMessage[] requests = gson.fromJson(uafProtocolMessage, IntentMessage[].class);
			if (requests.length > 0) {

				Version currentVersion = Version.getCurrentSupport();

				// exactly one request must match the supported version
				int matchCount = 0;
				for (IntentMessage req : requests) {
					if (currentVersion.equals(req.header.upv)) {
						matchCount ++;
						matchingRequest = req;
					}
				}

				if ( matchCount != 1){
					matchingRequest = null;
				}
			}
			

		} catch (Exception e) {
			Log.e("error", "parse intentMessage error:" + e.getLocalizedMessage());
		}

		return matchingRequest;
	}
}
