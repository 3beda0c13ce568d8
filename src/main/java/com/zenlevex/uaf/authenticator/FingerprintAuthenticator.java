/*
 * Fingerprint-gated authenticator that hands out an EC signing key kept in the Android keystore.
 * authenticate remembers the requested alias and shows a non-cancelable fingerprint dialog. The
 * dialog reports back through onResult, which creates a new key when no alias was given or loads
 * the existing one. Every outcome reaches the caller through the one AuthenticatorCallback, with a
 * null alias and key pair on failure.
 */
package com.zenlevex.uaf.authenticator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.util.RandomStringUtil;
import com.zenlevex.uaf.auth.FingerprintDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

public class FingerprintAuthenticator extends AuthenticatorBase implements FingerprintDialog
        .FingerprintResultListener {

    /**
     * Alias from the latest authenticate call; when it is empty a key is created, and generateKey
     * then overwrites it with the new random alias.
     */
    private String keyAlias;

    private AuthenticatorCallback callback;


    public FingerprintAuthenticator(AuthenticatorCallback callback) {

        this.callback = callback;
        initDefaults();
    }

    /**
     * Returns 32 random characters from RandomStringUtil, used as a fresh keystore alias.
     */
    private String newKeyAlias() {
        return RandomStringUtil.generateRandomString(32);
    }

    /**
     * Called by the dialog; a non-OK status from it is forwarded to the callback unchanged.
     */
    @Override
    public void onResult(int result) {
        if (result == AsmStatusCode.UAF_ASM_STATUS_OK) {
            if (TextUtils.isEmpty(keyAlias))
                generateKey();
            else
                loadKey(keyAlias);
        } else {
            callback.onResult(result, null, null);
        }
    }

    @Override
    public void authenticate(final Activity activity, String keyAlias, String txContent) {
        this.keyAlias = keyAlias;
        FingerprintDialog dialog = FingerprintDialog.newInstance(this);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.setCancelable(false);
        Bundle args = new Bundle();
        // The transaction text reaches the dialog under the "info" key.
        args.putString("info", txContent);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "FingerprintAuthenticator");
    }

    /**
     * Returns a KeyPair with a null public key, since only the private key entry is read. For an
     * absent alias getEntry returns null, the next step throws, and UAF_ASM_STATUS_ERROR is
     * reported.
     */
    public void loadKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
                    alias, null);
            KeyPair keyPair = new KeyPair(null, entry.getPrivateKey());
            callback.onResult(AsmStatusCode.UAF_ASM_STATUS_OK, alias, keyPair);
        } catch (Exception e) {
            Log.e("Fingerprint", "unable to get privateKey from keystore, " + e
                    .getMessage());
            callback.onResult(AsmStatusCode.UAF_ASM_STATUS_ERROR, null, null);
        }
    }

    /**
     * Called from the constructor, so buildInfo sees these values on every instance.
     */
    public void initDefaults() {
        authenticatorIndex = 0x01;
        aaid = "096E#0006";
        enabled = true;
        assertionScheme = "UAFV1TLV";
        authenticationAlgorithm = 0x02;
        userVerification = 2;
        title = "Acme Fingerprint Authenticator(096E#0006) for android";
        description = "Fingerprint Authenticaotr, software based, provider no secure display.";
    }

    /**
     * Creates a 256-bit EC signing key with a SHA-256 digest under a fresh random alias and
     * reports the full pair, public key included, with that alias.
     */
    @TargetApi(23)
    public void generateKey() {
        try {
            keyAlias = newKeyAlias();
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_SIGN
            );
            builder.setDigests(KeyProperties.DIGEST_SHA256);
            builder.setKeySize(256);
            // The dialog's scan carries no CryptoObject, so it unlocks the key for 30 seconds.
            builder.setUserAuthenticationRequired(true);
            builder.setUserAuthenticationValidityDurationSeconds(30);
            keyPairGenerator.initialize(builder.build());
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            callback.onResult(AsmStatusCode.UAF_ASM_STATUS_OK, keyAlias, keyPair);
        } catch (Exception e) {
            Log.e("Fingerprint", "generate keypair failed, " + e.getMessage());
            callback.onResult(AsmStatusCode.UAF_ASM_STATUS_ERROR, null, null);
        }
    }
}
