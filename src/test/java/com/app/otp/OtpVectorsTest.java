package com.app.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.app.otp.generator.ChallengeGenerator;
import com.app.otp.generator.HotpGenerator;
import com.app.otp.generator.OathTokenGenerator;
import com.app.otp.generator.TotpGenerator;
import com.pridarix.token.api.OtpFacade;
import com.pridarix.token.sdk.suite.SuiteInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OtpVectorsTest {
    /**
     * Secrets of 20, 32 and 64 bytes, paired below with hash selectors 0, 1 and 2.
     */
    private static final byte[] KEY20 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEY32 = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEY64 = "1234567890123456789012345678901234567890123456789012345678901234"
            .getBytes(StandardCharsets.US_ASCII);

    @Test
    public void hotpMatchesRfc4226() {
        assertEquals("755224", HotpGenerator.generateHotp(KEY20, 0, 6, 0));
    }

    @Test
    public void totpMatchesRfc6238ForEachHash() {
        // At 59 s with start 0 and a 30 s step, the counter is 59 / 30 = 1.
        assertEquals("94287082", TotpGenerator.generateTotp(KEY20, 59, 0, 30, 8, 0));
        assertEquals("46119246", TotpGenerator.generateTotp(KEY32, 59, 0, 30, 8, 1));
        assertEquals("90693936", TotpGenerator.generateTotp(KEY64, 59, 0, 30, 8, 2));
    }

    @Test
    public void ocraMatchesRfc6287IncludingPinSuite() {
        assertEquals("237653", ChallengeGenerator.generateChallenge(KEY20, "OCRA-1:HOTP-SHA1-6:QN08", 0, 0,
                "00000000", "", ""));
        String pinHash = "7110EDA4D09E062AA5E4A390B0A572AC0D2C0220"; // SHA-1("1234")
        // The suite must parse before it is used, so a null points at the suite string rather than
        // at the code.
        assertNotNull(SuiteInfo.getSuiteInfo("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1"));
        // This suite adds a counter (C) and a SHA-1 PIN hash, so the PIN goes in as its hash, not
        // as "1234".
        assertEquals("65347737", ChallengeGenerator.generateChallenge(KEY32, "OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", 0,
                0, "12345678", pinHash, ""));
    }

    @Test
    public void presetOneIsTotpSha1SixtySecondsSixDigits() {
        // With a 60 s step this is step 18518518, since 1111111109 / 60 = 18518518 with 29 s left
        // over.
        long t = 1111111109L;
        assertEquals(TotpGenerator.generateTotp(KEY20, t, 0, 60, 6, 0), OtpFacade.generateOtp(1, KEY20, t, 0));
        // the offset is in minutes
        assertEquals(TotpGenerator.generateTotp(KEY20, t + 120, 0, 60, 6, 0), OtpFacade.generateOtp(1, KEY20, t, 2));
        // An unknown preset yields an empty string, not an exception.
        assertEquals("", OtpFacade.generateOtp(8, KEY20, t, 0));
    }

    @Test
    public void presetOneChallengeOtpUsesItsChallengeSuite() {
        long t = 1111111109L;
        // Preset 1's challenge suite has a numeric challenge and a one-minute time step. The
        // facade must match a direct call with that suite.
        assertEquals(OathTokenGenerator.generateToken(KEY20, "OCRA-1:HOTP-SHA1-6:QN64-T1M", t, 0, "123456", "", ""),
                OtpFacade.generateOtpWithChallenge(1, KEY20, t, "123456", 0));
    }
}
