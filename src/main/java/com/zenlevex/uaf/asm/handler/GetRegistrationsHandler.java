/*
 * Lists every stored registration, grouped by app ID, and sends the result as a JSON string in
 * responseData, always with status OK. Records arrive from getRecords in ascending time order, so
 * app IDs keep the order of their first registration and key IDs keep record order. When there are
 * no records, appRegs is an empty array.
 */
package com.zenlevex.uaf.asm.handler;

import android.app.Activity;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.data.protocol.AppRegistration;
import com.zenlevex.uaf.asm.data.protocol.AsmResponse;
import com.zenlevex.uaf.asm.data.protocol.GetRegistrationsOut;
import com.zenlevex.uaf.asm.storage.RegistrationDatabase;
import com.zenlevex.uaf.asm.storage.RegistrationRecord;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取已经注册信息列表
 */
public class GetRegistrationsHandler extends RequestHandler {

    /**
     * Copies the list into an array; a null or empty list gives null, not an empty array. The
     * lists built in execute always hold at least one key ID, so they never produce null here.
     */
    private String[] toStringArray(List<String> strings) {
        if (strings == null || strings.size() == 0)
            return null;
        String[] result = new String[strings.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = strings.get(i);
        return result;
    }

    @Override
    public void execute(Activity activity) {
        RegistrationDatabase database = RegistrationDatabase.getInstance();
        // getRecords returns null both for an empty table and when the query throws, and both
        // cases take the empty branch.
        RegistrationRecord[] records = database.getRecords();
        AsmResponse response = new AsmResponse();
        response.statusCode = AsmStatusCode.UAF_ASM_STATUS_OK;
        if (records == null || records.length == 0) {
            GetRegistrationsOut out = new GetRegistrationsOut();
            out.appRegs = new AppRegistration[0];
            // Unlike the register and authenticate handlers, responseData here is already a JSON
            // string, not an object.
            response.responseData = new Gson().toJson(out);
            callback.sendResponse(response);
        } else {
            List<String> appIds = new ArrayList<>();
            // The separate appIds list keeps first-seen order, because HashMap iteration order is
            // unspecified.
            Map<String, List<String>> keyIdsByAppId = new HashMap<>();
            for (RegistrationRecord record : records) {
                String appId = record.appId;
                // Example: records (A,k1), (B,k2), (A,k3) give appIds [A,B] and a map of A to
                // [k1,k3] and B to [k2].
                if (appIds.contains(appId)) {
                    keyIdsByAppId.get(appId).add(record.keyId);
                } else {
                    appIds.add(appId);
                    List<String> keyIds = new ArrayList<>();
                    keyIds.add(record.keyId);
                    keyIdsByAppId.put(appId, keyIds);
                }
            }
            GetRegistrationsOut out = new GetRegistrationsOut();
            out.appRegs = new AppRegistration[appIds.size()];
            int index = 0;
            for (String appId : appIds) {
                AppRegistration reg = new AppRegistration();
                reg.appID = appId;
                reg.keyIDs = toStringArray(keyIdsByAppId.get(appId));
                out.appRegs[index++] = reg;
            }
            response.responseData = new Gson().toJson(out);
            callback.sendResponse(response);
        }
    }
}
