/*
 * Handles a register request. execute starts the authenticator with no key ID and no transaction,
 * and the authenticator answers through onResult with the new key ID and key pair. On success
 * onResult saves a registration record, then builds a registration assertion over the final
 * challenge with that key pair. On failure it passes the result code through with empty data.
 */
package com.zenlevex.uaf.asm.handler;

import android.app.Activity;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.RegisterIn;
import com.zenlevex.uaf.asm.data.protocol.RegisterOut;
import com.zenlevex.uaf.asm.assertion.RegistrationAssertion;
import com.zenlevex.uaf.asm.storage.RegistrationDatabase;
import com.zenlevex.uaf.asm.storage.RegistrationRecord;

import java.security.KeyPair;

/**
 * 注册过程
 *
 * 1. 调用认证器进行注册
 * 2. 将keyid、aaid、appid、username等信息写入数据库
 * 3. 构建签名和公钥信息
 * 4. 构建响应消息
 *
 */
public class RegisterHandler extends RequestHandler {
    private RegisterIn registerIn;

    public RegisterHandler(RegisterIn registerIn) {
        this.registerIn = registerIn;
    }

    /**
     * 根据注册结果构建响应
     *
     * @param resultCode 结果
     * @param keyId     keyId
     * @param keyPair keyPair
     */
    @Override
    public void onResult(int resultCode, String keyId, KeyPair keyPair) {
        AsmResponse response = new AsmResponse();
        if (resultCode == AsmStatusCode.UAF_ASM_STATUS_OK) {
            RegistrationRecord record = new RegistrationRecord();
            // fingerId is the fixed text "fingerid" for every record written here.
            record.setFingerId("fingerid")
                    .setAaid(authenticator.aaid)
                    .setAppId(registerIn.appID)
                    .setUsername(registerIn.username)
                    .setKeyId(keyId);

            // The record is written before the assertion is built, so a later authenticate request
            // for this app ID can find the new key ID.
            RegistrationDatabase.getInstance().saveRecord(record);

            RegisterOut out = new RegisterOut();
            out.assertionScheme = authenticator.assertionScheme;
            out.assertion = RegistrationAssertion.build(
                    authenticator.aaid, registerIn.finalChallenge, keyId, keyPair);
            response.statusCode = AsmStatusCode.UAF_ASM_STATUS_OK;
            response.responseData = out;
        } else {
            response.statusCode = resultCode;
            response.responseData = "";
        }
        callback.sendResponse(response);
    }

    @Override
    public void execute(Activity activity) {
        // A null key ID and a null transaction tell the authenticator to run the registration
        // flow, whose result comes back through onResult.
        authenticator.authenticate(activity, null, null);
    }
}
