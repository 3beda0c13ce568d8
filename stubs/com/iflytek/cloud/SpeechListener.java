// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.SpeechListener): receives a cloud request's
// answer (JSON bytes) and then its completion.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SpeechListener {
    void onEvent(int eventType, Bundle params);

    void onBufferReceived(byte[] buffer);

    void onCompleted(SpeechError error);
}
