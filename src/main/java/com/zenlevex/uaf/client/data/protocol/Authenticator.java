package com.zenlevex.uaf.client.data.protocol;

import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;

/**
 * An available authenticator as the client reports it in DISCOVER results.
 */
public class Authenticator {
    public String title;
    public String aaid;
    public String description;
    public Version[] supportedUAFVersions;
    public String assertionScheme;
    public int authenticationAlgorithm;
    public int[] attestationTypes;
    public long userVerification;
    public int keyProtection;
    public int matcherProtection;
    public long attachmentHint;
    public boolean isSecondFactorOnly;
    public String[] supportedExtensionIDs;
    public int tcDisplay;
    public String tcDisplayContentType;

    /**
     * Gives one Authenticator per info, in the same order. A null array or a null element throws
     * NullPointerException; an empty array gives an empty result.
     */
    public static Authenticator[] fromInfo(AuthenticatorInfo[] infos) {
        Authenticator[] authenticators = new Authenticator[infos.length];
        for (int i = 0; i < infos.length; i++) {
            AuthenticatorInfo info = infos[i];
            Authenticator a = new Authenticator();
            a.title = info.title;
            a.aaid = info.aaid;
            a.description = info.description;
            // This is the only field taken under another name: asmVersions is reported as
            // supportedUAFVersions.
            a.supportedUAFVersions = info.asmVersions;
            a.assertionScheme = info.assertionScheme;
            a.authenticationAlgorithm = info.authenticationAlgorithm;
            // Array fields are assigned by reference, so changing an element shows in both
            // objects.
            a.attestationTypes = info.attestationTypes;
            a.userVerification = info.userVerification;
            a.keyProtection = info.keyProtection;
            a.matcherProtection = info.matcherProtection;
            a.attachmentHint = info.attachmentHint;
            a.isSecondFactorOnly = info.isSecondFactorOnly;
            a.supportedExtensionIDs = info.supportedExtensionIDs;
            a.tcDisplay = info.tcDisplay;
            a.tcDisplayContentType = info.tcDisplayContentType;
            authenticators[i] = a;
        }
        return authenticators;
    }
}
