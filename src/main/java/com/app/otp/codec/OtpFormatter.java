/*
 * Checks a named suite's flags before calling computeCode. Inputs the suite does not use are set
 * to -1 or empty so they are left out. An input the suite uses that is negative, null or empty
 * yields an empty string.
 */
package com.app.otp.codec;

import com.pridarix.token.sdk.suite.SuiteInfo;

public class OtpFormatter extends OtpCore {

	public static String generateOtp(byte[] k, String suiteName, long t, int c, String q) {
		SuiteInfo info = SuiteInfo.getSuiteInfo(suiteName);
		if (info == null)
			return "";

		if (!info.isTimeStepSet()) {
			t = -1;
		} else if (t < 0) {
			return "";
		}

		if (!info.isCounterSet()) {
			c = -1;
		} else if (c < 0) {
			return "";
		}

		String qTemp = "";
		if (!info.isQuestionSet())
			qTemp = "";
		else if (q == null || "".equals(q))
			return "";
		else
			qTemp = q;

		return computeCode(k, t, info.getTimeStepSeconds(), c, qTemp, info.getDigits(),
				info.getHashType());
	}
}
