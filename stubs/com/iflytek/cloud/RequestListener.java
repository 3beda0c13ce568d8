// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.RequestListener): receives a cloud request's
// answer (JSON bytes) and then its completion.
package com.iflytek.cloud;

import android.os.Bundle;

public interface RequestListener {
    void onEvent(int eventType, Bundle params);

    void onBufferReceived(byte[] buffer);

    void onCompleted(SpeechError error);
}
