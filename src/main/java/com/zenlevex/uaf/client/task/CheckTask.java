/*
 * Checks, without contacting any authenticator, whether a request could be served. It runs the
 * same policy, header and facet checks and looks for any accepted authenticator. Every failure,
 * whatever its cause, is reported as NO_SUITABLE_AUTHENTICATOR.
 */
package com.zenlevex.uaf.client.task;

import android.app.Activity;
import android.content.Intent;

import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;
import com.zenlevex.uaf.client.data.IntentMessage;
import com.zenlevex.uaf.client.data.UAFClientError;
import com.zenlevex.uaf.client.data.UAFResult;

public class CheckTask extends BaseTask {
    public CheckTask(IntentMessage message, AuthenticatorInfo[] authenticatorInfoList, Callback callback) {
        super(message, authenticatorInfoList, callback);
    }

    @Override
    public Intent buildIntent(Activity activity, AsmResponse response) {
        // No ASM request is made, so no result intent is built.
        return null;
    }

    @Override
    protected UAFResult process(Void... params) {
        if (checkPolicy() && checkHeader() && isFacetTrusted(message.facetID)) {
            for (AuthenticatorInfo info : infos) {
                if (isAuthenticatorAccepted(info)) {
                    return new UAFResult(UAFClientError.NO_ERROR, "success");
                }
            }
        }
        return new UAFResult(UAFClientError.NO_SUITABLE_AUTHENTICATOR, "no suitable authenticator found.");
    }

    @Override
    protected void deliverResult(UAFResult data) {
        // Success and failure both go through onError, with NO_ERROR as the code on success.
        callback.onError(data.result, data.message);
    }
}
