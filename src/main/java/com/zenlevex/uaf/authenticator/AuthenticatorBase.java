/*
 * Shared base for the on-device authenticators. Subclasses fill the public descriptive fields, a
 * numeric factory picks the subclass, and buildInfo turns those fields plus fixed values into an
 * AuthenticatorInfo record. Results of authenticate arrive later through AuthenticatorCallback,
 * not as a return value.
 */
package com.zenlevex.uaf.authenticator;

import android.app.Activity;

import com.zenlevex.uaf.client.data.protocol.Version;
import com.zenlevex.uaf.asm.data.asm.TagContants;
import com.zenlevex.uaf.asm.data.client.DisplayPNGCharacteristicsDescriptor;
import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;

import java.security.KeyPair;

public abstract class AuthenticatorBase {


    /**
     * Descriptive fields, set by each subclass's initDefaults from its constructor and read by
     * buildInfo.
     */
    public int authenticatorIndex;
    public String aaid;
    public String assertionScheme;
    public int authenticationAlgorithm;
    public int userVerification;
    public String title;
    public String description;
    public boolean enabled;

    public abstract void authenticate(Activity activity, String keyAlias, String txContent);

    /**
     * Type 1 gives a fingerprint authenticator and type 2 a pattern one; any other value returns
     * null, so callers must check the result.
     */
    public static AuthenticatorBase create(int authType, AuthenticatorCallback callback) {
        AuthenticatorBase base = null;
        if (authType == 1)
            base = new FingerprintAuthenticator(callback);
        else if (authType == 2)
            base = new PatternAuthenticator(callback);
        return base;
    }

    /**
     * isUserEnrolled and hasSettings are always reported as false, and the single PNG
     * characteristics slot is left null.
     */
    public AuthenticatorInfo buildInfo() {
        AuthenticatorInfo info = new AuthenticatorInfo();
        Version[] asmVersions = new Version[1];
        asmVersions[0] = new Version(1, 0);

        DisplayPNGCharacteristicsDescriptor[] pngCharacteristics = new DisplayPNGCharacteristicsDescriptor[1];

        String[] supportedExtensionIDs = new String[0];

        // 0x3E08: basic surrogate attestation
        int[] attestationTypes = new int[1];
        attestationTypes[0] = TagContants.TAG_ATTESTATION_BASIC_SURROGATE;

        info.authenticatorIndex(this.authenticatorIndex)
                .asmVersions(asmVersions)
                .isUserEnrolled(false)
                .hasSettings(false)
                .aaid(this.aaid)
                .assertionScheme(this.assertionScheme)
                .authenticationAlgorithm(this.authenticationAlgorithm)
                .attestationTypes(attestationTypes)
                .userVerification(this.userVerification)
                .keyProtection(1)
                .matcherProtection(1)
                .attachmentHint(1)
                .isSecondFactorOnly(false)
                .isRoamingAuthenticator(false)
                .supportedExtensionIDs(supportedExtensionIDs)
                .tcDisplay(1)
                .tcDisplayContentType("text/plain")
                .tcDisplayPNGCharacteristics(pngCharacteristics)
                .description(this.description)
                .title(this.title);
        return info;
    }

    public static interface AuthenticatorCallback {

        /**
         * result is a status code. On failure the alias and key pair are null; a loaded key pair
         * carries only a private key.
         */
        void onResult(int result, String keyAlias, KeyPair keyPair);

    }


}
