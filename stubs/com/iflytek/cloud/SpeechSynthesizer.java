// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.SpeechSynthesizer), text to speech: reports
// the start at once and the end after the time the text takes to say at the set "speed".
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    /** Time to say one character at speed 50. */
    private static final long CHAR_MS = 250;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private final Object token = new Object();

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        final SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /**
     * Unlike iFlytek's synthesizer, this stub plays no audio: it only posts the timed callbacks
     * and always returns 0.
     */
    public int startSpeaking(String text, final SynthesizerListener listener) {
        stopSpeaking();
        int speed = 50;
        try {
            speed = Math.max(1, Math.min(100, Integer.parseInt(params.get("speed"))));
        } catch (RuntimeException e) {
            // default speed
        }
        final int length = text.length();
        final long duration = length * CHAR_MS * 50 / speed;
        main.postAtTime(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
            }
        }, token, android.os.SystemClock.uptimeMillis());
        for (int i = 1; i <= 4; i++) {
            final int percent = i * 25;
            main.postAtTime(new Runnable() {
                @Override
                public void run() {
                    listener.onSpeakProgress(percent, 0, length * percent / 100);
                    if (percent == 100) {
                        listener.onCompleted(null);
                    }
                }
            }, token, android.os.SystemClock.uptimeMillis() + duration * percent / 100);
        }
        return 0;
    }

    public void stopSpeaking() {
        main.removeCallbacksAndMessages(token);
    }

    public void destroy() {
        stopSpeaking();
    }
}
