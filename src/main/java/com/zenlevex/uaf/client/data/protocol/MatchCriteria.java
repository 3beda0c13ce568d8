/*
 * Tests an authenticator's reported info against one set of criteria. The checks run in this
 * order: AAID list, vendor prefix, user verification bits, protection and attachment masks,
 * algorithms, assertion schemes, attestation types, and finally key IDs against the caller's
 * registered list. A failed step returns false straight away. A null list or a zero mask usually
 * leaves its check out, except that criteria without AAIDs must name both algorithms and assertion
 * schemes.
 */
package com.zenlevex.uaf.client.data.protocol;

import android.util.Base64;

import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MatchCriteria {
    public String[] aaid;
    public String[] vendorID;
    public String[] keyIDs;
    public long userVerification;
    public short keyProtection;
    public short matcherProtection;
    public long attachmentHint;
    public short tcDisplay;
    public String[] assertionSchemes;
    public int[] attestationTypes;
    public int[] authenticationAlgorithms;
    public int authenticatorVersion;
    public Extension[] exts;

    /**
     * The result is true only when every check passes. info.aaid must be non-null and at least 4
     * characters long for the vendor step.
     */
    public boolean isMatch(AuthenticatorInfo info, List<String> registeredKeyIDs) {
        boolean ret = false;
        if (this.aaid == null || Arrays.asList(this.aaid).contains(info.aaid)) {
            // Criteria with no AAID list must name algorithms, or they match nothing.
            if ((this.aaid == null || this.aaid.length == 0) && (this.authenticationAlgorithms == null || this.authenticationAlgorithms.length == 0)) {
                return ret;
            }
            // Such criteria must likewise name assertion schemes.
            if ((this.aaid == null || this.aaid.length == 0) && (this.assertionSchemes == null || this.assertionSchemes.length == 0)) {
                return ret;
            }
            // Vendor ID is the first 4 characters of the AAID, as in "001A#2121" giving "001A". An
            // AAID shorter than 4 characters throws.
            if (this.vendorID == null || Arrays.asList(this.vendorID).contains(info.aaid.substring(0, 4))) {
                // bit 0x400 in either value disables the bitwise comparison
                if (this.userVerification == 0 || this.userVerification == info.userVerification ||
                        ((this.userVerification & 0x400L) == 0) && ((0x400L & info.userVerification) == 0) && ((this.userVerification & info.userVerification) != 0)) {
                    // Example: criteria 0x6 and info 0x2 share bit 0x2, so this check passes; info
                    // 0x1 shares no bit and returns false.
                    if (this.keyProtection != 0 && (this.keyProtection & info.keyProtection) == 0) {
                        return ret;
                    }
                    if (this.matcherProtection != 0 && (this.matcherProtection & info.matcherProtection) == 0) {
                        return ret;
                    }
                    if (this.attachmentHint != 0 && (this.attachmentHint & info.attachmentHint) == 0) {
                        return ret;
                    }
                    // A non-null but empty array matches no algorithm and fails here.
                    if (this.authenticationAlgorithms != null) {
                        boolean match = false;
                        for (int algorithm : this.authenticationAlgorithms) {
                            if (algorithm == info.authenticationAlgorithm) {
                                match = true;
                                break;
                            }
                        }
                        if (!match) {
                            return ret;
                        }
                    }
                    // A scheme missing from the list leaves ret false through to the final return.
                    if (this.assertionSchemes == null || Arrays.asList(this.assertionSchemes).contains(info.assertionScheme)) {
                        if (this.attestationTypes != null) {
                            boolean found = false;
                            List<Integer> list = new ArrayList<>();
                            // Null attestation types on the info give an empty list, so any
                            // non-null criteria list then fails.
                            if (info.attestationTypes != null) {
                                for (int type : info.attestationTypes) {
                                    list.add(type);
                                }
                            }
                            // One shared type is enough, and an empty criteria array never finds
                            // one.
                            for (int item : this.attestationTypes) {
                                if (list.contains(item)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                return ret;
                            }
                        }

                        // With no AAID list or no key IDs, the match holds without looking at
                        // registered keys.
                        if (this.aaid == null || this.keyIDs == null || this.keyIDs.length <= 0) {
                            ret = true;
                        } else if (registeredKeyIDs != null && registeredKeyIDs.size() > 0) {
                            for (String keyid : this.keyIDs) {
                                // Each key ID is decoded from URL-safe Base64 into a String with
                                // the platform charset, so registeredKeyIDs must hold decoded text
                                // rather than Base64.
                                if (registeredKeyIDs.contains(new String(Base64.decode(keyid, Base64.URL_SAFE)))) {
                                    ret = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

}
