package com.zenlevex.uaf.asm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenlevex.uaf.asm.data.Constants;
import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AsmRequest;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.handler.RequestHandler;
import com.zenlevex.uaf.asm.storage.RegistrationDatabase;

/**
 * The ASM: takes one AsmRequest JSON in the "message" extra, runs its handler (which may show an
 * authenticator dialog over this translucent activity) and returns the AsmResponse JSON in the
 * "message" extra of the result.
 */
public class AsmActivity extends Activity implements RequestHandler.ResponseCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is set up first, so it is ready before any handler is created.
        RegistrationDatabase.initialize(this);
        AsmRequest request = null;
        try {
            request = AsmRequest.getAsmRequest(getIntent().getStringExtra(Constants.MESSAGE));
        } catch (Exception e) {
            // malformed JSON is answered like a request without a type
        }
        // A missing extra, bad JSON or a null parse all end at once with UAF_ASM_STATUS_ERROR.
        if (request == null) {
            AsmResponse response = new AsmResponse();
            response.statusCode = AsmStatusCode.UAF_ASM_STATUS_ERROR;
            sendResponse(response);
            return;
        }
        // The activity finishes only through sendResponse, so every handler path must end by
        // calling it.
        RequestHandler handler = RequestHandler.create(request, this);
        if (handler != null) {
            handler.execute(this);
        }
    }

    @Override
    public void sendResponse(AsmResponse response) {
        Intent data = new Intent();
        // The result code is always RESULT_OK. The outcome is carried in the response's
        // statusCode.
        data.putExtra(Constants.MESSAGE, response.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
