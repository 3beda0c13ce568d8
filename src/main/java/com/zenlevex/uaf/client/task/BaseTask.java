/*
 * Common base for the UAF client operations, running each request as an AsyncTask. start()
 * executes the task, doInBackground() calls the subclass's process() off the main thread, and
 * onPostExecute() passes the returned UAFResult to deliverResult() on the main thread, which
 * either sends an ASM request or reports an error through the Callback. The shared check helpers
 * each return a boolean and, on failure, leave the reason in the shared result field, which
 * process() then returns as is. isFacetTrusted() may also rewrite message.header.appID and set
 * appIdEmpty, which the subclasses' buildIntent() later undoes.
 */
package com.zenlevex.uaf.client.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.AuthenticatorInfo;
import com.zenlevex.uaf.client.data.AsmRequest;
import com.zenlevex.uaf.client.data.IntentMessage;
import com.zenlevex.uaf.client.data.TrustedFacetList;
import com.zenlevex.uaf.client.data.UAFClientError;
import com.zenlevex.uaf.client.data.UAFResult;
import com.zenlevex.uaf.client.data.protocol.MatchCriteria;
import com.zenlevex.uaf.client.data.protocol.OperationHeader;
import com.zenlevex.uaf.client.data.protocol.Policy;
import com.zenlevex.uaf.client.data.protocol.Version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class BaseTask extends AsyncTask {

    protected static final String TAG = BaseTask.class.getSimpleName();
    // Set when the request came without an appID and the facetID was used in its place
    protected boolean appIdEmpty = false;

    /**
     * Maps the header's operation to a task. Any other op yields null, so callers must check the
     * value before calling start(). CheckTask is not created here.
     */
    public static BaseTask createTask(IntentMessage message, AuthenticatorInfo[] authenticatorInfoList, Callback callback) {
        BaseTask task = null;
        switch (message.header.op) {
            case Reg:
                task = new RegisterTask(message, authenticatorInfoList, callback);
                break;
            case Auth:
                task = new AuthenticateTask(message, authenticatorInfoList, callback);
                break;
            case Dereg:
                task = new DeregisterTask(message, authenticatorInfoList, callback);
                break;
            default:
                break;
        }
        return task;
    }

    protected IntentMessage message;
    protected AuthenticatorInfo[] infos;
    /**
     * Base64 final challenge built by a subclass's process() and reused by its buildIntent().
     */
    protected String finalChallenge;
    protected Callback callback;
    /**
     * Failure reason written by the check helpers. A later helper or process() may overwrite it,
     * and process() returns it when a check fails.
     */
    protected UAFResult result;

    protected BaseTask(IntentMessage message, AuthenticatorInfo[] authenticatorInfoList, Callback callback) {
        this.message = message;
        this.infos = authenticatorInfoList;
        this.callback = callback;
    }

    public abstract Intent buildIntent(Activity activity, AsmResponse response);

    protected abstract UAFResult process(Void... params);

    public void start() {
        this.execute();
    }

    /**
     * Subclasses that can succeed override this; the base version only reports errors.
     */
    protected void deliverResult(UAFResult data) {
        if (data.result != UAFClientError.NO_ERROR) {
            callback.onError(data.result, data.message);
        } else {
            Log.e("BaseService", "onPostExecute must be override!");
        }
    }

    /**
     * Rejection wins: if any disallowed criteria matches, the authenticator is refused with
     * KEYID_DISALLOWED even when it would also be accepted. Otherwise it is accepted as soon as
     * any single criteria in any inner array of policy.accepted matches. Every rejection leaves a
     * reason in result, and an acceptance does not clear it.
     */
    protected boolean isAuthenticatorAccepted(AuthenticatorInfo info) {
        boolean isAccepted = false;
        Policy policy = message.policy;
        if (policy == null) {
            result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "policy cannot be null.");
        } else {
            MatchCriteria[][] accepted = policy.accepted;
            MatchCriteria[] disallowed = policy.disallowed;
            if (disallowed != null && disallowed.length > 0) {
                for (MatchCriteria criteria : disallowed) {
                    if (criteria.isMatch(info, message.keyIdList)) {
                        result = new UAFResult(UAFClientError.KEYID_DISALLOWED, "");
                        return isAccepted;
                    }
                }
            }

            if (accepted != null && accepted.length > 0) {
                for (MatchCriteria[] criteriaOptions : accepted) {
                    for (MatchCriteria criteria : criteriaOptions) {
                        if (criteria.isMatch(info, message.keyIdList)) {
                            // Key IDs come from the criteria that matched, and only
                            // AuthenticateTask receives them.
                            if (this instanceof AuthenticateTask) {
                                ((AuthenticateTask) this).setKeyIds(criteria.keyIDs);
                            }
                            return true;
                        }
                    }
                }
            }
            // Keeps an earlier reason, such as KEYID_DISALLOWED left by another authenticator.
            if (result == null) {
                result = new UAFResult(UAFClientError.NO_SUITABLE_AUTHENTICATOR, "no suitable authenticator found.");
            }
        }
        return isAccepted;
    }

    protected boolean isFacetTrusted(String facetId) {
        boolean isTrusted = true;
        String appID = message.header.appID;
        // facetId must be non-null here, and so must appID, which checkHeader() ensures when it
        // runs first.
        if (!facetId.equals(appID)) {
            if (appID.isEmpty()) {
                appIdEmpty = true;
                message.header.appID = facetId;
            } else {
                if (!appID.startsWith("https://")) {
                    result = new UAFResult(UAFClientError.UNTRUSTED_FACET_ID, "appID must be an https url.");
                    isTrusted = false;
                } else {
                    try {
                        String trustedFacetsJson = fetchTrustedFacets(appID);
                        TrustedFacetList list = TrustedFacetList.loadFromJson(trustedFacetsJson);
                        String[] trustedIds = list.trustedFacets[0].ids;
                        for (String id : trustedIds) {
                            if (id.equals(facetId)) {
                                return isTrusted;
                            }
                        }
                        result = new UAFResult(UAFClientError.UNTRUSTED_FACET_ID, "your facetID is untrusted.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = new UAFResult(UAFClientError.UNKNOWN, "failed to get trustedFacetList.");
                    }
                    isTrusted = false;
                }
            }
        }
        return isTrusted;
    }

    /**
     * Plain GET with a 6-second connect timeout. Lines are joined without separators, which is
     * harmless for JSON. Any failure, including a non-HTTPS URL failing the cast, is logged and
     * yields null.
     */
    public String fetchTrustedFacets(String appId) {
        String body = null;
        try {

            URL url = new URL(appId);

            HttpsURLConnection conn=(HttpsURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setConnectTimeout(6000);
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream is = conn.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            StringBuffer sb = new StringBuffer();
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            body = sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "getTrustedList error :" + e.getMessage());
            body = null;
        }
        return body;
    }

    /**
     * Checks stop at the first failure. The challenge must be unpadded base64url, since the
     * pattern excludes '='. A length of 1 mod 4 can never be valid base64, so it is rejected
     * before decoding. The decoded challenge must be 8 to 64 bytes: 11 characters decode to 8
     * bytes and pass while 10 decode to 7 and fail, and 86 characters decode to 64 bytes and pass
     * while 87 decode to 65 and fail.
     */
    protected boolean checkPolicy() {
        boolean success = false;
        if (message.policy == null) {
            result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "policy cannot be null.");
        } else if (message.policy.accepted == null
                || message.policy.accepted.length == 0
                || message.policy.accepted[0].length == 0
                || message.policy.accepted[0][0] == null) {
            result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "policy.accepted cannot be null.");
        } else if (TextUtils.isEmpty(message.challenge)) {
            result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "challenge cannot be null.");
        } else if (!message.challenge.matches("[a-zA-Z0-9-_]+") || message.challenge.length() % 4 == 1) {
            result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "server challenge invalid, must be base64url string");
        } else {
            byte[] challenge = Base64.decode(message.challenge, Base64.URL_SAFE);
            if (challenge.length < 8 || challenge.length > 64) {
                result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "server challenge length invalid.");
            } else {
                success = true;
            }
        }
        return success;
    }

    /**
     * appID is limited to 512 characters, and an empty appID passes here so that isFacetTrusted()
     * can handle it. DeregisterTask skips the serverData check, while the other tasks need
     * non-empty serverData of at most 1536 characters.
     */
    protected boolean checkHeader() {
        boolean success = false;
        OperationHeader header = message.header;
        if (header.upv == null || header.appID == null || header.op == null) {
            result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "header is not valid.");
        } else if (header.appID.length() > 512) {
            result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "appID too long.");
        } else {
            Version version = Version.getCurrentSupport();
            // The request's version must match the one reported by Version.getCurrentSupport().
            if (!header.upv.matchVersion(version)) {
                result = new UAFResult(UAFClientError.UNSUPPORTED_VERSION, "version not support.");
            } else if (this instanceof DeregisterTask) {
                success = true;
            } else if (TextUtils.isEmpty(header.serverData) || header.serverData.length() > 1536) {
                result = new UAFResult(UAFClientError.PROTOCOL_ERROR, "serverData is null, or too long");
            } else {
                success = true;
            }
        }
        return success;
    }

    /**
     * sendRequest() receives each ASM request, and onError() receives failures; CheckTask also
     * reports its success through onError().
     */
    public interface Callback {
        void onError(int errorCode, String message);

        void sendRequest(AsmRequest asmRequest);
    }

    /**
     * start() executes with no arguments; the raw task gets them as an Object[], which is not a
     * Void[], so process() is called without them.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return process();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((UAFResult) result);
    }
}
