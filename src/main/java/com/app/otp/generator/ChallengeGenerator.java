/*
 * Builds a challenge-response value for a suite that has a question field: the challenge is turned
 * into hex as the suite's mode requires, decoded to bytes, laid into the suite message and
 * HMAC-encoded.
 */
package com.app.otp.generator;

import com.pridarix.token.sdk.suite.SuiteInfo;
import com.pridarix.token.sdk.util.ByteCodec;
import java.math.BigInteger;

public class ChallengeGenerator extends OtpMessage {
	public static String generateChallenge(byte[] k, String suite, long t, long c, String q,
			String pinHash, String sessionInfo) {
		SuiteInfo info = SuiteInfo.getSuiteInfo(suite);
		if (info == null)
			return "";

		if (info.getQuestionLength() <= 0 || q == null)
			return "";

		// mode 1: decimal challenge as hex; mode 0: challenge text hex-encoded;
		// other modes: challenge used as given
		String q1 = q;
		int mode = info.getMode();
		if (mode != 1) {
			if (mode == 0)
				q1 = ByteCodec.toHex(q.getBytes());
			else
				info.getMode();
		} else {
			BigInteger qBint = new BigInteger(q, 10);
			String res = qBint.toString(16);
			q1 = res.toUpperCase();
			// An odd-length hex string gets a trailing 0, so decimal 15 becomes F0 while 255 stays
			// FF.
			if (q1.length() % 2 != 0) {
				q1 += "0";
			}
		}

		byte[] msg = OtpMessage.buildMessage(info, t, c, ByteCodec.fromHex(q1), pinHash, sessionInfo);
		return encode(k, msg, info.getDigits(), info.getHashType());
	}
}
