package com.app.otp.codec;

import com.pridarix.token.sdk.suite.SuiteInfo;

public class OtpFormatter extends OtpCore {

	public static String generateOtp(byte[] k, String suiteName, long t, int c, String q) {
		SuiteInfo s = SuiteInfo.getSuiteInfo(suiteName);
		if (s == null)
			return "";

		if (!s.isTtlSet()) {
			t = -1;
		} else if (t < 0) {
			return "";
		}

		if (!s.isCounterSet()) {
			c = -1;
		} else if (c < 0) {
			return "";
		}

		String qTemp = "";
		if (!s.isLengthSet())
			qTemp = "";
		else if (q == null || "".equals(q))
			return "";
		else
			qTemp = q;

		return computeCode(k, t, s.getTtlSeconds(), c, qTemp, s.getDigits(),
				s.getHashType());
	}
}
