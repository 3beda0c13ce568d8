// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.VerifierListener): speaker verifier callbacks.
package com.iflytek.cloud;

import android.os.Bundle;

public interface VerifierListener {
    void onVolumeChanged(int volume);

    void onResult(VerifierResult result);

    void onEndOfSpeech();

    void onError(SpeechError error);

    void onBeginOfSpeech();

    void onEvent(int eventType, int isLast, int extra, Bundle obj);
}
