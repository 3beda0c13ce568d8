/*
 * Registers a UAF authenticator for a token the server has prepared, driven by FTUAFClientSDK
 * callbacks. Work begins on the first window focus: after a network check, initSDK reports to
 * onInitResult, which asks the server for registration data and builds a Token record. Based on
 * locally stored auth IDs and the needDeleteUAFToken extra, it then aborts, registers directly, or
 * first deregisters an old key. The step field tells onUAFResult which operation finished. A
 * successful registration is sent back to the server and the enriched token returned as the
 * activity result, while failures delete the server token.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.ServerRequests;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.mobile.otp.activity.R;
import com.zenlevex.uaf.sdk.FTUAFClientSDK;
import com.zenlevex.uaf.sdk.UAFCallback;

public class UAFActivity extends BaseActivity implements UAFCallback {
    Intent intent;
    private FTUAFClientSDK sdk;
    private String reqId;
    private String serverUrl;
    private Token tokenRecord;
    private String clientData;
    // 1 while deregistering an old key, 2 while registering
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The SDK is set only after a successful init, so release runs only when one was obtained.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sdk != null) {
            sdk.release();
            sdk = null;
        }
    }

    @Override
    public void onInitResult(int errorCode, String msg, FTUAFClientSDK ftuafClientSDK) {
        // Init failure closes the activity before any server token exists, so nothing is deleted.
        if (errorCode != 0) {
            showToast(ErrorMessages.getUafErrorStringId(errorCode));
            finish();
        } else {
            serverUrl = intent.getStringExtra("server");
            reqId = intent.getStringExtra("reqid");
            sdk = ftuafClientSDK;
            prepareRegistration();
        }
    }

    @Override
    public void onUAFResult(int errorCode, String msg) {
        hideWaitDialog();
        if (errorCode == 0) {
            // Step 1 means a deregistration finished, so registration follows with the same
            // clientData. Step 2 means registration finished, and msg holds the response to
            // forward. A success while step is still 0 does nothing.
            switch (step) {
                case 1:
                    step = 2;
                    sdk.uafRegister(this, clientData);
                    break;
                case 2:
                    sendUafResponse(msg);
                    break;
            }
        } else {
            showToast(getString(R.string.active_failed) + ":" + getString(ErrorMessages.getUafErrorStringId(errorCode)));
            // Any SDK failure, in deregistration or registration, removes the token the server
            // prepared.
            ServerRequests.deleteToken(serverUrl, tokenRecord.getStringOrEmpty("tokensn"));
            finish();
        }
    }

    private void sendUafResponse(String data) {
        SafeJson uafJson = new SafeJson();
        // reqtype 39 carries the SDK registration response as rawdata for the token serial from
        // the reqtype 38 reply.
        uafJson.putValue("reqtype", "39")
                .putValue("reqid", reqId)
                .putValue("result", "0")
                .putValue("token", tokenRecord.getString("tokensn"))
                .putValue("rawdata", data);
        showWaitDialog();
        new NetAsyncTask(serverUrl) {
            @Override
            public void onResult(SafeJson result) {
                hideWaitDialog();
                // A missing result counts as -1. On success the server's pushserver, keyhandle and
                // aaid are added to the token, and the caller receives it as tokenJson.
                int errorCode = result.getIntOrDefault("result", -1);
                if (errorCode == 0) {
                    Intent intent = new Intent();
                    tokenRecord.putValue("pushserver", result.getString("pushserver"));
                    tokenRecord.putValue("keyhandle", result.getString("keyhandle"));
                    tokenRecord.putValue("aaid", result.getString("aaid"));
                    intent.putExtra("tokenJson", tokenRecord.toString());
                    setResult(RESULT_OK, intent);
                } else {
                    String errorString = ErrorMessages.getErrorMessage(errorCode);
                    showToast(errorString);
                    ServerRequests.deleteToken(serverUrl, tokenRecord.getStringOrEmpty("tokensn"));
                }
                finish();
            }
        }.execute(uafJson);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // intent doubles as the first-run guard. It is assigned here, so later focus changes skip
        // this block.
        if (hasFocus && intent == null) {
            intent = getIntent();
            if (!AppUtils.isNetworkAvailable()) {
                showToast(R.string.error_network_unavailable);
                finish();
            } else {
                FTUAFClientSDK.initSDK(this, this);
            }
        }
    }

    private void prepareRegistration() {
        showWaitDialog();
        SafeJson jsonRequest = new SafeJson();
        // reqtype 38 fetches the account, token serial, company name and UAF client data for this
        // reqid.
        jsonRequest.putValue("reqid", reqId)
                .putValue("reqtype", "38");
        new NetAsyncTask(serverUrl) {
            @Override
            public void onResult(SafeJson response) {
                int errorCode = response.getIntOrDefault("result", -1);
                if (errorCode == 0) {
                    tokenRecord = new Token();
                    tokenRecord.putValue("account", response.getString("username"));
                    tokenRecord.putValue("tokensn", response.getString("token"));
                    tokenRecord.putValue("company", response.getString("compname"));
                    tokenRecord.putValue("server", serverUrl);
                    // The client data is searched as plain text for stored auth IDs below.
                    clientData = response.getString("clientdata");

                    TokenDao dao = TokenDao.getInstance();
                    String[] authIds = dao.getAuthIds();
                    // With no stored auth IDs there is nothing to conflict with, so registration
                    // runs at once.
                    if (authIds != null && authIds.length > 0) {
                        boolean needDeleteUAFToken = intent.getBooleanExtra("needDeleteUAFToken", false);
                        // Without the delete flag, any stored auth ID found in the client data
                        // means this key is already registered, and the activity closes before
                        // calling the SDK.
                        if (!needDeleteUAFToken) {
                            boolean needRegister = true;
                            for (String authId : authIds) {
                                if (clientData.contains(authId)) {
                                    showToast(R.string.error_uaf_keyid_exist);
                                    finish();
                                    needRegister = false;
                                    break;
                                }
                            }
                            if (needRegister) {
                                step = 2;
                                sdk.uafRegister(UAFActivity.this, clientData);
                            }
                        } else {
                            // With the delete flag, the local token is looked up by the serial
                            // from the response, and its vid field becomes the aaid in the Dereg
                            // message.
                            String token = response.optString("token");
                            Token uafToken = dao.findToken(token);
                            boolean needRegister = true;
                            if (uafToken != null) {
                                // When a local token matches and the client data names its auth
                                // ID, registration is left to the Dereg completion through step 1.
                                // If no auth ID matches, registration runs at once.
                                String aaid = uafToken.getStringOrEmpty("vid");
                                for (String authId : authIds) {
                                    if (clientData.contains(authId)) {
                                        // The placeholders in the Dereg template are replaced with
                                        // a fixed app ID, the aaid and the matching auth ID.
                                        // uafDereg is called once for each matching auth ID.
                                        String dereg = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"_appID_\"},\"authenticators\":[{\"aaid\":\"_aaid_\",\"keyID\":\"_keyID_\"}]}]".replace("_appID_", "https://auth-service.example/facets")
                                                .replace("_aaid_", aaid)
                                                .replace("_keyID_", authId);
                                        needRegister = false;
                                        step = 1;
                                        sdk.uafDereg(UAFActivity.this, dereg);
                                    }
                                }
                            }
                            if (needRegister) {
                                step = 2;
                                sdk.uafRegister(UAFActivity.this, clientData);
                            }
                        }
                    } else {
                        step = 2;
                        sdk.uafRegister(UAFActivity.this, clientData);
                    }
                } else {
                    // Server errors are mapped to a message and the activity closes. No SDK call
                    // has been made yet.
                    String errorString = ErrorMessages.getErrorMessage(errorCode);
                    showToast(errorString);
                    finish();
                }

            }
        }.execute(jsonRequest);
    }
}
