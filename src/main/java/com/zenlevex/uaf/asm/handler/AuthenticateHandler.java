/*
 * Handles a UAF authenticate request in two steps. execute picks the first requested key ID
 * (decoded from URL-safe Base64) that is registered for the request's app ID, then asks the
 * authenticator to authenticate with that key and the first transaction's content. The
 * authenticator answers through onResult, which builds a signed authentication assertion and sends
 * it through the callback. execute must run before onResult, because onResult signs with the key
 * ID that execute stored in selectedKeyId. If no requested key is registered, an access-denied
 * response is sent and the authenticator is never invoked.
 */
package com.zenlevex.uaf.asm.handler;

import android.app.Activity;
import android.util.Base64;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.AuthenticateIn;
import com.zenlevex.uaf.asm.data.protocol.AuthenticateOut;
import com.zenlevex.uaf.asm.assertion.AuthenticationAssertion;
import com.zenlevex.uaf.asm.storage.RegistrationDatabase;

import java.security.KeyPair;
import java.util.List;

/**
 * 认证过程
 *
 * 1. 查找已注册的keyid
 * 2. 调用认证器进行认证
 * 3. 使用相应的keyid构建签名断言
 *
 */
public class AuthenticateHandler extends RequestHandler {
    private AuthenticateIn authenticateIn;
    /**
     * Holds the decoded key ID chosen in execute; onResult puts this value into the assertion, not
     * its own keyid argument.
     */
    private String selectedKeyId;

    public AuthenticateHandler(AuthenticateIn authenticateIn) {
        this.authenticateIn = authenticateIn;
    }

    /**
     * 根据鉴权结果构建响应
     *
     * @param resultCode 结果
     * @param keyid  keyId
     * @param keyPair  keyPair
     */
    @Override
    public void onResult(int resultCode, String keyid, KeyPair keyPair) {
        AsmResponse response = new AsmResponse();
        if (resultCode == AsmStatusCode.UAF_ASM_STATUS_OK) {
            AuthenticateOut out = new AuthenticateOut();
            out.assertionScheme = authenticator.assertionScheme;
            String txContent = null;
            // Only the first transaction's content is signed; a null or empty transaction array
            // leaves it null.
            if (authenticateIn.transaction != null && authenticateIn.transaction.length > 0) {
                txContent = authenticateIn.transaction[0].content;
            }
            out.assertion = AuthenticationAssertion.build(
                    authenticator.aaid, selectedKeyId, txContent, authenticateIn.finalChallenge, keyPair);
            response.statusCode = AsmStatusCode.UAF_ASM_STATUS_OK;
            response.responseData = out;
        } else {
            // On failure the authenticator's result code is passed through unchanged, with empty
            // response data.
            response.statusCode = resultCode;
            response.responseData = "";
        }
        callback.sendResponse(response);
    }

    @Override
    public void execute(Activity activity) {
        // find a key to login
        List<String> registeredKeyIds = RegistrationDatabase.getInstance().getKeyIdsByAppId(authenticateIn.appID);
        // The request's order decides: with keyIDs ["a","b"] and both registered, "a" is chosen
        // because the loop breaks on the first match.
        for (String keyid : authenticateIn.keyIDs) {
            // Stored key IDs are compared in decoded form, so each requested ID must be the
            // URL-safe Base64 of a stored one.
            keyid = new String(Base64.decode(keyid.getBytes(), Base64.URL_SAFE));
            // registeredKeyIds is null when the app has no rows, since getKeyIdsByAppId returns
            // null rather than an empty list; then nothing matches.
            if (registeredKeyIds != null && registeredKeyIds.contains(keyid)) {
                selectedKeyId = keyid;
                break;
            }
        }
        String txContent = null;
        if (authenticateIn.transaction != null && authenticateIn.transaction.length > 0) {
            txContent = authenticateIn.transaction[0].content;
        }

        if (selectedKeyId == null) {
            AsmResponse response = new AsmResponse();
            response.statusCode = AsmStatusCode.UAF_ASM_STATUS_ACCESS_DENIED;
            response.responseData = "this keyid not exist";
            callback.sendResponse(response);
        } else {
            authenticator.authenticate(activity, selectedKeyId, txContent);
        }
    }
}
