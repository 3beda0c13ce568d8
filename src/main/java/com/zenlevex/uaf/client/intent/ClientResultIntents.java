/*
 * Builds the intents handed back to the caller of the UAF client, plus a UAF_OPERATION request
 * intent. Result intents carry a short errorCode, the client's flattened component name and a
 * message, with a result type derived from the request type.
 */
package com.zenlevex.uaf.client.intent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenlevex.uaf.client.data.Constants;
import com.zenlevex.uaf.client.data.UAFMessage;

public class ClientResultIntents {


    public static Intent createCheckPolicyResult(Activity activity, short errorCode, String message) {
        return createResultIntent(activity, "CHECK_POLICY", errorCode, message);
    }

    public static Intent createUafOperationResult(Activity activity, short errorCode, String message) {
        return createResultIntent(activity, "UAF_OPERATION", errorCode, message);
    }

    /**
     * Wraps the message text as UAFMessage JSON. Only DISCOVER, UAF_OPERATION and CHECK_POLICY get
     * a UAFIntentType; any other type, such as GetRegistrations, yields an intent without one.
     */
    public static Intent createResultIntent(Activity activity, String intentType, short errorCode, String message) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("componentName", activity.getComponentName().flattenToString());
        intent.putExtra("message", new UAFMessage(message).toJson());
        switch (intentType) {
            case "DISCOVER":
                intent.putExtra("UAFIntentType", "DISCOVER_RESULT");
                break;
            case "UAF_OPERATION":
                intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                break;
            case "CHECK_POLICY":
                intent.putExtra("UAFIntentType", "CHECK_POLICY_RESULT");
                break;
            default:
                break;
        }
        return intent;
    }

    /**
     * Discovery data travels in its own extra. The message extra is a fixed plain string, not
     * UAFMessage JSON, whatever the errorCode.
     */
    public static Intent createDiscoveryResultIntent(Activity activity, short errorCode, String discoveryData) {
        Intent data = new Intent();
        data.putExtra("UAFIntentType", "DISCOVER_RESULT");
        data.putExtra("discoveryData", discoveryData);
        data.putExtra("message", "no authenticator installed.");
        data.putExtra("componentName", activity.getComponentName().flattenToString());
        data.putExtra("errorCode", errorCode);
        return data;
    }

    public static Intent createOperationIntent(String message, String origin, String channelBindings) {
        Intent intent = new Intent(Constants.ACTION_OPERATION);
        intent.setType(Constants.INTENT_MIME_CLIENT);
        Bundle extras = new Bundle();
        extras.putString("UAFIntentType",
                "UAF_OPERATION");
        extras.putString("message", message);
        // origin is optional and left out when null; message and channelBindings are always put,
        // even when null.
        if (origin != null) {
            extras.putString("origin", origin);
        }
        extras.putString("channelBindings", channelBindings);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Unlike createResultIntent, this adds no component name and stores the message raw, so a null
     * message stays null.
     */
    public static Intent createCompletionStatusIntent(short errorCode, String message) {
        Intent data = new Intent();
        data.putExtra("errorCode", errorCode)
                .putExtra("message", message)
                .putExtra("UAFIntentType",
                        "UAF_OPERATION_COMPLETION_STATUS");
        return data;
    }
}
