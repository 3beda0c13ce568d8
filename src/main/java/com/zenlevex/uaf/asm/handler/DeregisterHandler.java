/*
 * Handles a deregister request. It decodes the key ID from URL-safe Base64, deletes that ID's
 * registration rows, then deletes the Android Keystore entry under the same name. Any exception is
 * only logged, and the response is status OK with "success" whatever happened in those steps.
 */
package com.zenlevex.uaf.asm.handler;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.DeregisterIn;
import com.zenlevex.uaf.asm.storage.RegistrationDatabase;

import java.security.KeyStore;

public class DeregisterHandler extends RequestHandler {
    private DeregisterIn deregisterIn;

    protected DeregisterHandler(DeregisterIn deregisterIn) {
        this.deregisterIn = deregisterIn;
    }

    @Override
    public void execute(Activity activity) {
        RegistrationDatabase database = RegistrationDatabase.getInstance();
        try {
            // A null keyID throws here, before anything is deleted; the catch below still leads to
            // a success response.
            String keyId = new String(Base64.decode(deregisterIn.keyID.getBytes(), Base64.URL_SAFE));
            database.deleteByKeyId(keyId);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded, with a null parameter, before entries can be
            // deleted.
            keyStore.load(null);
            // The keystore alias is the same decoded key ID that was used as the database key.
            keyStore.deleteEntry(keyId);
        } catch (Exception e) {
            Log.e("AsmService", "remove key error:" + e.getMessage());
        }
        // response success
        AsmResponse response = new AsmResponse();
        response.statusCode = AsmStatusCode.UAF_ASM_STATUS_OK;
        response.responseData = "success";
        callback.sendResponse(response);
    }
}
