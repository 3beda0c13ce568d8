/*
 * Extends JSONObject so that lookups return defaults instead of throwing. parse turns any input
 * that fails to parse into an empty object. putValue logs and swallows JSON errors and returns
 * this, so calls can be chained. getString is overridden to use optString, so a missing key gives
 * an empty string.
 */
package com.zenlevex.cloud.cloudauth.data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJson extends JSONObject {
	public static SafeJson parse(String json) {
		SafeJson result;
		try {
			// Any exception is caught here, not only JSONException, and an empty object is
			// returned in its place.
			result = new SafeJson(json);
		} catch (Exception e) {
			result = new SafeJson();
		}
		return result;
	}
	
	public SafeJson() {
		super();
	}

	protected SafeJson(String json) throws JSONException {
		super(json);
	}
	
	public int getIntOrDefault(String key, int defaultValue) {
		return this.optInt(key, defaultValue);
	}

	public SafeJson putValue(String key, Object value) {
		try {
			// putOpt skips the put when the key or the value is null, which leaves an existing
			// entry in place.
			this.putOpt(key, value);
		} catch (JSONException e) {
			Log.e("error", "exception throwed when put value to Json:" + e.getMessage());
		}
		return this;
	}

	public String getStringOrDefault(String key, String defaultValue) {
		return this.optString(key, defaultValue);
	}

	public boolean getBooleanOrDefault(String key, boolean defaultValue) {
		return this.optBoolean(key, defaultValue);
	}

	public SafeJson parseNested(String key) {
		// A missing key gives an empty string, which parse turns into an empty SafeJson. A nested
		// object comes back in its string form and is parsed again.
		return SafeJson.parse(this.optString(key));
	}

	@Override
	public String getString(String key) {
		return this.optString(key);
	}
}
