package com.zenlevex.uaf.sdk;

/**
 * Results of FTUAFClientSDK; codes are those of ErrorMessages.getUafErrorStringId (0 success).
 */
public interface UAFCallback {
    /**
     * FTUAFClientSDK.initSDK calls this synchronously, with code 0 and the message "success".
     */
    void onInitResult(int code, String message, FTUAFClientSDK sdk);

    void onUAFResult(int code, String message);
}
