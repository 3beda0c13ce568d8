/*
 * Lays out the fixed-width message a suite describes: the suite name and a zero separator byte,
 * then counter, question, PIN hash, session info and time-step fields in that order, each as long
 * as the suite says.
 */
package com.app.otp.generator;

import com.pridarix.token.sdk.suite.SuiteInfo;
import com.pridarix.token.sdk.util.ByteCodec;

public abstract class OtpMessage extends OtpBase {

	protected static byte[] buildMessage(SuiteInfo info, long t, long c, byte[] q, String pinHash,
			String sessionInfo) {
		int counterLength = info.getCounterLength();
		int questionLength = info.getQuestionLength();
		int pinHashLength = info.getPinHashLength();
		int sessionInfoLength = info.getSessionInfoLength();
		int tLength = info.getTimeStepFieldLength();
		int total = counterLength + questionLength + pinHashLength + sessionInfoLength + tLength;
		total += info.getSuite().length() + 1;

		byte[] msg = new byte[total];

		int curPos = 0;
		byte[] id = info.getSuite().getBytes();
		if (id.length > 0)
			System.arraycopy(id, 0, msg, curPos, id.length);
		// Skips the name plus one byte; the separator stays zero because new arrays are
		// zero-filled, so suite "ABC" puts the counter at offset 4.
		curPos += info.getSuite().length() + 1;

		if (counterLength > 0)
			ByteCodec.writeLong(c, msg, curPos);
		curPos += counterLength;

		// each field keeps its full width even when its value is shorter
		if (questionLength > 0) {
			// Values longer than the field are cut to its width, and shorter ones leave trailing
			// zeros.
			System.arraycopy(q, 0, msg, curPos, q.length < questionLength ? q.length : questionLength);
		}
		curPos += questionLength;

		if (pinHashLength > 0) {
			byte[] pinHashBytes = ByteCodec.fromHex(pinHash);
			System.arraycopy(pinHashBytes, 0, msg, curPos, pinHashBytes.length < pinHashLength ? pinHashBytes.length : pinHashLength);
		}
		curPos += pinHashLength;

		if (sessionInfoLength > 0) {
			byte[] sessionInfoBytes = sessionInfo.getBytes();
			System.arraycopy(sessionInfoBytes, 0, msg, curPos, sessionInfoBytes.length < sessionInfoLength ? sessionInfoBytes.length : sessionInfoLength);
		}

		curPos += sessionInfoLength;

		if (tLength > 0)
			ByteCodec.writeLong(t / info.getTimeStepSeconds(), msg, curPos);

		return msg;
	}
}
