package com.iflytek.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Voice enrolment (VoiceActivity) and voice push (VoiceAuthActivity) rest on the verifier judging
 * what the microphone heard: voiced readings train a voiceprint, the same voice verifies, another
 * voice does not, silence is refused with 11604.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeakerVerifierTest {

    /** Readings of 1.5 s separated by 1 s pauses, of a voice with pitch f0 and harmonic weights. */
    private static ShadowAudioRecord.AudioRecordSource voice(final double f0, final double... harmonics) {
        return new ShadowAudioRecord.AudioRecordSource() {
            final Random noise = new Random(1);
            long t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    double s = noise.nextGaussian() * 40;
                    if (t % 40000 < 24000) {
                        for (int k = 0; k < harmonics.length; k++) {
                            s += 3000 * harmonics[k] * Math.sin(2 * Math.PI * (k + 1) * f0 * t / 16000);
                        }
                    }
                    data[offset + i] = (short) s;
                }
                return size;
            }
        };
    }

    private final List<VerifierResult> results = new ArrayList<VerifierResult>();
    private final List<SpeechError> errors = new ArrayList<SpeechError>();

    private final VerifierListener listener = new VerifierListener() {
        public void onVolumeChanged(int volume) {
        }

        public void onResult(VerifierResult result) {
            results.add(result);
        }

        public void onEndOfSpeech() {
        }

        public void onError(SpeechError error) {
            errors.add(error);
        }

        public void onBeginOfSpeech() {
        }

        public void onEvent(int eventType, int isLast, int extra, Bundle obj) {
        }
    };

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    /** Runs the main looper until the session's last answer arrived. */
    private VerifierResult await(int resultCount) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (results.size() < resultCount && errors.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("errors", 0, errors.size());
        return results.get(results.size() - 1);
    }

    private VerifierResult verify(SpeakerVerifier verifier) throws InterruptedException {
        results.clear();
        verifier.setParameter("sst", "verify");
        verifier.startListening(listener);
        return await(1);
    }

    @Test
    public void voicedReadingsTrainAVoiceprintThatOnlyTheSameVoicePasses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpeechUtility.createUtility(context, "appid=552bd09e");
        SpeakerVerifier verifier = SpeakerVerifier.createVerifier(context, null);
        verifier.setParameter("rgn", "3");
        verifier.setParameter("auth_id", "user1");

        ShadowAudioRecord.setSource(voice(0, 0));
        verifier.setParameter("sst", "train");
        verifier.startListening(listener);
        VerifierResult silent = await(1);
        verifier.cancel(false);
        assertEquals(0, silent.ret);
        assertEquals(11604, silent.err);
        assertEquals(0, silent.suc);

        results.clear();
        ShadowAudioRecord.setSource(voice(140, 1, 0.6, 0.4, 0.3, 0.2));
        verifier.startListening(listener);
        VerifierResult trained = await(3);
        assertEquals(3, trained.suc);
        assertEquals(3, trained.rgn);
        assertNotNull(trained.vid);

        assertEquals(0, verify(verifier).ret);

        ShadowAudioRecord.setSource(voice(330, 0.1, 0.2, 1, 0.7));
        VerifierResult other = verify(verifier);
        assertEquals(-1, other.ret);
        assertEquals(0, other.err);
    }
}
