// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.SynthesizerListener): speech synthesis progress.
package com.iflytek.cloud;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onCompleted(SpeechError error);
}
