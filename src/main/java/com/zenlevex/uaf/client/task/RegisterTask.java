/*
 * Checks a registration request, chooses an authenticator and sends it an ASM "Register" request,
 * then builds the result intent from the ASM's reply. process() runs in the background after
 * checkPolicy() (extended with a username check), checkHeader() and isFacetTrusted().
 * deliverResult() forwards the request or the error on the main thread. buildIntent() depends on
 * the finalChallenge and appIdEmpty values set by a successful process().
 */
package com.zenlevex.uaf.client.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;
import com.zenlevex.uaf.asm.data.protocol.RegisterIn;
import com.zenlevex.uaf.asm.data.protocol.RegisterOut;
import com.zenlevex.uaf.client.data.AsmRequest;
import com.zenlevex.uaf.client.data.IntentMessage;
import com.zenlevex.uaf.client.data.UAFClientError;
import com.zenlevex.uaf.client.data.UAFResult;
import com.zenlevex.uaf.client.data.protocol.AuthenticatorRegistrationAssertion;
import com.zenlevex.uaf.client.data.protocol.FinalChallengeParams;
import com.zenlevex.uaf.client.data.protocol.RegistrationResponse;
import com.zenlevex.uaf.client.intent.ClientResultIntents;
import com.google.gson.Gson;

public class RegisterTask extends BaseTask {
    /**
     * Index of the first accepted authenticator, used to address the ASM request.
     */
    private int matchedIndex;

    public RegisterTask(IntentMessage message, AuthenticatorInfo[] authenticatorInfoList, Callback callback) {
        super(message, authenticatorInfoList, callback);
    }

    @Override
    public Intent buildIntent(Activity activity, AsmResponse response) {
        Gson gson = new Gson();
        // Only assertion and assertionScheme are taken from the ASM output, and the response
        // carries exactly one assertion.
        RegisterOut out = gson.fromJson(response.outString, RegisterOut.class);
        RegistrationResponse registrationResponse = new RegistrationResponse();
        // An appID that was empty in the request was replaced by the facetID during the checks;
        // setting it back makes the response header echo the caller's value.
        if (appIdEmpty) {
            message.header.appID = "";
        }
        registrationResponse.header = message.header;
        registrationResponse.fcParams = finalChallenge;
        registrationResponse.assertions = new AuthenticatorRegistrationAssertion[1];
        registrationResponse.assertions[0] = new AuthenticatorRegistrationAssertion();
        registrationResponse.assertions[0].assertion = out.assertion;
        registrationResponse.assertions[0].assertionScheme = out.assertionScheme;
        String outMsg = gson.toJson(new RegistrationResponse[]{registrationResponse});
        return ClientResultIntents.createUafOperationResult(activity, UAFClientError.NO_ERROR, outMsg);
    }

    @Override
    protected UAFResult process(Void... params) {
        if (!checkPolicy()) return result;
        if (!checkHeader()) return result;
        if (!isFacetTrusted(message.facetID)) return result;

        AuthenticatorInfo firstMatchedInfo = null;
        // Unlike AuthenticateTask, this uses the first accepted authenticator and stops scanning.
        for (AuthenticatorInfo info : infos) {
            if (isAuthenticatorAccepted(info)) {
                firstMatchedInfo = info;
                matchedIndex = info.authenticatorIndex;
                break;
            }
        }

        if (firstMatchedInfo == null) {
            // Keeps the reason left by the checks, such as KEYID_DISALLOWED, and falls back to
            // NO_SUITABLE_AUTHENTICATOR only when none was stored.
            if (result == null) {
                result = new UAFResult(UAFClientError.NO_SUITABLE_AUTHENTICATOR, "no suitable authenticator matched.");
            }
        } else {
            FinalChallengeParams finalChallengeParams = new FinalChallengeParams();
            finalChallengeParams.appID = message.header.appID;
            finalChallengeParams.challenge = message.challenge;
            finalChallengeParams.facetID = message.facetID;
            finalChallengeParams.channelBinding = message.channelBindings;
            // The same base64 string is later returned as fcParams by buildIntent().
            finalChallenge = finalChallengeParams.toBase64();
            // Requests the first attestation type listed for the chosen authenticator, so that
            // array must hold at least one entry.
            RegisterIn in = new RegisterIn(message.header.appID, message.username, finalChallenge, firstMatchedInfo.attestationTypes[0]);
            result = new UAFResult(UAFClientError.NO_ERROR, "success", in);
        }
        return result;
    }

    @Override
    protected void deliverResult(UAFResult data) {
        if (data.result == UAFClientError.NO_ERROR) {
            AsmRequest asmRequest = AsmRequest.getAsmRequest("Register", matchedIndex, data.data);
            callback.sendRequest(asmRequest);
        } else {
            callback.onError(data.result, data.message);
        }
    }

    /**
     * Runs the base checks first, then requires a non-empty username of at most 128 characters.
     */
    @Override
    protected boolean checkPolicy() {
        boolean success = false;
        if (super.checkPolicy()) {
            if (TextUtils.isEmpty(message.username) || message.username.length() > 128) {
                result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "invalid username.");
            } else {
                success = true;
            }
        }
        return success;
    }
}
