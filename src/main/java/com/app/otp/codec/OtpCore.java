/*
 * Builds a one-time code by hashing the key followed by a message made from an optional time step,
 * counter and question text, then formatting the digest to the requested digits. A negative t or
 * c, or a null or empty question, leaves that part out. If all three are left out, the result is
 * an empty string.
 */
package com.app.otp.codec;

import com.app.token.core.crypto.hash.HashFunction;
import com.pridarix.token.sdk.util.ByteCodec;
import com.pridarix.token.sdk.util.CipherFactory;
import com.pridarix.token.sdk.util.ErrorLog;

public class OtpCore {
	
	public static String computeCode(byte[] k, long t, int s, int c, String q, int digits,
			int hashType) {
		HashFunction hashFunction = CipherFactory.createHash(hashType);
		if (hashFunction == null)
			return "";

		if (s == 0)
			s = 30;

		byte[] t1 = new byte[0];
		byte[] c1 = new byte[0];
		byte[] q1 = new byte[0];

		if (t >= 0) {
			t1 = new byte[8];
			// With s of 30 and t of 95, the step is 3, stored in 8 bytes.
			ByteCodec.writeLong(t / s, t1, 0);
		}

		if (c >= 0) {
			c1 = new byte[4];
			ByteCodec.writeInt(c, c1, 0);
		}

		if (q != null && !"".equals(q))
			q1 = q.getBytes();

		int len = t1.length + c1.length + q1.length;

		if (len == 0) {
			ErrorLog.log("no T|C|Q, the input data is empty");
			return "";
		}

		// Shorter messages are zero-filled to 16 bytes, so a counter alone gives 4 counter bytes
		// and 12 zeros.
		if (len < 16) // the message is at least 16 bytes long
			len = 16;

		byte[] message = new byte[len];

		int startPos = 0;
		System.arraycopy(t1, 0, message, 0, t1.length);
		startPos += t1.length;
		System.arraycopy(c1, 0, message, startPos, c1.length);
		startPos += c1.length;
		System.arraycopy(q1, 0, message, startPos, q1.length);

		hashFunction.update(k);
		hashFunction.update(message);
		byte[] output = hashFunction.digest();

		return CipherFactory.formatCode(output, digits);
	}
}
