/*
 * Computes one-time passwords for a Token from its otpalg number, a seed and the current epoch
 * seconds, corrected by the AppUtils minute offset. The seed is the token's cached plainseed. On
 * the challenge and auth paths it can also be recovered with SMS4Cipher from the hex secret and
 * the tokensn bytes. The private generators catch their errors and return "" or "--" instead of
 * throwing.
 */
package com.zenlevex.cloud.cloudauth.core;

import android.util.Log;

import com.pridarix.token.api.OtpFacade;
import com.app.sdk.core.crypto.sm.SMS4Cipher;
import com.pridarix.token.sdk.util.ByteCodec;
import com.zenlevex.cloud.cloudauth.data.Token;

public class OtpGenerator {

    public static String generateOtp(Token token) {
        int algorithm = token.getInt("otpalg");
        // otpalg 0 takes the SM3 path; any other value takes the auth path.
        return algorithm == 0 ? generateSm3Otp(token) : generateAuthOtp(token);
    }

    public static String generateChallengeResponse(Token token, String challenge) {
        try {
            int algorithm = token.getInt("otpalg");
            String sn = token.getStringOrEmpty("tokensn");
            byte[] sharekey = ByteCodec.fromHex(token.getStringOrEmpty("secret"));
            // The seed is decrypted on every call; a cached plainseed is not consulted here.
            byte[] seed = SMS4Cipher.decrypt(sn.getBytes(), sharekey);
            return OtpFacade.generateOtpWithChallenge(algorithm, seed, System.currentTimeMillis() / 1000, challenge, AppUtils.getTimeCorrectionMinutes());
        } catch (Exception ex) {
            Log.e("", "Get Challenge-Response OTP failure !" + ex.getMessage());
            return "";
        }
    }

    private static String generateAuthOtp(Token token) {
        try {
            int algorithm = token.getInt("otpalg");
            byte[] plainseed = (byte[]) token.opt("plainseed");
            if (plainseed == null) {
                byte[] sharekey = ByteCodec.fromHex(token.getStringOrEmpty("secret"));
                plainseed = SMS4Cipher.decrypt(token.getStringOrEmpty("tokensn").getBytes(), sharekey);
            }
            // The time correction is passed to OtpFacade in minutes here, whereas generateSm3Otp
            // folds it into the timestamp itself.
            return OtpFacade.generateOtp(algorithm, plainseed, System.currentTimeMillis() / 1000, AppUtils.getTimeCorrectionMinutes());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("", "compute auth otp failure !" + ex.getMessage());
            return "";
        }
    }

    private static String generateSm3Otp(Token token) {
        try {
            int algorithm = token.getInt("otpalg");
            // This path has no fallback from the secret, so a missing plainseed is handed to
            // OtpFacade as null.
            byte[] plainseed = (byte[]) token.opt("plainseed");
            long coreTime = System.currentTimeMillis() / 1000;
            // Minutes are turned into seconds and added to the clock, e.g. a correction of 2 adds
            // 120 seconds. The facade then receives 0 as its own correction, so the offset is not
            // applied twice.
            long timeCorrection = AppUtils.getTimeCorrectionMinutes() * 60;
            long time = coreTime + timeCorrection;
            return OtpFacade.generateOtp(algorithm, plainseed, time, 0L);
        } catch (Exception e) {
            Log.e("", "compute sm3 otp failure !" + e.getMessage());
            // Failure here returns "--", unlike the "" returned by the other two paths.
            return "--";
        }
    }

}
