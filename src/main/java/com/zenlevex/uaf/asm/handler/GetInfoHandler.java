/*
 * Reports which authenticators the device offers. execute wraps the array from
 * getAuthenticatorInfos in a GetInfoOut and always sends status OK. Fingerprint info is added only
 * on API level M or later, when USE_FINGERPRINT is granted and fingerprint hardware is detected;
 * in every other case the array is empty.
 */
package com.zenlevex.uaf.asm.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import com.zenlevex.uaf.authenticator.FingerprintAuthenticator;
import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;
import com.zenlevex.uaf.asm.data.protocol.GetInfoOut;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取支持的认证器
 *
 */
public class GetInfoHandler extends RequestHandler {
    @Override
    public void execute(Activity activity) {
        GetInfoOut out = new GetInfoOut();
        out.Authenticators = getAuthenticatorInfos(activity);
        AsmResponse response = new AsmResponse();
        response.statusCode = AsmStatusCode.UAF_ASM_STATUS_OK;
        response.responseData = out;
        callback.sendResponse(response);
    }

    /**
     * 获取认证器信息
     *
     * @return 信息
     */
    public AuthenticatorInfo[] getAuthenticatorInfos(Activity activity) {
        List<AuthenticatorInfo> infos = new ArrayList<>();
        // FingerprintManager and checkSelfPermission need API 23, so older devices report no
        // authenticators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                    // fingerprint authenticator to try
                    FingerprintAuthenticator authenticator = new FingerprintAuthenticator(this);
                    infos.add(authenticator.buildInfo());
                }
            } else {
                // A missing permission is only logged; the response is still sent, with an empty
                // authenticator list.
                Log.e("GetInfoService", "please add USE_FINGERPRINT permission in AndroidManifest");
            }
        }
        // Copying into a presized array gives an empty array, not null, when nothing was found.
        AuthenticatorInfo[] result = new AuthenticatorInfo[infos.size()];
        infos.toArray(result);
        return result;
    }
}
