/*
 * Builds the suite message from the time, counter, question, PIN hash and session data and
 * HMAC-encodes it; a suite with a question field requires a non-null question.
 */
package com.app.otp.generator;

import com.pridarix.token.sdk.suite.SuiteInfo;

public final class OathTokenGenerator extends OtpMessage {
	public static String generateToken(byte[] k, String suite, long t, long c, String q, String pinHash,
			String sessionInfo) {
		SuiteInfo info = SuiteInfo.getSuiteInfo(suite);
		if (info == null)
			return "";
		byte[] q1 = null;
		if (info.getQuestionLength() > 0) {
			if (q == null)
				return "";
			q1 = q.getBytes();
		}

		byte[] msg = OtpMessage.buildMessage(info, t, c, q1, pinHash, sessionInfo);
		return encode(k, msg, info.getDigits(), info.getHashType());
	}

}
