/*
 * Turns numeric result codes into localized text from the application's resources. getErrorMessage
 * covers codes 1 to 30 and a separate run in the 1000s, and any other code gets the unknown-error
 * text with the code appended. getUafErrorStringId returns a string resource id, not text, so the
 * caller resolves it. getErrorMessage reaches resources through CloudAuthApplication.getInstance()
 * on every call.
 */
package com.zenlevex.cloud.cloudauth.data;

import android.content.Context;
import android.content.res.Resources;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.mobile.otp.activity.R;

public class ErrorMessages {
    /**
     * Each case assigns the text for one code. A code with no case, for example 42, gives the
     * unknown-error text followed by ":42".
     */
    public static String getErrorMessage(int result) {
        String error_msg = "";
        // Some cases use context.getString and others res.getString; both resolve the same id to
        // the same text.
        Context context = CloudAuthApplication.getInstance();
        Resources res = context.getResources();
        switch (result) {
            // Codes 1000 to 1008 have no case for 1006, so 1006 reaches the default. Code 1003
            // uses the online-activation timeout text, not the error_timeout text used by code 5.
            case 1000:
                error_msg = res.getString(R.string.error_client_error);
                break;
            case 1001:
                error_msg = res.getString(R.string.error_network_unavailable);
                break;
            case 1002:
                error_msg = res.getString(R.string.error_network_unconnect);
                break;
            case 1003:
                error_msg = res.getString(R.string.active_online_error_timeout);
                break;
            // Codes 1004 and 1007 map to the same data-invalid text as codes 3 and 9.
            case 1004:
                error_msg = res.getString(R.string.error_data_invalid);
                break;
            case 1005:
                // Gives the same token-missing text as code 6.
                error_msg = res.getString(R.string.error_token_noexist);
                break;
            case 1007:
                error_msg = res.getString(R.string.error_data_invalid);
                break;
            case 1008:
                error_msg = res.getString(R.string.active_failed);
                break;
            // Codes 1103 to 1107 choose camera and face strings, and there is no case for 1100 to
            // 1102.
            case 1103:
                error_msg = res.getString(R.string.camera_tips_failure_face);
                break;
            case 1104:
                error_msg = res.getString(R.string.camera_tips_timeout);
                break;
            case 1105:
                error_msg = res.getString(R.string.face_error_camera);
                break;
            case 1106:
                error_msg = res.getString(R.string.face_error_sdkinit);
                break;
            case 1107:
                error_msg = res.getString(R.string.camera_tips_failure_livness);
                break;
            // Codes 1 to 12 are written in decimal and 13 upward in hex (0x0d is 13, 0x1e is 30),
            // so together they form one unbroken run from 1 to 30.
            case 1:
                error_msg = res.getString(R.string.error_mac_invalid);
                break;
            case 2:
                error_msg = res.getString(R.string.error_data_decrypt);
                break;
            case 3:
                error_msg = res.getString(R.string.error_data_invalid);
                break;
            case 4:
                error_msg = res.getString(R.string.error_failure);
                break;
            case 5:
                error_msg = res.getString(R.string.error_timeout);
                break;
            case 6:
                error_msg = res.getString(R.string.error_token_noexist);
                break;
            case 7:
                error_msg = res.getString(R.string.error_reqid_noexist);
                break;
            case 8:
                error_msg = res.getString(R.string.error_user_noexist);
                break;
            case 9:
                error_msg = res.getString(R.string.error_data_invalid);
                break;
            case 10:
                error_msg = res.getString(R.string.error_company_error);
                break;
            case 11:
                error_msg = res.getString(R.string.error_account_error);
                break;
            case 12:
                error_msg = res.getString(R.string.error_admin_nonsupport);
                break;
            // Code 13 yields the scan-auth success text, so a message from this method does not
            // always describe a failure.
            case 0x0d:
                error_msg = res.getString(R.string.error_scanauth_success);
                break;
            case 0x0e:
                error_msg = res.getString(R.string.app_msg_auth_failure);
                break;
            case 0x0f:
                error_msg = context.getString(R.string.errpr_invalid_appID);
                break;
            case 0x10:
                error_msg = context.getString(R.string.error_user_already_exist);
                break;
            case 0x11:
                error_msg = context.getString(R.string.error_invalid_auth_policy);
                break;
            case 0x12:
                error_msg = context.getString(R.string.error_auth_policy_allows_adoption);
                break;
            case 0x13:
                error_msg = context.getString(R.string.error_auth_policy_disallows_adoption);
                break;
            case 0x14:
                error_msg = context.getString(R.string.error_user_unenable);
                break;
            case 0x15:
                error_msg = context.getString(R.string.error_user_locked);
                break;
            case 0x16:
                error_msg = context.getString(R.string.error_user_no_application_permission);
                break;
            case 0x17:
                error_msg = context.getString(R.string.error_invaild_policy_no_group);
                break;
            case 0x18:
                error_msg = context.getString(R.string.error_user_no_face_service);
                break;
            case 0x19:
                error_msg = context.getString(R.string.error_user_num_limited);
                break;
            case 0x1a:
                error_msg = context.getString(R.string.error_company_locked);
                break;
            case 0x1b:
                error_msg = context.getString(R.string.error_company_balance_less);
                break;
            case 0x1C:
                error_msg = context.getString(R.string.error_app_locked);
                break;
            case 0x1D:
                error_msg = res.getString(R.string.error_uaf_error);
                break;
            case 0x1e:
                error_msg = res.getString(R.string.error_finger_mismatch);
                break;
            // Code 0 also lands here, because no case handles it.
            default:
                error_msg = res.getString(R.string.error_unknown_error) + ":" + result;
        }
        return error_msg;
    }

    /**
     * Any code without a case keeps uaf_unknown_error. That includes 13, every value above 14 and
     * every negative value.
     */
    static public int getUafErrorStringId(int uafErrorCode) {
        int id = R.string.uaf_unknown_error;
        switch (uafErrorCode) {
            // Code 0 maps to the general auth-success text.
            case 0:
                id = R.string.app_msg_auth_success;
                break;
            case 1:
                id = R.string.uaf_device_unsupported;
                break;
            case 2:
                id = R.string.uaf_no_finger;
                break;
            case 3:
                id = R.string.uaf_device_untrusted;
                break;
            case 4:
                id = R.string.uaf_app_untrusted;
                break;
            case 5:
                id = R.string.uaf_policy_mismatch;
                break;
            case 6:
                id = R.string.uaf_data_error;
                break;
            case 7:
                id = R.string.uaf_user_canceled;
                break;
            case 8:
                id = R.string.uaf_timeout;
                break;
            case 9:
                id = R.string.uaf_version_unsupported;
                break;
            case 10:
                id = R.string.uaf_user_registered;
                break;
            case 11:
                id = R.string.uaf_user_noexist;
                break;
            case 12:
                id = R.string.uaf_network_error;
                break;
            // There is no case 13, so code 13 keeps the unknown id set above.
            case 14:
                id = R.string.uaf_asm_error;
                break;
        }
        return id;
    }
}
