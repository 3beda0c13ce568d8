/*
 * Runs one UAF client request end to end by chaining activity-for-result calls to the in-package
 * AsmActivity. onCreate always begins with GetInfo (request code 1). Unless the type is DISCOVER,
 * the first authenticator's registrations are fetched next (code 4), their key IDs are gathered
 * into keyIdList, and only then is the requested intent type dispatched. Operation requests are
 * parsed and handed to a BaseTask, which calls back through sendRequest (code 3) or onError, and
 * the task turns the ASM reply to code 3 into the result. Results are set through
 * finishWithResult, and finish supplies an UNKNOWN error result if none was set.
 */
package com.zenlevex.uaf.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.uaf.asm.AsmActivity;
import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AppRegistration;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;
import com.zenlevex.uaf.asm.data.protocol.GetInfoOut;
import com.zenlevex.uaf.asm.data.protocol.GetRegistrationsOut;
import com.zenlevex.uaf.client.data.AsmRequest;
import com.zenlevex.uaf.client.data.IntentMessage;
import com.zenlevex.uaf.client.data.UAFClientError;
import com.zenlevex.uaf.client.data.protocol.Authenticator;
import com.zenlevex.uaf.client.data.protocol.ChannelBinding;
import com.zenlevex.uaf.client.data.protocol.DiscoverData;
import com.zenlevex.uaf.client.intent.AsmIntents;
import com.zenlevex.uaf.client.intent.ClientResultIntents;
import com.zenlevex.uaf.client.signature.AppSignature;
import com.zenlevex.uaf.client.task.BaseTask;
import com.zenlevex.uaf.client.task.CheckTask;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientActivity extends Activity implements BaseTask.Callback {

    private static final String TAG = ClientActivity.class.getSimpleName();
    /**
     * Filled from the GetInfo reply and shared with the task built in handleOperation.
     */
    private AuthenticatorInfo[] authenticatorInfos;
    /**
     * Never changed in this class, so registrations are always read from the first authenticator
     * in the GetInfo reply.
     */
    private int infoIndex = 0;
    /**
     * The running task; onActivityResult needs it to build the result intent from a code 3 reply.
     */
    private BaseTask operation;
    private String intentType;
    private Gson gson;
    /**
     * Key IDs of all registrations from the last GetRegistrations reply; stays null when the ASM
     * reports none, and is passed unchanged into the parsed message.
     */
    private List<String> keyIdList;
    /**
     * Non-null once a result has been chosen; finish checks it to decide whether to add the
     * fallback result.
     */
    private Intent resultIntent;

    /**
     * Request code 1; the reply is handled by the GetInfo branch of onActivityResult.
     */
    private void startAsmGetInfo() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), AsmActivity.class.getName());
        intent.putExtra("message", AsmRequest.requestGetInfo());
        startActivityForResult(intent, 1);
    }

    /**
     * Stores the intent before finish so the override in finish does not replace it with the
     * UNKNOWN fallback.
     */
    private void finishWithResult(Intent intent) {
        resultIntent = intent;
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Rejects messages lacking a header, op or upv with PROTOCOL_ERROR. It then adds the caller's
     * facet ID, the parsed channel bindings and the gathered key IDs to the message before
     * building a task.
     */
    private void handleOperation(String message, String channelBindings, String origin) {
        IntentMessage intentMessage = IntentMessage.parseIntentMessage(message);
        if (intentMessage == null || intentMessage.header == null || intentMessage.header.op == null
                || intentMessage.header.upv == null) {
            Log.e(TAG, "message parse error !");
            finishWithResult(ClientResultIntents.createUafOperationResult(this,
                    UAFClientError.PROTOCOL_ERROR, "invalid request message."));
            return;
        }

        intentMessage.facetID = AppSignature.getFacetId(this, getCallingActivity());
        intentMessage.channelBindings = ChannelBinding.loadFromJson(channelBindings);
        intentMessage.keyIdList = keyIdList;

        if ("CHECK_POLICY".equals(intentType)) {
            // CHECK_POLICY always gets a CheckTask; other types get whatever BaseTask.createTask
            // picks for the op, and a null there means the op was not recognised.
            operation = new CheckTask(intentMessage, authenticatorInfos, this);
        } else {
            operation = BaseTask.createTask(intentMessage, authenticatorInfos, this);
        }
        if (operation == null) {
            finishWithResult(ClientResultIntents.createUafOperationResult(
                    this, UAFClientError.PROTOCOL_ERROR, "invalid op."));
        } else {
            // The task reports back through sendRequest or onError, so this method returns without
            // finishing the activity.
            operation.start();
        }
    }

    /**
     * Runs only after registrations are collected (code 4). Each branch either finishes with a
     * result or starts another ASM call whose reply comes back to onActivityResult.
     */
    private void dispatchIntentType() {
        Intent intent = getIntent();

        String message = intent.getStringExtra("message");
        String channelBindings = intent.getStringExtra("channelBindings");
        String origin = intent.getStringExtra("origin");


        Log.d(TAG, "intentType=" + intentType);
        Log.d(TAG, "intentMessage=" + message);
        Log.d(TAG, "channelBindings=" + channelBindings);
        Log.d(TAG, "origin=" + origin);

        // A switch on a null String would throw; the String.valueOf in onCreate keeps intentType
        // non-null.
        switch (intentType) {
            case "DISCOVER":
                Intent getInfoIntent = AsmIntents.createGetInfoIntent();
                getInfoIntent.setClassName(getPackageName(), AsmActivity.class.getName());
                startActivityForResult(getInfoIntent, 2);
                break;
            case "CHECK_POLICY":
                // CHECK_POLICY needs only the message, while UAF_OPERATION below also requires
                // channel bindings.
                if (TextUtils.isEmpty(message)) {
                    finishWithResult(ClientResultIntents.createCheckPolicyResult(this,
                            UAFClientError.PROTOCOL_ERROR, "message cannot be null."));
                    break;
                }
                handleOperation(message, channelBindings, origin);
                break;
            case "UAF_OPERATION":
                if (TextUtils.isEmpty(message) || TextUtils.isEmpty(channelBindings)) {
                    finishWithResult(ClientResultIntents.createUafOperationResult(this, UAFClientError.PROTOCOL_ERROR,
                            "message or channelBindings extra not found!"));
                } else {
                    handleOperation(message, channelBindings, origin);
                }
                break;
            case "UAF_OPERATION_COMPLETION_STATUS":
                // Only checks that the extras exist and never reads their values. When both are
                // missing the message error is reported, since it is checked first.
                String errMsg = null;

                if (!intent.hasExtra("message")) {
                    errMsg = "message extra not found";
                } else if (!intent.hasExtra("responseCode")) {
                    errMsg = "responseCode extra not found!";
                }
                finishWithResult(ClientResultIntents.createCompletionStatusIntent(
                        errMsg != null ? UAFClientError.PROTOCOL_ERROR
                                : UAFClientError.NO_ERROR, errMsg));
                break;
            case "GetRegistrations":
                // The reply comes back under code 5 and is returned to the caller as the ASM's
                // outString.
                AsmRequest request = AsmRequest.getRequest(intentType, 1);
                Intent asmIntent = AsmIntents.createAsmMessageIntent(gson.toJson(request));
                asmIntent.setClassName(getPackageName(), AsmActivity.class.getName());
                startActivityForResult(asmIntent, 5);
                break;
            default:
                finishWithResult(ClientResultIntents.createResultIntent(this,
                        intentType, UAFClientError.PROTOCOL_ERROR, "unknown intentType."));
                Log.e(TAG, "invalid intent type!");
                break;
        }
    }

    @Override
    public void onError(int error, String msg) {
        // The int code is narrowed to short for the errorCode extra, and the result type follows
        // intentType.
        finishWithResult(ClientResultIntents.createResultIntent(this, intentType, (short) error, msg));
    }


    @Override
    public void sendRequest(AsmRequest request) {
        Intent intent = AsmIntents.createAsmMessageIntent(gson.toJson(request));
        intent.setClassName(getPackageName(), AsmActivity.class.getName());
        // Code 3 routes the ASM reply to operation.buildIntent.
        startActivityForResult(intent, 3);
    }

    /**
     * Ensures the caller always receives a result. If the activity ends without finishWithResult,
     * for example when the user leaves it, an UNKNOWN error is set first.
     */
    @Override
    public void finish() {
        if (resultIntent == null) {
            resultIntent = ClientResultIntents.createResultIntent(this, intentType,
                    UAFClientError.UNKNOWN, "unknown error!");
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    /**
     * ASM failure statuses are tested before the request code, so an error from any step ends the
     * request with the matching client error. For example, a code 4 reply with UAF_ASM_TIMEOUT
     * finishes with ERROR_TIMEOUT instead of dispatching the operation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child activity that finishes without setting a result returns null data; this is
        // reported as USER_CANCELLED.
        if (data == null) {
            Log.e(TAG, "asmIntent return RESULT_CANCEL!");
            finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.USER_CANCELLED, "permission denied."));
            return;
        }
        String json = data.getStringExtra("message");
        AsmResponse response = AsmResponse.loadFromJson(json);

        // A reply that fails to parse counts as an ASM error.
        if (response == null || response.statusCode == AsmStatusCode.UAF_ASM_STATUS_ERROR) {
            finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.UNKNOWN, "asm error."));
        } else if (response.statusCode == AsmStatusCode.UAF_ASM_STATUS_ACCESS_DENIED || response.statusCode == AsmStatusCode.UAF_ASM_STATUS_USER_CANCELLED) {
            finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.USER_CANCELLED, "user denied."));
        } else if (response.statusCode == AsmStatusCode.UAF_ASM_NOFINGER) {
            finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.ERROR_NOFINGER, "no finger added."));
        } else if (response.statusCode == AsmStatusCode.UAF_ASM_FINGERERROR) {
            finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.ERROR_FINGERPRINTERROR, "fingerprint changed."));
        } else if (response.statusCode == AsmStatusCode.UAF_ASM_TIMEOUT) {
            finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.ERROR_TIMEOUT, "authenticate timeout."));
        } else if (response.statusCode == AsmStatusCode.UAF_ASM_LOCKED) {
            finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.ERROR_LOCKED, "user denied."));
        } else if (requestCode == 3) {
            // An empty outString leaves the task nothing to convert, so plain success is returned
            // as a UAF_OPERATION result.
            if (TextUtils.isEmpty(response.outString)) {
                finishWithResult(ClientResultIntents.createUafOperationResult(this, UAFClientError.NO_ERROR, "success"));
            } else {
                finishWithResult(operation.buildIntent(this, response));
            }
        } else if (requestCode == 4 || requestCode == 5) {
            GetRegistrationsOut registrationsList = response.getRegistrationsList();
            if (registrationsList != null && registrationsList.appRegs != null &&
                    registrationsList.appRegs.length > 0) {
                // A fresh list replaces any earlier one, and the keyIDs of every registration are
                // flattened into it in order.
                keyIdList = new ArrayList<>();
                for (AppRegistration appRegistration : registrationsList.appRegs) {
                    keyIdList.addAll(Arrays.asList(appRegistration.keyIDs));
                }
            }
            // Registrations are the last step before the requested operation is handled; a
            // GetRegistrations request (code 5) gets the ASM's list as its result.
            if (requestCode == 4) {
                dispatchIntentType();
            } else {
                finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.NO_ERROR, response.outString));
            }
        } else {
            // GetInfo result (request codes 1 and 2)
            GetInfoOut getInfoOut = gson.fromJson(response.outString, GetInfoOut.class);
            authenticatorInfos = getInfoOut.Authenticators;
            if (authenticatorInfos == null || authenticatorInfos.length == 0) {
                finishWithResult(ClientResultIntents.createResultIntent(this, intentType, UAFClientError.NO_SUITABLE_AUTHENTICATOR, "no authenticator found."));
            } else {
                // DISCOVER ends here with the authenticator list, so it never fetches
                // registrations or reaches dispatchIntentType.
                if ("DISCOVER".equals(intentType)) {
                    Authenticator[] authenticators = Authenticator.fromInfo(authenticatorInfos);
                    DiscoverData discoverData = new DiscoverData(authenticators);
                    finishWithResult(ClientResultIntents.createDiscoveryResultIntent(this,
                            UAFClientError.NO_ERROR, gson.toJson(discoverData)));
                } else {
                    // Only the authenticator at infoIndex, the first one, is queried.
                    Intent regIntent = AsmIntents.createGetRegistrationsIntent(authenticatorInfos[infoIndex].authenticatorIndex);
                    regIntent.setClassName(getPackageName(), AsmActivity.class.getName());
                    startActivityForResult(regIntent, 4);
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing type reads as "null", an unknown type that ends the request with code 6.
        intentType = String.valueOf(intent.getStringExtra("UAFIntentType"));
        // Created before any ASM reply arrives, since every later reply is parsed or built with
        // it.
        gson = new Gson();
        getIntent().getStringExtra("authenticatorInfo");
        startAsmGetInfo();
    }
}
