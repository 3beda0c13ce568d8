package com.app.otp.generator;

import com.pridarix.token.sdk.suite.SuiteInfo;
import com.pridarix.token.sdk.util.ByteCodec;

public abstract class OtpMessage extends OtpBase {

	protected static byte[] buildMessage(SuiteInfo info, long t, long c, byte[] q, String s,
			String s1) {
		int cryptoLength = info.getCounterLength();
		int asLength = info.getQuestionLength();
		int sLength = info.getPinHashLength();
		int ssLength = info.getSessionInfoLength();
		int tLength = info.getTtlFieldLength();
		int total = cryptoLength + asLength + sLength + ssLength + tLength;
		total += info.getSuite().length() + 1;

		byte[] msg = new byte[total];

		int curPos = 0;
		byte[] id = info.getSuite().getBytes();
		if (id.length > 0)
			System.arraycopy(id, 0, msg, curPos, id.length);
		curPos += info.getSuite().length() + 1;

		if (cryptoLength > 0)
			ByteCodec.writeLong(c, msg, curPos);
		curPos += cryptoLength;

		// each field keeps its full width even when its value is shorter
		if (asLength > 0) {
			System.arraycopy(q, 0, msg, curPos, q.length < asLength ? q.length : asLength);
		}
		curPos += asLength;

		if (sLength > 0) {
			byte[] s1b = ByteCodec.fromHex(s);
			System.arraycopy(s1b, 0, msg, curPos, s1b.length < sLength ? s1b.length : sLength);
		}
		curPos += sLength;

		if (ssLength > 0) {
			byte[] s2c = s1.getBytes();
			System.arraycopy(s2c, 0, msg, curPos, s2c.length < ssLength ? s2c.length : ssLength);
		}

		curPos += ssLength;

		if (tLength > 0)
			ByteCodec.writeLong(t / info.getTtlSeconds(), msg, curPos);

		return msg;
	}
}
