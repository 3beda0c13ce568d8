/*
 * Runs a randomized face-liveness challenge. initActionQueue fills a static queue with a shuffled
 * subset of six action codes, and each getNextPrompt call removes the next code, starts the
 * matching detector on the face SDK and returns the localized instruction. It returns null when no
 * queue was built or the queue is used up, which signals the end of the challenge.
 */
package com.zenlevex.cloud.cloudauth.core;

import android.content.res.Resources;

import cn.lansatec.LansatecFaceSDK;

import com.zenlevex.mobile.otp.activity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LivenessPrompter {


    /**
     * Static and shared by all callers; null until initActionQueue runs.
     */
    private static List<Integer> pendingActions;

    public static String getNextPrompt(Resources res,LansatecFaceSDK faceSdk) {

        if (pendingActions == null || pendingActions.size() == 0) {
            return null;
        }

        // Removing the head means each drawn action is used only once.
        int action = pendingActions.remove(0);
        String prompt;

        switch (action) {


            // Codes 1-4 are head turns, with the code passed straight to startHeadRotateDetect; 5
            // starts eye detection and 6 mouth detection.
            case 2:
                faceSdk.startHeadRotateDetect(action, 15, 10);
                prompt = res.getString(R.string.camera_livness_right);
                break;

            case 1:
                faceSdk.startHeadRotateDetect(action, 15, 10);
                prompt = res.getString(R.string.camera_livness_left);
                break;

            case 3:
                faceSdk.startHeadRotateDetect(action, 15, 10);
                prompt = res.getString(R.string.camera_livness_up);
                break;

            case 4:
                faceSdk.startHeadRotateDetect(action, 15, 10);
                prompt = res.getString(R.string.camera_livness_down);
                break;


            case 5:

                faceSdk.startEyeDetect(10);
                prompt = res.getString(R.string.camera_livness_blink);
                break;

            case 6:

                faceSdk.startOpenMouthDetect(10);
                prompt = res.getString(R.string.camera_livness_mouth);
                break;

            default:
                prompt = "请保持正脸在预览框内";
                break;
        }

        return prompt;
    }

    public static void initActionQueue(int actionCount) {
        pendingActions = new ArrayList<Integer>();
        for (int i = 1; i < 7; ++i) {
            pendingActions.add(i);
        }

        Collections.shuffle(pendingActions);

        // Keeps actionCount codes: 3 leaves three, 6 or more keeps all six, and 0 empties the
        // queue. A negative count removes from an empty list and throws.
        int n = 6 - actionCount;
        while (n > 0) {
            pendingActions.remove(0);
            n--;

        }
    }
}
