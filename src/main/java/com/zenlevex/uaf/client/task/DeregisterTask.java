/*
 * Checks a deregistration request and sends one ASM "Deregister" request for each matching local
 * authenticator. checkPolicy() is replaced by a check that authenticators is non-empty, and
 * checkHeader() skips serverData for this type, so neither a challenge nor serverData is needed.
 * process() collects DeregRecord entries in the background, and deliverResult() turns each of them
 * into a request on the main thread. buildIntent() maps each ASM status to a result intent.
 */
package com.zenlevex.uaf.client.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;
import com.zenlevex.uaf.asm.data.protocol.DeregisterIn;
import com.zenlevex.uaf.client.data.AsmRequest;
import com.zenlevex.uaf.client.data.DeregRecord;
import com.zenlevex.uaf.client.data.IntentMessage;
import com.zenlevex.uaf.client.data.UAFClientError;
import com.zenlevex.uaf.client.data.UAFResult;
import com.zenlevex.uaf.client.data.protocol.DeregisterAuthenticator;
import com.zenlevex.uaf.client.intent.ClientResultIntents;
import com.zenlevex.uaf.client.signature.AppSignature;

import java.util.ArrayList;
import java.util.List;

public class DeregisterTask extends BaseTask {
    public DeregisterTask(IntentMessage message, AuthenticatorInfo[] authenticatorInfoList, Callback callback) {
        super(message, authenticatorInfoList, callback);
    }

    @Override
    public Intent buildIntent(Activity activity, AsmResponse response) {
        // Only UAF_ASM_STATUS_OK counts as success; any other status becomes UNKNOWN.
        return response.statusCode == AsmStatusCode.UAF_ASM_STATUS_OK ?
                ClientResultIntents.createUafOperationResult(activity, UAFClientError.NO_ERROR, "success") :
                ClientResultIntents.createUafOperationResult(activity, UAFClientError.UNKNOWN, "asm report an unknown error. ");
    }

    @Override
    protected UAFResult process(Void... params) {
        List<DeregRecord> deregRecords = new ArrayList<>();

        if (!checkPolicy()) return result;
        if (!checkHeader()) return result;
        if (!isFacetTrusted(message.facetID)) return result;

        // Each keyID is checked before its matches are recorded. The first invalid keyID ends the
        // whole request and discards any records already collected.
        for (DeregisterAuthenticator authenticator : message.authenticators) {
            if (TextUtils.isEmpty(authenticator.keyID)) {
                result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "keyID cannot be null during deregistion");
                return result;
            } else if (authenticator.keyID.length() < 32 || authenticator.keyID.length() > 2048) {
                result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "keyID too long.");
                return result;
            } else if (!AppSignature.isAlphanumericToken(authenticator.keyID)) {
                result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "keyID must be base64url encode.");
                return result;
            }

            // Matches by aaid only, so one requested entry yields one record per local
            // authenticator with that aaid. For example, aaid A requested once and present at
            // indexes 0 and 2 gives two records and two ASM requests.
            for (AuthenticatorInfo info : infos) {
                if (info.aaid.equals(authenticator.aaid)) {
                    deregRecords.add(new DeregRecord(info.authenticatorIndex, info.aaid, authenticator.keyID));
                }
            }
        }

        if (deregRecords.isEmpty()) {
            result = new UAFResult(UAFClientError.NO_SUITABLE_AUTHENTICATOR, "no suitable authenticator found.");
        } else {
            result = new UAFResult(UAFClientError.NO_ERROR, "success", deregRecords);
        }
        return result;
    }

    @Override
    protected void deliverResult(UAFResult data) {
        if (data.result == UAFClientError.NO_ERROR) {
            // process() puts a List<DeregRecord> in data whenever it returns NO_ERROR.
            List<DeregRecord> deregRecords = (List<DeregRecord>) data.data;
            for (DeregRecord record : deregRecords) {
                // The appID may be the facetID that isFacetTrusted() put in place of an empty one.
                DeregisterIn in = new DeregisterIn(message.header.appID, record.keyID);
                AsmRequest asmRequest = AsmRequest.getAsmRequest("Deregister", record.authenticatorIndex, in);
                callback.sendRequest(asmRequest);
            }
        } else {
            callback.onError(data.result, data.message);
        }
    }

    @Override
    protected boolean checkPolicy() {
        boolean success = false;
        if (message.authenticators == null || message.authenticators.length == 0) {
            result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "authenticators is null.");
        } else {
            success = true;
        }
        return success;
    }
}
