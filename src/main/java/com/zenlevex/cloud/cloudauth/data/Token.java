/*
 * Represents one token as a SafeJson object, keyed by fields such as tokensn, type and secret.
 * parseToken reads the JSON, then passes the serial's bytes and the hex-decoded secret to
 * SMS4Cipher.decrypt and stores the result under pubkey. get and getInt are overridden, so lookups
 * yield an empty string or 0 instead of throwing.
 */
package com.zenlevex.cloud.cloudauth.data;

import android.content.res.Resources;

import com.app.sdk.core.crypto.sm.SMS4Cipher;
import com.pridarix.token.sdk.util.ByteCodec;
import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.mobile.otp.activity.R;

import org.json.JSONException;

public class Token extends SafeJson {
	String tokenSn;

	public Token() {
		super();
	}
	
	private Token(String jsonstr) throws JSONException {
		super(jsonstr);
	}

	public static Token parseToken(String jsonstr) {
		Token token;
		try {
			token = new Token(jsonstr);
			// This getString is the SafeJson override, so a missing tokensn becomes an empty
			// string rather than throwing.
			token.tokenSn = token.getString("tokensn");
			String secret = token.getStringOrEmpty("secret");
			byte[] pubKey = SMS4Cipher.decrypt(token.tokenSn.getBytes(), ByteCodec.fromHex(secret));
			token.putValue("pubkey", pubKey);
		} catch (Exception e) {
			// Any failure, including bad JSON or a failed decrypt, drops the partly filled object
			// and returns an empty Token.
			return new Token();
		}
		return token;
  }

  /**
   * The OTP label is assigned first. Type 3, and any type without a branch (for example 1, or 0
   * when type is missing), keeps it.
   */
  public String getTypeName() {
    Resources res = CloudAuthApplication.getInstance().getResources();
    String typeName = res.getString(R.string.token_type_otp);
		int type = this.getInt("type");
    if (type == 2)
      typeName = res.getString(R.string.token_type_voice);
    else if (type == 3)
      typeName = res.getString(R.string.token_type_otp);
    else if (type == 4)
      typeName = res.getString(R.string.token_type_face);
    else if (type == 5)
      typeName = res.getString(R.string.token_type_u2f);
    else if (type == 6)
      typeName = res.getString(R.string.token_type_uaf);

    return typeName;
  }

	@Override
	public Object get(String key) {
		// Returns the value in string form, or an empty string when the key is absent.
		return this.getStringOrEmpty(key);
	}
	
	@Override
	public int getInt(String key) {
		return this.getIntOrDefault(key, 0);
	}
	
	public String getStringOrEmpty(String key) {
		return this.getStringOrDefault(key, "");
	}
}
