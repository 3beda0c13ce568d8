/*
 * Sends the app's requests to its authentication servers and passes the replies back to the
 * screens that asked. Most public methods build a SafeJson whose "reqtype" names the operation and
 * hand it to an anonymous NetAsyncTask aimed at a token's server or the default one from
 * AppUtils.getAuthServer. The reply's "result" code, where 0 means success, is read in onResult
 * and forwarded to MainActivity or PinAuthActivity. The enrollment paths build a Token and report
 * it with that code, and activateToken uses nextRequest to chain a second request carrying a
 * freshly computed OTP. dispatchByType turns a scanned type code into the matching enrollment or
 * login flow.
 */
package com.zenlevex.cloud.cloudauth.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.activity.BaseActivity;
import com.zenlevex.cloud.cloudauth.activity.FaceActivity;
import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.activity.PinAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.U2FActivity;
import com.zenlevex.cloud.cloudauth.activity.UAFActivity;
import com.zenlevex.cloud.cloudauth.activity.VoiceActivity;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.push.LocationUploader;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.cloud.cloudauth.storage.TokenList;
import com.zenlevex.mobile.otp.activity.R;
import com.zenlevex.uaf.sdk.FTUAFClientSDK;
import com.zenlevex.uaf.sdk.UAFCallback;
import com.google.android.gcm.GCMRegistrar;
import com.pridarix.token.api.OtpFacade;
import com.pridarix.token.service.model.TokenInfo;
import com.pridarix.token.util.encoding.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; no instance state is kept between calls.
 */
public class ServerRequests {

    /**
     * Initialization is asynchronous, so the dereg request is sent from onInitResult and the SDK
     * is released in onUAFResult.
     */
    public static void deregisterUaf(final Activity activity, final String aaid, final String keyId) {

        FTUAFClientSDK.initSDK(activity, new UAFCallback() {

            // Set in onInitResult before uafDereg runs, so onUAFResult, which arrives after the
            // dereg, can release the same SDK instance.
            FTUAFClientSDK mFtuafSDK;

            @Override
            public void onInitResult(int result, String message,
                                     FTUAFClientSDK sdk) {
                mFtuafSDK = sdk;

                // Placeholders are replaced in order. aaid fills the "aaid" field, not "appID",
                // which is fixed to the facets URL.
                String deregRequest = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"_appID_\"},\"authenticators\":[{\"aaid\":\"_aaid_\",\"keyID\":\"_keyID_\"}]}]".replace(
                        "_appID_",
                        "https://uaf.example/uafmanager/facets")
                        .replace("_aaid_", aaid).replace("_keyID_", keyId);

                sdk.uafDereg(activity, deregRequest);
            }

            @Override
            public void onUAFResult(int errorCode, String message) {
                Log.d("MainService", "errorCode=" + errorCode + ", message=" + message);
                mFtuafSDK.release();
            }
        });
    }

    /**
     * Fetches a token's company logo at most once per logo MAC. It returns early when the token
     * has no "logomac" or AppUtils already holds logo data for that MAC. Otherwise it sends
     * reqtype 32 to the token's own server, or to the default server when the token has none. The
     * decoded image is written to a private app file named by the MAC, so logomac "ab12" gives
     * file "ab12".
     */
    public static void downloadCompanyLogo(Context context, final Token token) {
        final String logoMac = token.getString("logomac");
        if (!TextUtils.isEmpty(logoMac)) {
            if (AppUtils.hasLogoData(logoMac)) {
                return;
            }
        } else {
            return;
        }

        SafeJson params = new SafeJson();
        params.putValue("reqtype", "32")
                .putValue("token", token.getString("tokensn"));
        final String defaultServer = AppUtils.getAuthServer(context);
        String server = token.getStringOrDefault("server", defaultServer);
        new NetAsyncTask(server) {

            @Override
            public void onResult(SafeJson result) {
                // Any nonzero or missing code, read as -1, leaves nothing saved and logs nothing.
                if (result.getIntOrDefault("result", -1) == 0) {
                    String base64Logo = result.getString("logo");
                    try {
                        // A bad Base64 string or a failed write is caught below, and then
                        // saveLogoData is skipped, so the logo is recorded only after the file is
                        // fully written and closed.
                        byte[] data = Base64.decode(base64Logo);
                        FileOutputStream outputStream = CloudAuthApplication.getInstance().openFileOutput(logoMac, Context.MODE_PRIVATE);
                        try {
                            outputStream.write(data);
                            outputStream.flush();
                        } finally {
                            // Closing in finally releases the file handle even when write or flush
                            // throws.
                            outputStream.close();
                        }

                        AppUtils.saveLogoData(logoMac, token.getString("tokensn"));
                    } catch (Exception ex) {
                        Log.e("MainService", "save company logo error!");
                    }
                }
            }

            // No follow-up request is built here, unlike the two-step exchange in activateToken.
            @Override
            public SafeJson nextRequest(SafeJson request) {
                return null;
            }
        }.execute(params);
    }

    /**
     * Completes U2F enrollment with reqtype 35, returning the client and registration data under
     * the reqid taken from authData. On result 0 it builds a type 5 Token that mixes the server's
     * reply (serial, logo_mac, pushserver) with account, company and server from authData. On
     * failure the token stays null, but the code is still delivered.
     */
    public static void sendU2fRegistration(final BaseActivity activity, final String deviceId, final SafeJson authData, String clientData, String registrationData) {
        SafeJson params = new SafeJson();
        params.putValue("reqtype", "35")
                .putValue("reqid", authData.getString("reqid"))
                .putValue("result", "0")
                .putValue("token", authData.getString("token"))
                .putValue("rawdata", registrationData)
                .putValue("clientdata", clientData);
        // The request goes to the server inside authData. The deviceId parameter is stored only as
        // the token's "authid".
        new NetAsyncTask(authData.getString("server")) {

            @Override
            public void onResult(SafeJson result) {
                // Gives -1 when the reply has no "result" field, so a malformed reply counts as a
                // failure.
                int res = result.optInt("result", -1);
                Token token = null;
                if (res == 0) {
                    token = new Token();
                    token.putValue("tokensn", result.getString("token"))
                            .putValue("account", authData.getString("username"))
                            .putValue("company", authData.getString("compname"))
                            .putValue("server", authData.getString("server"))
                            .putValue("logomac", result.getString("logo_mac"))
                            .putValue("pushserver", result.getString("pushserver"))
                            .putValue("authid", deviceId)
                            .putValue("type", 5);
                }

                // Screens other than MainActivity and PinAuthActivity get no callback.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).onTokenResult(res, token);
                } else if (activity instanceof PinAuthActivity) {
                    ((PinAuthActivity) activity).handleTokenResult(res, token);
                }
            }

            @Override
            public SafeJson nextRequest(SafeJson request) {
                return null;
            }
        }.execute(params);
    }

    /**
     * Plain enrollment: with gesture password, authid and gid all null, the stored token gets type
     * 1.
     */
    public static void activateOtpToken(BaseActivity activity, String server, String reqid) {
        activateToken(activity, server, reqid, null, null, null);
    }

    /**
     * Routes a scanned two-digit type code; the switch compares strings by value, so type must not
     * be null. The numbers passed to startActivityForResult (3 face, 4 voice, 6 U2F, 7 UAF) are
     * the request codes that identify each flow when its result comes back.
     */
    public static void dispatchByType(BaseActivity activity, String type, String server, String reqid) {
        switch (type) {
            case "01":
                // The wait dialog appears before the asynchronous activation starts, so the user
                // sees progress during both requests.
                activity.showWaitDialog();
                activateOtpToken(activity, server, reqid);
                break;
            // Scan login needs the token selected on the main screen; other activities ignore it.
            case "02":
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).verifyServerToken(server, reqid);
                }
                break;
            // Types 03 and 05 get the same unsupported message as an unknown code.
            case "03":
                activity.showToast(R.string.scan_tips_unsupported);
                break;
            case "04":
                Intent faceRegister = new Intent(activity, FaceActivity.class);
                faceRegister.putExtra("server", server);
                faceRegister.putExtra("reqid", reqid);
                activity.startActivityForResult(faceRegister, 3);
                break;
            case "05":
                activity.showToast(R.string.scan_tips_unsupported);
                break;
            // Type 06 is refused with a message pointing the user to another app.
            case "06":
                activity.showToast(R.string.error_please_use_wechat);
                break;
            case "07":
                Intent voiceRegister = new Intent(activity, VoiceActivity.class);
                voiceRegister.putExtra("server", server);
                voiceRegister.putExtra("reqid", reqid);
                activity.startActivityForResult(voiceRegister, 4);
                break;
            // Gesture enrollment: MainActivity shows the gesture screen, PinAuthActivity starts
            // it, and any other screen does nothing.
            case "08":
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showGestureAuth(server, reqid);
                } else if (activity instanceof  PinAuthActivity) {
                    ((PinAuthActivity) activity).startGestureAuth(server, reqid);
                }
                break;
            // U2F here needs API level 19 (KITKAT) or higher; older devices get a toast, and the
            // early break skips the launch.
            case "09":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    activity.showToast(R.string.u2f_device_unsupport);
                    break;
                }
                Intent intent = new Intent(activity, U2FActivity.class);
                // isRegister marks this launch as enrollment rather than authentication.
                intent.putExtra("isRegister", true);
                intent.putExtra("server", server);
                intent.putExtra("reqid", reqid);
                activity.startActivityForResult(intent, 6);
                break;
            case "10":
                Intent uafIntent = new Intent(activity, UAFActivity.class);
                uafIntent.putExtra("server", server);
                uafIntent.putExtra("reqid", reqid);
                // Only a launch from PinAuthActivity asks the UAF screen to remove the UAF token.
                if (activity instanceof PinAuthActivity) {
                    uafIntent.putExtra("needDeleteUAFToken", true);
                }
                activity.startActivityForResult(uafIntent, 7);
                break;
            default:
                activity.showToast(R.string.scan_tips_unsupported);
        }
    }

    /**
     * Voice enrollment: a non-null authid makes the stored token type 2, and authid and gid travel
     * in the second request.
     */
    public static void activateVoiceToken(BaseActivity activity, String server, String reqid, String authid, String gid) {
        activateToken(activity, server, reqid, null, authid, gid);
    }

    /**
     * This is used by plain, gesture-password and voice enrollment. Any of gesturePassword,
     * authid and gid may be null, depending on the caller.
     */
    private static void activateToken(final BaseActivity activity, final String server, final String reqid, final String gesturePassword, final String authid, final String gid) {
        // The first request, reqtype 6, identifies the device by udid and carries the gesture
        // password, which is null for plain and voice enrollment.
        SafeJson params = new SafeJson();
        params.putValue("reqtype", "6")
                .putValue("reqid", reqid)
                .putValue("os", "1")
                .putValue("udid", CloudAuthApplication.udid)
                .putValue("gesturepwd", gesturePassword)
                .putValue("singleRequest", false);
        // Shared by both callbacks: nextRequest fills it from the server's token data and onResult
        // adds push and logo details. It is always passed to the activity, so on an early failure
        // it may be empty or only partly filled.
        final Token token = new Token();
        new NetAsyncTask(server) {
            // Builds the follow-up OTP request from the token data returned by the server.
            @Override
            public SafeJson nextRequest(SafeJson response) {
                SafeJson params = new SafeJson();
                // Aligns the local clock with the server's "time" in seconds; when that field is
                // absent the device's own seconds are used instead.
                AppUtils.syncTime(response.optLong("time", System.currentTimeMillis() / 1000));

                TokenInfo tokenInfo = OtpFacade.parseTokenInfo(response.toString());
                // Token data that fails to parse ends the exchange here, reported as a client error.
                if (tokenInfo.getErrorCode() != 0) {
                    throw new IllegalStateException("token data parse error " + tokenInfo.getErrorCode());
                }
                // The whole first response is kept as "jsondata", and "plainseed" stores the key
                // that the OTP below is computed from.
                token.putValue("otpalg", tokenInfo.getAlgId())
                        .putValue("tokensn", tokenInfo.getToken())
                        .putValue("account", tokenInfo.getUsername())
                        .putValue("plainseed", tokenInfo.getKey())
                        .putValue("company", response.getString("compname"))
                        .putValue("server", server)
                        .putValue("type", authid == null ? 1 : 2)
                        .putValue("jsondata", response);

                int algId = tokenInfo.getAlgId();
                // The OTP uses the current Unix time in seconds and the stored correction in
                // minutes, so it reflects the syncTime call above.
                long current = System.currentTimeMillis() / 1000;
                long timeCorrection = AppUtils.getTimeCorrectionMinutes();
                String otp = OtpFacade.generateOtp(algId, tokenInfo.getKey(), current, timeCorrection);

                // The second request, reqtype 7, returns the new serial with a valid OTP to prove
                // the seed was received; authid and gid are null except for voice enrollment.
                params.putValue("reqtype", "7")
                        .putValue("reqid", reqid)
                        .putValue("result", "0")
                        .putValue("token", tokenInfo.getToken())
                        .putValue("otp", otp)
                        .putValue("authid", authid)
                        .putValue("gid", gid)
                        .putValue("os", "1");

                return params;
            }

            @Override
            public void onResult(SafeJson result) {
                // Push server and logo MAC are added only on success; on failure the token keeps
                // only what nextRequest stored.
                if (result.getIntOrDefault("result", -1) == 0) {
                    token.putValue("pushserver", result.getString("pushserver"));
                    token.putValue("logomac", result.getString("logo_mac"));
                }

                // The code is read again with the same -1 default, so the activity sees exactly
                // the value tested above.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).onTokenResult(result.getIntOrDefault("result", -1), token);
                } else if (activity instanceof PinAuthActivity) {
                    ((PinAuthActivity) activity).handleTokenResult(result.getIntOrDefault("result", -1), token);
                }
            }
        }.execute(params);
    }

    /**
     * Enrolls a face sample with reqtype 15: the image bytes are gzip-compressed, Base64-encoded
     * and sent with the fixed faceid "noid". On result 0 a type 4 Token is built from the reply,
     * with the server taken from the parameter rather than the reply.
     */
    public static void sendFaceAuth(final BaseActivity activity, final String server, String reqid, byte[] data) {
        byte[] zipData = new byte[0];
        try {
            // If compression throws, zipData stays the empty array and the request still goes out
            // with that empty array encoded.
            zipData = CloudMessageCodec.gzip(data);
        } catch (IOException e) {
            Log.e("", "face data compress exception, ignore this error !");
        }

        SafeJson params = new SafeJson();
        params.putValue("reqtype", "15")
                .putValue("reqid", reqid)
                .putValue("faceid", "noid")
                .putValue("face", Base64.encode(zipData));
        new NetAsyncTask(server) {
            @Override
            public SafeJson nextRequest(SafeJson request) {
                return null;
            }

            @Override
            public void onResult(SafeJson result) {
                int res = result.getIntOrDefault("result", -1);
                Token token = null;
                if (res == 0) {
                    token = new Token();
                    token.putValue("tokensn", result.getString("token"))
                            .putValue("account", result.getString("username"))
                            .putValue("company", result.getString("compname"))
                            .putValue("server", server)
                            .putValue("logomac", result.getString("logo_mac"))
                            .putValue("pushserver", result.getString("pushserver"))
                            .putValue("type", 4);
                }

                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).onTokenResult(res, token);
                } else if (activity instanceof PinAuthActivity) {
                    ((PinAuthActivity) activity).handleTokenResult(res, token);
                }
            }
        }.execute(params);
    }

    /**
     * Asks the default server (reqtype 18) whether a newer app version exists. The dialog opens
     * only when the result is 0 and "update" is above 0; a missing "update" counts as 0.
     */
    public static void checkUpdate(final MainActivity activity) {
        SafeJson params = new SafeJson();
        params.putValue("reqtype", "18")
                .putValue("os", "1");
        new NetAsyncTask(AppUtils.getAuthServer(activity)) {

            @Override
            public SafeJson nextRequest(SafeJson request) {
                return null;
            }

            @Override
            public void onResult(SafeJson result) {
                if (result.getIntOrDefault("result", -1) == 0) {
                    if (result.getIntOrDefault("update", 0) > 0) {
                        activity.showUpdateDialog(result);
                    } else {
                        Log.d("", "There is no new version .");
                    }
                }
            }
        }.execute(params);
    }

    /**
     * Registers this device's push ID with the default server using reqtype 30. pushType 2 selects
     * the GCM ID and any other value selects JPush. A saved preference is preferred, and the push
     * SDK is queried only when that preference is null. With no usable ID no request is sent, and
     * a failed upload is only logged.
     */
    public static void uploadPushId(final MainActivity activity, int pushType) {
        CloudAuthApplication application = CloudAuthApplication.getInstance();
        String pushId;
        if (pushType == 2) {
            pushId = AppUtils.getStringPref("GCMId", null);
            if (pushId == null) {
                pushId = GCMRegistrar.getRegistrationId(application);
            }
        } else {
            pushId = AppUtils.getStringPref("JPushId", null);
            if (pushId == null) {
                pushId = JPushInterface.getRegistrationID(application);
            }
        }

        // Covers both null and empty IDs, since an SDK can return an empty string before
        // registration completes.
        if (TextUtils.isEmpty(pushId)) {
            Log.e("MainService", "GCMId or JPushId is null, PushService can only use keep-alive-connection !");
            return;
        }

        SafeJson params = new SafeJson();
        params.putValue("reqtype", "30")
                .putValue("udid", CloudAuthApplication.udid)
                .putValue("os", "1")
                .putValue("phoneid", pushId);
        new NetAsyncTask(AppUtils.getAuthServer(activity)) {

            @Override
            public SafeJson nextRequest(SafeJson request) {
                return null;
            }

            @Override
            public void onResult(SafeJson result) {
                int res = result.getIntOrDefault("result", -1);
                if (res != 0) {
                    String errMsg = ErrorMessages.getErrorMessage(res);
                    Log.e("", errMsg);
                }
            }
        }.execute(params);
    }

    /**
     * Asks the server, with reqtype 13, to approve a scanned login for the given token serial.
     * onPushResult gets every outcome; on success the reply is first given the local receive time
     * in milliseconds and the server address.
     */
    public static void requestScanLogin(final MainActivity activity, final String server, String reqid, String token) {
        SafeJson params = new SafeJson();
        params.putValue("reqtype", "13")
                .putValue("reqid", reqid)
                .putValue("token", token);
        new NetAsyncTask(server) {
            @Override
            public SafeJson nextRequest(SafeJson request) {
                return null;
            }

            @Override
            public void onResult(SafeJson result) {
                int res = result.optInt("result", -1);
                if (res == 0) {
                    // optInt gives 0 when "time" is missing, and that 0 is passed to syncTime
                    // unchanged.
                    AppUtils.syncTime(result.optInt("time"));
                    result.putValue("pushtime", System.currentTimeMillis())
                            .putValue("server", server);
                }

                activity.onPushResult(res, result);
            }
        }.execute(params);
    }

    /**
     * Missing server or serial values are passed on as empty strings rather than null.
     */
    public static void uploadLocation(Token token) {
        LocationUploader.uploadLocation(token.getStringOrEmpty("server"), token.getStringOrEmpty("tokensn"));
    }

    /**
     * Checks for an app update first, even with no tokens, then sends all local serials (reqtype
     * 33) and copies any changed company names from the reply into the stored tokens.
     */
    public static void syncAccountList(TokenList tokens, final MainActivity activity) {
        checkUpdate(activity);

        if (tokens == null || tokens.isEmpty()) {
            return;
        }

        SafeJson params = new SafeJson();
        JSONArray array = new JSONArray();
        for (Token token : tokens) {
            array.put(token.getString("tokensn"));
        }
        params.putValue("reqtype", "33")
                .putValue("tokens", array);
        new NetAsyncTask(AppUtils.getAuthServer(activity)) {

            @Override
            public SafeJson nextRequest(SafeJson request) {
                return null;
            }

            @Override
            public void onResult(SafeJson result) {
                int res = result.getIntOrDefault("result", -1);
                if (res == 0) {
                    // optLong gives 0 when "time" is missing.
                    AppUtils.syncTime(result.optLong("time"));
                    JSONArray remoteArray = result.optJSONArray("tokens");
                    List<String> remoteCompTokenSNArray = new ArrayList<>();
                    List<String> remoteCompanyArray = new ArrayList<>();
                    // Builds two lists that share an index. A reply of
                    // [{"token":"A","compname":"X"},{"token":"B","compname":"Y"}] gives ["A","B"]
                    // and ["X","Y"], so local serial "B" is found at index 1 and maps to "Y".
                    for (int i = 0; i < remoteArray.length(); i++) {
                        JSONObject json = remoteArray.optJSONObject(i);
                        remoteCompTokenSNArray.add(i, json.optString("token"));
                        remoteCompanyArray.add(i, json.optString("compname"));
                    }
                    for (Token localToken : tokens) {
                        String localTokenSN = localToken.getStringOrEmpty("tokensn");
                        if (remoteCompTokenSNArray.contains(localTokenSN)) {
                            // indexOf returns the first match, so if the reply repeats a serial,
                            // its first company name wins.
                            int index = remoteCompTokenSNArray.indexOf(localTokenSN);
                            String company = remoteCompanyArray.get(index);
                            updateCompanyName(tokens, localTokenSN, company);
                        }
                    }
                    // Called once after the loop, on every successful reply, even when no name
                    // changed.
                    activity.notifyListChanged();
                }
            }
        }.execute(params);
    }

    /**
     * Asks the server to delete a token by serial using reqtype 12. Success clears the local flag
     * kept under that serial, and any failure sets it to true.
     */
    public static void deleteToken(final String server, final String token) {
        SafeJson params = new SafeJson();
        params.putValue("reqtype", "12")
                .putValue("token", token)
                .putValue("udid", CloudAuthApplication.udid);
        new NetAsyncTask(server) {
            @Override
            public SafeJson nextRequest(SafeJson request) {
                return null;
            }

            @Override
            public void onResult(SafeJson result) {
                if (result.getIntOrDefault("result", -1) == 0) {
                    AppUtils.removeFlag(token);
                } else {
                    AppUtils.saveFlag(token, true);
                }
            }
        }.execute(params);
    }

    /**
     * Gesture enrollment: the password goes in the first request, and the token still gets type 1
     * because authid is null.
     */
    public static void activateGestureToken(BaseActivity activity, String server, String reqid, String gesturePassword) {
        activateToken(activity, server, reqid, gesturePassword, null, null);
    }

    /**
     * Sets the company name on every token in the list whose serial matches, and writes each one
     * through TokenDao only when the name actually differs. If stored "X" equals remote "X",
     * nothing is saved.
     */
    private static void updateCompanyName(TokenList tokens, String localTokenSN, String company) {
        TokenDao dao = TokenDao.getInstance();
        for (Token token : tokens) {
            if (localTokenSN.equals(token.getString("tokensn"))) {
                if (!token.getString("company").equals(company)) {
                    token.putValue("company", company);
                    dao.saveToken(token);
                }
            }
        }
    }
}
