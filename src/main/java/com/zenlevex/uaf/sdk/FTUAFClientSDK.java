package com.zenlevex.uaf.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

import com.google.gson.Gson;
import com.zenlevex.uaf.client.ClientActivity;
import com.zenlevex.uaf.client.data.IntentMessage;
import com.zenlevex.uaf.client.data.UAFClientError;
import com.zenlevex.uaf.client.data.UAFMessage;
import com.zenlevex.uaf.client.data.protocol.ChannelBinding;
import com.zenlevex.uaf.client.intent.ClientResultIntents;

/**
 * The app's entry to the UAF client: each operation sends the UAF message to ClientActivity as a
 * FIDO_OPERATION/UAF_OPERATION intent and reports the client's answer through
 * UAFCallback.onUAFResult. The answer comes back to a fragment the SDK adds to the calling
 * activity, so the activity need not forward onActivityResult.
 */
public class FTUAFClientSDK {

    private static final String TAG = "FTUAFClientSDK";

    /**
     * 431 in decimal; ResultFragment uses it to tell this SDK's answer from other results.
     */
    private static final int REQUEST_UAF = 0x1af;

    private Activity activity;

    private UAFCallback callback;

    private FTUAFClientSDK(Activity activity, UAFCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Always reports success (code 0) synchronously, before returning; a null callback throws
     * NullPointerException.
     */
    public static void initSDK(Activity activity, UAFCallback callback) {
        callback.onInitResult(0, "success", new FTUAFClientSDK(activity, callback));
    }

    /**
     * The activity given here replaces the one from initSDK and receives the result fragment.
     */
    public void uafRegister(Activity activity, String uafRegistrationRequest) {
        sendOperation(activity, uafRegistrationRequest);
    }

    public void uafAuth(Activity activity, String uafAuthenticationRequest) {
        sendOperation(activity, uafAuthenticationRequest);
    }

    public void uafDereg(Activity activity, String uafDeregistrationRequest) {
        sendOperation(activity, uafDeregistrationRequest);
    }

    /**
     * Removes the result fragment; later client answers are no longer reported.
     */
    public void release() {
        // On a destroyed activity the fragment is not removed, but the references below are still
        // dropped.
        if (activity != null && !activity.isDestroyed()) {
            FragmentManager fm = activity.getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(TAG);
            if (fragment != null) {
                // The state-loss variant lets release run after the activity's state was saved
                // without throwing.
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
        // Operations still start after release, but onClientResult returns early because callback
        // is null.
        activity = null;
        callback = null;
    }

    private void sendOperation(Activity activity, String uafProtocolMessage) {
        this.activity = activity;
        FragmentManager fm = activity.getFragmentManager();
        // Reuses the fragment under TAG, so repeated operations never add a second one. Anything
        // else stored under TAG fails this cast.
        ResultFragment fragment = (ResultFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
            // Runs the add now: startActivityForResult on a fragment that is not yet attached
            // throws IllegalStateException.
            fm.executePendingTransactions();
        }
        // sdk is a plain field that is not restored with the fragment, so it is set again on every
        // operation.
        fragment.sdk = this;
        Intent intent = ClientResultIntents.createOperationIntent(
                new UAFMessage(uafProtocolMessage).toJson(), null,
                new Gson().toJson(new ChannelBinding()));
        // An explicit component sends the intent to ClientActivity in the calling app's own
        // package, never to another FIDO client.
        intent.setClassName(activity.getPackageName(), ClientActivity.class.getName());
        fragment.startActivityForResult(intent, REQUEST_UAF);
    }

    private void onClientResult(Intent data) {
        if (callback == null) {
            return;
        }
        // A result with no data, such as one after the user backs out, is reported as 7, the same
        // code as USER_CANCELLED.
        if (data == null) {
            callback.onUAFResult(7, "cancelled");
            return;
        }
        // A missing errorCode extra becomes UNKNOWN and so code 14.
        short error = data.getShortExtra("errorCode", UAFClientError.UNKNOWN);
        String message = null;
        // If the message cannot be unwrapped, the raw extra is passed on instead; it may be null.
        try {
            message = IntentMessage.getProtocolMessage(data.getStringExtra("message"));
        } catch (Exception e) {
            message = data.getStringExtra("message");
        }
        callback.onUAFResult(toResultCode(error), message);
    }

    /**
     * Maps a UAFClientError code to the app's UAF result code.
     */
    static int toResultCode(short error) {
        switch (error) {
            case UAFClientError.NO_ERROR:
                return 0;
            case UAFClientError.ERROR_NOFINGER:
                return 2;
            case UAFClientError.INSECURE_TRANSPORT:
                return 3;
            case UAFClientError.UNTRUSTED_FACET_ID:
                return 4;
            case UAFClientError.NO_SUITABLE_AUTHENTICATOR:
                return 5;
            case UAFClientError.PROTOCOL_ERROR:
                return 6;
            case UAFClientError.USER_CANCELLED:
            case UAFClientError.ERROR_DENIED:
            case UAFClientError.ERROR_LOCKED:
                return 7;
            case UAFClientError.ERROR_TIMEOUT:
                return 8;
            case UAFClientError.UNSUPPORTED_VERSION:
                return 9;
            case UAFClientError.KEYID_DISALLOWED:
                return 10;
            case UAFClientError.KEYID_NOEXIST:
                return 11;
            case UAFClientError.UNKNOWN:
                return 14;
            default:
                return 13;
        }
    }

    /**
     * Receives ClientActivity's result for the SDK; kept by the calling activity's fragment
     * manager.
     */
    public static class ResultFragment extends Fragment {
        FTUAFClientSDK sdk;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Other request codes are ignored, and so are results that arrive while sdk is not
            // set.
            if (requestCode == REQUEST_UAF && sdk != null) {
                sdk.onClientResult(data);
            }
        }
    }
}
