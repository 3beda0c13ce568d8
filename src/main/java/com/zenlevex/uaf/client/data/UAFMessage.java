/*
 * Wraps one uafProtocolMessage string and serializes it with Gson as an object with that single
 * field; a null message produces an empty object.
 */
package com.zenlevex.uaf.client.data;

import com.google.gson.Gson;

public class UAFMessage {

	public String uafProtocolMessage;
	
	public UAFMessage() {
		
	}
	
	public UAFMessage(String uafProtocolMessage) {
		setMessage(uafProtocolMessage);
	}
	
	public void setMessage(String uafProtocolMessage) {
		this.uafProtocolMessage = uafProtocolMessage;
	}
	
	public String toJson(){
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	
}
