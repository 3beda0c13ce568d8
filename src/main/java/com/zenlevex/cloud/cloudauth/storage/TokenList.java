/*
 * An ArrayList of Token that tells a listener when a token is added or its secret is replaced. add
 * goes through addToken, which notifies for every type except 4. replaceSecret finds the first
 * entry with the same serial, re-encrypts the new plainseed into its hex secret, and reports that
 * entry's index.
 */
package com.zenlevex.cloud.cloudauth.storage;

import android.util.Log;

import com.app.sdk.core.crypto.sm.SMS4Cipher;
import com.pridarix.token.sdk.util.ByteCodec;
import com.zenlevex.cloud.cloudauth.data.Token;

import java.util.ArrayList;
import java.util.List;

public class TokenList extends ArrayList<Token> {

	private TokenListListener listener;
	
	public TokenList(List<Token> list) {
		// Runs before any listener can be set, so these tokens cause no notifications.
		this.addAll(list);
	}
	
	public void setListener(TokenListListener listener) {
		this.listener = listener;
	}
	
	public boolean addToken(Token token) {
    super.add(token);
    // Tokens of type 4, labelled face by Token.getTypeName, are added without a notification.
    if (listener != null && token.getInt("type") != 4)
      listener.onTokenAdded();
    return true;
	}
	
	@Override
	public boolean add(Token token) {
		return addToken(token);
	}

	public void replaceSecret(Token token) {
	  int tokenType = token.getInt("type");
		// Only types up to 4 are handled, including 0 when type is missing; types 5 and 6 are left
		// unchanged.
		if (tokenType <= 4) {
		  String replaceTokenSn = token.getStringOrEmpty("tokensn");
		  for (Token t : this) {
		    String tokenSn = t.getStringOrEmpty("tokensn");
		    if (replaceTokenSn.equals(tokenSn)) {
		      int index = indexOf(t);
          try {
		        byte[] plainSeed = (byte[]) token.opt("plainseed");
            byte[] cipherSeed = SMS4Cipher.encrypt(replaceTokenSn.getBytes(), plainSeed);
            t.putValue("secret", ByteCodec.toHex(cipherSeed));
            t.putValue("plainseed", plainSeed);
          } catch (Exception e) {
            Log.e("", "Replace token error !" + e.getMessage());
          }
					// The listener is told even when encryption failed and the entry kept its old
					// secret.
					if (listener != null) {
						listener.onTokenReplaced(index);
		      }
		      // Only the first entry with this serial is updated.
		      break;
        }
      }
    }
	}

	public interface TokenListListener {

		void onTokenAdded();

		void onTokenReplaced(int index);
	}
}
