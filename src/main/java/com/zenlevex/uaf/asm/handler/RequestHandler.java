/*
 * Base class for the ASM request handlers, which route between the caller, the authenticator and
 * the response callback. create maps the request type string to a subclass, attaches the response
 * callback and the authenticator chosen by authenticatorIndex, and returns the handler; the caller
 * then calls execute with an Activity for any UI. Authenticator results come back through
 * onResult, which does nothing here; the register and authenticate handlers override it.
 */
package com.zenlevex.uaf.asm.handler;

import android.app.Activity;

import com.zenlevex.uaf.authenticator.AuthenticatorBase;
import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AsmRequest;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;

import java.security.KeyPair;

/**
 * 请求无论是注册，鉴权，还是查询，都需要一些交互式操作，如测试指纹，输入PIN或弹出对话框
 * 执行这些操作需要UI上下文
 * RequestHandler将获取UI交互界面，执行操作并返回结果
 */
public abstract class RequestHandler implements AuthenticatorBase.AuthenticatorCallback {
    public interface ResponseCallback {
        void sendResponse(AsmResponse response);
    }

    public static RequestHandler create(AsmRequest request, ResponseCallback callback) {
        // A null request returns null without calling the callback at all.
        if (request == null)
            return null;
        RequestHandler handler = null;
        switch (request.requestType) {
            case "Register":
                handler = new RegisterHandler(request.registerIn);
                break;
            case "Authenticate":
                handler = new AuthenticateHandler(request.authenticateIn);
                break;
            case "Deregister":
                handler = new DeregisterHandler(request.deregisterIn);
                break;
            // OpenSettings leaves the handler null, so it gets the same error response as an
            // unknown type.
            case "OpenSettings":
                // not supported
                break;
            case "GetInfo":
                handler = new GetInfoHandler();
                break;
            case "GetRegistrations":
                handler = new GetRegistrationsHandler();
                break;
            default:
                // do nothing
        }
        // For an unsupported type the error response is sent at once and null is returned, so the
        // caller must check for null before calling execute.
        if (handler == null) {
            AsmResponse response = new AsmResponse();
            response.statusCode = AsmStatusCode.UAF_ASM_STATUS_ERROR;
            response.responseData = "【Asm】不支持此请求类型！";
            callback.sendResponse(response);
        } else {
            // The callback is set before the authenticator is created, and the handler itself is
            // passed in as the authenticator's callback.
            handler.callback = callback;
            handler.authenticator = AuthenticatorBase.create(request.authenticatorIndex, handler);
        }
        return handler;
    }

    /**
     * Handlers that never start the authenticator, such as GetInfo, GetRegistrations and
     * Deregister, keep this empty version.
     */
    @Override
    public void onResult(int resultCode, String keyid, KeyPair keyPair) {

    }

    /**
     * Receives each response; set only by create, so subclasses built any other way have it null.
     */
    protected ResponseCallback callback;

    /**
     * Chosen by the request's authenticatorIndex in create.
     */
    protected AuthenticatorBase authenticator;

    /**
     * Runs on the given Activity, which is the UI context the authenticator may need.
     */
    public abstract void execute(Activity activity);
}
