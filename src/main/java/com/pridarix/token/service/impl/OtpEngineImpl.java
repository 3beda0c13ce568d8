/*
 * Reads a JSON token record into a TokenInfo and computes one-time passwords from eight fixed
 * presets. Both generators follow the same path: applyPreset fills a fresh TokenInfo,
 * EngineFactory picks an engine by its version, the time is shifted by the offset in minutes, and
 * then the engine hashes. generateOtp hashes with algorithm id, digits, time step and start time,
 * while generateOtpWithChallenge uses the challenge suite, start time and challenge. An unknown
 * preset or a missing engine gives an empty string.
 */
package com.pridarix.token.service.impl;

import com.pridarix.token.core.factor.FactorParser;
import com.pridarix.token.sdk.engine.Engine;
import com.pridarix.token.sdk.engine.EngineFactory;
import com.pridarix.token.sdk.util.ByteCodec;
import com.pridarix.token.sdk.util.ErrorLog;
import com.pridarix.token.service.OtpEngine;
import com.pridarix.token.service.model.TokenInfo;

import org.json.JSONObject;

public class OtpEngineImpl implements OtpEngine {

    @Override
    public TokenInfo parseTokenInfo(final String strToken) {
        // Input that ErrorLog.isValid rejects gives null. Any error inside the try still returns a
        // TokenInfo, with error code 2 and whatever fields were set before the failure.
        if (ErrorLog.isValid(strToken)) {
            final TokenInfo tokenInfo = new TokenInfo();
            JSONObject obj;
            try {
                obj = new JSONObject(strToken);
                // algid must be a JSON string holding a decimal integer, for example "66" gives
                // 66. A numeric JSON value fails the String cast and ends in error code 2. So does
                // any missing key, because JSONObject.get throws for it.
                final int algId = Integer.valueOf((String) obj.get("algid"));
                final String factorStr = (String) obj.get("factor");
                tokenInfo.setAlgId(algId);
                tokenInfo.setToken((String) obj.get("token"));
                tokenInfo.setUsername((String) obj.get("username"));
                tokenInfo.setCompanyName((String) obj.get("compname"));
                tokenInfo.setKey(FactorParser.parse(factorStr));
            } catch (final Exception e) {
                e.printStackTrace();
                tokenInfo.setErrorCode(2);
            }
            return tokenInfo;
        }
        return null;
    }

    @Override
    public String generateOtp(final int preset, final byte[] key, final long eventtime, final long timeoffset) {
        long time = eventtime;
        final TokenInfo info = new TokenInfo();
        // A preset outside 0 to 7 makes applyPreset return -1, and the result is empty.
        if (applyPreset(preset, info) < 0) {
            return "";
        }
        final Engine engine = EngineFactory.create(info.getVersion());
        if (engine == null) {
            ErrorLog.log("empty tokenAlg in authEventOTP");
            return "";
        }
        // 偏移量，单位：分钟
        final long offsetSeconds = timeoffset * 60;
        // The offset applies both to the current clock and to a caller's time. With eventtime 1000
        // and timeoffset 2 the time is 1000 + 120 = 1120; with eventtime 0 it is now plus 120.
        if (time <= 0) {
            time = ByteCodec.currentUnixSeconds() + offsetSeconds;
        } else {
            time += offsetSeconds;
        }
        // The t0 argument is fixed at 0, so only the time value varies the output.
        return engine.hash(info.getAlgId(), key, info.getDigits(), time, 0, info.getTimeStep(), info.getStartTime());
    }

    @Override
    public String generateOtpWithChallenge(final int preset, final byte[] key, final long eventtime, final String challenge, final long timeoffset) {
        long time = eventtime;
        final TokenInfo info = new TokenInfo();
        if (applyPreset(preset, info) < 0) {
            return "";
        }
        final Engine engine = EngineFactory.create(info.getVersion());
        if (engine == null) {
            ErrorLog.log("empty tokenAlg in authEventOTP");
            return "";
        }
        final long offsetSeconds = timeoffset * 60;
        if (time <= 0) {
            time = ByteCodec.currentUnixSeconds() + offsetSeconds;
        } else {
            time += offsetSeconds;
        }
        // Only the challenge suite, start time and challenge shape this value; the preset's
        // digits, algorithm id and time step are not passed.
        return engine.hashWithSuite(key, info.getChallengeSuite(), time, info.getStartTime(), challenge);
    }

    /**
     * Fills info for presets 0 to 7 and returns 0; otherwise returns -1 and leaves info untouched.
     * Every preset uses a time step of 60. Versions pair up as 24 for 0 and 7, 2 for 1 and 4, 1
     * for 2 and 3, and 25 for 5 and 6, with 6 or 8 digits within each pair.
     */
    private static int applyPreset(int preset, TokenInfo info) {
        switch (preset) {
        case 0: { // SM3 suite, 6 digits
            info.setVersion(24);
            info.setAlgId(66);
            info.setTimeStep(60);
            info.setDigits(6);
            info.setSuite("OTP-SM3-6:QN06-T1M");
            info.setChallengeSuite("OTP-SM3-6:QN64-T1M");
            break;
        }
        case 1: { // OCRA HOTP-SHA1 suite, 6 digits
            info.setVersion(2);
            info.setAlgId(0);
            info.setTimeStep(60);
            info.setDigits(6);
            info.setSuite("OCRA-1:HOTP-SHA1-6:QN06-T1M");
            info.setChallengeSuite("OCRA-1:HOTP-SHA1-6:QN64-T1M");
            break;
        }
        case 2: { // 6 digits
            info.setVersion(1);
            info.setAlgId(0);
            info.setTimeStep(60);
            info.setDigits(6);
            // nothing to set for suite & challenge suite
            break;
        }
        case 3: { // 8 digits
            info.setVersion(1);
            info.setAlgId(0);
            info.setTimeStep(60);
            info.setDigits(8);
            break;
        }
        case 4: { // OCRA HOTP-SHA1 suite, 8 digits
            info.setVersion(2);
            info.setAlgId(0);
            info.setTimeStep(60);
            info.setDigits(8);
            info.setSuite("OCRA-1:HOTP-SHA1-8:QN08-T1M");
            info.setChallengeSuite("OCRA-1:HOTP-SHA1-8:QN64-T1M");
            break;
        }
        case 5: { // 6 digits
            info.setVersion(25);
            info.setAlgId(66);
            info.setTimeStep(60);
            info.setDigits(6);
            break;
        }
        case 6: { // 8 digits
            info.setVersion(25);
            info.setAlgId(66);
            info.setTimeStep(60);
            info.setDigits(8);
            break;
        }
        case 7: { // SM3 suite, 8 digits
            info.setVersion(24);
            info.setAlgId(66);
            info.setTimeStep(60);
            info.setDigits(8);
            info.setSuite("OTP-SM3-8:QN08-T1M");
            info.setChallengeSuite("OTP-SM3-8:QN64-T1M");
            break;
        }
        default: {
            return -1;
        }
        }
        return 0;
    }
}
