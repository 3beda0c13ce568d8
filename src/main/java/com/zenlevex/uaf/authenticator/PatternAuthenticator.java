/*
 * Pattern-gated authenticator backed by an RSA key in the Android keystore. authenticate decides
 * between creating and reusing a key, shows a non-cancelable PatternDialog and keeps that dialog,
 * so generateKey can later hand it the new public key. The dialog answers through onResult, which
 * generates a key under the pre-chosen random alias or loads the existing one. The outcome goes to
 * AuthenticatorCallback, with a null alias and key pair on failure. generateKey builds its key
 * spec one of two ways, depending on whether the device runs API 23 or later.
 */
package com.zenlevex.uaf.authenticator;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.util.RandomStringUtil;
import com.zenlevex.uaf.auth.PatternDialog;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class PatternAuthenticator extends AuthenticatorBase implements PatternDialog
        .PatternResultListener {

    private String keyAlias;

    /**
     * Random alias chosen in authenticate for a new key; onResult adopts it when keyAlias is
     * empty.
     */
    private String defaultAlias;

    private AuthenticatorCallback callback;

    /**
     * Set by authenticate and used by generateKey, so authenticate must run before onResult.
     */
    private PatternDialog patternDialog;

    /**
     * Assigned only below API 23, the only case in which generateKey reads it.
     */
    private Context context;

    public PatternAuthenticator(AuthenticatorCallback callback) {
        this.callback = callback;
        initDefaults();
    }

    @Override
    public void onResult(int result) {
        if (result == AsmStatusCode.UAF_ASM_STATUS_OK) {
            if (TextUtils.isEmpty(keyAlias)) {
                keyAlias = defaultAlias;
                generateKey();
            } else {
                loadKey(keyAlias);
            }
        } else {
            callback.onResult(result, null, null);
        }
    }

    @Override
    public void authenticate(Activity activity, String keyAlias, String txContent) {
        boolean isCreate = false;
        if (TextUtils.isEmpty(keyAlias)) {
            defaultAlias = RandomStringUtil.generateRandomString(32);
            keyAlias = defaultAlias;
            isCreate = true;
        } else {
            this.keyAlias = keyAlias;
        }

        patternDialog = PatternDialog.newInstance(isCreate, keyAlias, this);
        patternDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        patternDialog.setCancelable(false);
        patternDialog.show(activity.getFragmentManager(), "PatternFragment");
        // the legacy key generator spec needs a context before API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            context = activity;
        }
    }

    /**
     * The returned pair has a null public key, and an absent alias ends in UAF_ASM_STATUS_ERROR
     * through the exception path.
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
            e.printStackTrace();
            callback.onResult(AsmStatusCode.UAF_ASM_STATUS_ERROR, null, null);
        }
    }

    /**
     * Run from the constructor, so buildInfo reports these values.
     */
    public void initDefaults() {
        authenticatorIndex = 0x02;
        aaid = "096E#0007";
        enabled = true;
        assertionScheme = "UAFV1TLV";
        authenticationAlgorithm = 0x09;
        userVerification = 0x80;
        title = "Acme pattern authenticator(096E#0007) for android";
        description = "Pattern Authenticator, software based, provider no secure display.";
    }

    /**
     * Creates a 2048-bit RSA key under keyAlias, then passes its public key to the dialog's
     * savePattern before reporting success; an exception from either step reports
     * UAF_ASM_STATUS_ERROR instead.
     */
    public void generateKey() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            KeyPair keyPair;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and later the key may encrypt, decrypt and sign, with SHA-256 and
                // PKCS#1 padding for both signatures and encryption.
                KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties
                                .PURPOSE_SIGN
                );
                specBuilder.setDigests(KeyProperties.DIGEST_SHA256);
                specBuilder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
                specBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
                specBuilder.setKeySize(2048);
                kpg.initialize(specBuilder.build());
                keyPair = kpg.genKeyPair();
            } else {
                // Below API 23 the older spec describes a self-signed certificate, so the key gets
                // subject CN=<alias>, a fixed serial number, a validity running from now to ten
                // years ahead and public exponent F4 (65537).
                KeyPairGeneratorSpec.Builder specBuilder = new KeyPairGeneratorSpec.Builder(
                        context);
                specBuilder.setAlias(keyAlias);
                specBuilder.setSubject(new X500Principal("CN=" + keyAlias));
                specBuilder.setSerialNumber(BigInteger.valueOf(1337));
                Calendar start = new GregorianCalendar();
                Calendar end = new GregorianCalendar();
                end.add(Calendar.YEAR, 10);
                specBuilder.setStartDate(start.getTime());
                specBuilder.setEndDate(end.getTime());
                specBuilder.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048,
                        RSAKeyGenParameterSpec.F4));
                kpg.initialize(specBuilder.build());
                keyPair = kpg.generateKeyPair();
            }
            patternDialog.savePattern(keyPair.getPublic());
            callback.onResult(AsmStatusCode.UAF_ASM_STATUS_OK, keyAlias, keyPair);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(AsmStatusCode.UAF_ASM_STATUS_ERROR, null, null);
        }
    }
}
