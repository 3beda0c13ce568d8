package com.zenlevex.uaf.asm.data.protocol;

import com.zenlevex.uaf.asm.data.client.DisplayPNGCharacteristicsDescriptor;
import com.zenlevex.uaf.client.data.protocol.Version;

/**
 * One authenticator as reported by GetInfo; each setter returns this so calls can be chained.
 */
public class AuthenticatorInfo {
    /**
     * Fields not set keep Java defaults (0, false or null) and are read as such.
     */
    public int authenticatorIndex;
    public Version[] asmVersions;
    public boolean isUserEnrolled;
    public boolean hasSettings;
    public String aaid;
    public String assertionScheme;
    public int authenticationAlgorithm;
    public int[] attestationTypes;
    public long userVerification;
    public int keyProtection;
    public int matcherProtection;
    public long attachmentHint;
    public boolean isSecondFactorOnly;
    public boolean isRoamingAuthenticator;
    public String[] supportedExtensionIDs;
    public int tcDisplay;
    public String tcDisplayContentType;
    public DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    public String description;
    public String title;

    /**
     * Each setter only assigns its field. Nothing is checked or copied, so arrays passed in stay
     * shared with the caller.
     */
    public AuthenticatorInfo authenticatorIndex(int authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
        return this;
    }

    public AuthenticatorInfo asmVersions(Version[] asmVersions) {
        this.asmVersions = asmVersions;
        return this;
    }

    public AuthenticatorInfo isUserEnrolled(boolean isUserEnrolled) {
        this.isUserEnrolled = isUserEnrolled;
        return this;
    }

    public AuthenticatorInfo hasSettings(boolean hasSettings) {
        this.hasSettings = hasSettings;
        return this;
    }

    public AuthenticatorInfo aaid(String aaid) {
        this.aaid = aaid;
        return this;
    }

    public AuthenticatorInfo assertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
        return this;
    }

    public AuthenticatorInfo authenticationAlgorithm(int authenticationAlgorithm) {
        this.authenticationAlgorithm = authenticationAlgorithm;
        return this;
    }

    public AuthenticatorInfo attestationTypes(int[] attestationTypes) {
        this.attestationTypes = attestationTypes;
        return this;
    }

    public AuthenticatorInfo userVerification(long userVerification) {
        this.userVerification = userVerification;
        return this;
    }

    public AuthenticatorInfo keyProtection(int keyProtection) {
        this.keyProtection = keyProtection;
        return this;
    }

    public AuthenticatorInfo matcherProtection(int matcherProtection) {
        this.matcherProtection = matcherProtection;
        return this;
    }

    public AuthenticatorInfo attachmentHint(long attachmentHint) {
        this.attachmentHint = attachmentHint;
        return this;
    }

    public AuthenticatorInfo isSecondFactorOnly(boolean isSecondFactorOnly) {
        this.isSecondFactorOnly = isSecondFactorOnly;
        return this;
    }

    public AuthenticatorInfo isRoamingAuthenticator(boolean isRoamingAuthenticator) {
        this.isRoamingAuthenticator = isRoamingAuthenticator;
        return this;
    }

    public AuthenticatorInfo supportedExtensionIDs(String[] supportedExtensionIDs) {
        this.supportedExtensionIDs = supportedExtensionIDs;
        return this;
    }

    public AuthenticatorInfo tcDisplay(int tcDisplay) {
        this.tcDisplay = tcDisplay;
        return this;
    }

    public AuthenticatorInfo tcDisplayContentType(String tcDisplayContentType) {
        this.tcDisplayContentType = tcDisplayContentType;
        return this;
    }

    public AuthenticatorInfo tcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
        return this;
    }

    public AuthenticatorInfo description(String description) {
        this.description = description;
        return this;
    }

    public AuthenticatorInfo title(String title) {
        this.title = title;
        return this;
    }
}
