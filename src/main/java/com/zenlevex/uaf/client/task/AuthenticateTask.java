/*
 * Turns a checked authentication request into an ASM "Authenticate" request, and later wraps the
 * ASM's answer into the result intent. process() runs in the background and checks the policy,
 * header and facet before it picks an authenticator and builds the final challenge.
 * deliverResult() then hands the request or the error to the callback on the main thread.
 * buildIntent() is called later with the ASM response and reuses the finalChallenge and appIdEmpty
 * values that process() left behind, so it only makes sense after a successful run.
 */
package com.zenlevex.uaf.client.task;

import android.app.Activity;
import android.content.Intent;

import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.AuthenticateIn;
import com.zenlevex.uaf.asm.data.protocol.AuthenticateOut;
import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;
import com.zenlevex.uaf.client.data.AsmRequest;
import com.zenlevex.uaf.client.data.IntentMessage;
import com.zenlevex.uaf.client.data.UAFClientError;
import com.zenlevex.uaf.client.data.UAFResult;
import com.zenlevex.uaf.client.data.protocol.AuthenticationResponse;
import com.zenlevex.uaf.client.data.protocol.AuthenticatorSignAssertion;
import com.zenlevex.uaf.client.data.protocol.FinalChallengeParams;
import com.zenlevex.uaf.client.intent.ClientResultIntents;
import com.google.gson.Gson;

public class AuthenticateTask extends BaseTask {
    /**
     * Authenticator index of the last accepted authenticator; deliverResult() reads it to address
     * the ASM request.
     */
    private int matchedIndex;
    /**
     * Filled through setKeyIds() from inside isAuthenticatorAccepted(), so it holds the key IDs of
     * the criteria that matched the last accepted authenticator.
     */
    private String[] keyIds;

    public AuthenticateTask(IntentMessage message, AuthenticatorInfo[] authenticatorInfoList, Callback callback) {
        super(message, authenticatorInfoList, callback);
    }

    @Override
    public Intent buildIntent(Activity activity, AsmResponse response) {
        Gson gson = new Gson();
        AuthenticationResponse authResponse = new AuthenticationResponse();
        // isFacetTrusted() may have put the facetID in place of an empty appID; setting it back to
        // empty makes the response header echo what the caller sent.
        if (appIdEmpty) {
            message.header.appID = "";
        }
        authResponse.header = message.header;
        // The same base64 string that process() passed to the ASM as the final challenge.
        authResponse.fcParams = finalChallenge;
        authResponse.assertions = new AuthenticatorSignAssertion[1];
        authResponse.assertions[0] = new AuthenticatorSignAssertion();

        // Only assertion and assertionScheme are taken from the ASM output, and the response
        // always carries exactly one assertion.
        AuthenticateOut out = gson.fromJson(response.outString, AuthenticateOut.class);
        authResponse.assertions[0].assertion = out.assertion;
        authResponse.assertions[0].assertionScheme = out.assertionScheme;

        // Serialized as a one-element array of responses.
        String outMsg = gson.toJson(new AuthenticationResponse[]{authResponse});
        return ClientResultIntents.createUafOperationResult(activity, UAFClientError.NO_ERROR, outMsg);
    }

    @Override
    protected UAFResult process(Void... params) {
        if (!checkPolicy()) return result;
        if (!checkHeader()) return result;
        if (!isFacetTrusted(message.facetID)) return result;

        // The last accepted authenticator wins
        AuthenticatorInfo matchedInfo = null;
        for (AuthenticatorInfo info : infos) {
            if (isAuthenticatorAccepted(info)) {
                matchedInfo = info;
                matchedIndex = info.authenticatorIndex;
            }
        }
        // A failed match overwrites any reason isAuthenticatorAccepted() stored, such as
        // KEYID_DISALLOWED; RegisterTask keeps that reason instead.
        if (matchedInfo == null) {
            result = new UAFResult(UAFClientError.NO_SUITABLE_AUTHENTICATOR, "no suitable authenticator matched.");
        } else {
            FinalChallengeParams finalChallengeParams = new FinalChallengeParams();
            // appID here may be the facetID that isFacetTrusted() put in place of an empty one.
            finalChallengeParams.appID = message.header.appID;
            finalChallengeParams.challenge = message.challenge;
            finalChallengeParams.facetID = message.facetID;
            finalChallengeParams.channelBinding = message.channelBindings;
            finalChallenge = finalChallengeParams.toBase64();
            AuthenticateIn in = new AuthenticateIn(message.header.appID, keyIds, finalChallenge);
            in.setTransaction(message.transaction);
            result = new UAFResult(UAFClientError.NO_ERROR, "success", in);
        }
        return result;
    }

    @Override
    protected void deliverResult(UAFResult data) {
        if (data.result == UAFClientError.NO_ERROR) {
            AsmRequest asmRequest = AsmRequest.getAsmRequest("Authenticate", matchedIndex, data.data);
            callback.sendRequest(asmRequest);
        } else {
            callback.onError(data.result, data.message);
        }
    }

    /**
     * Called by BaseTask.isAuthenticatorAccepted() for every accepted authenticator, so a later
     * match overwrites earlier key IDs.
     */
    public void setKeyIds(String[] keyIds) {
        this.keyIds = keyIds;
    }
}
