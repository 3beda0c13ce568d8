// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.SpeakerVerifier), the voiceprint cloud service:
// hands out digit passwords, records utterances from the microphone (AudioRecord) and judges them by
// what it heard: too little voiced audio is refused (11604 silent, 11606 too short); "train" keeps
// the accepted utterances' spectra under auth_id as a voiceprint, "verify" compares a new one with it.
package com.iflytek.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SpeakerVerifier {
    private static final int RATE = 16000;
    private static final int FRAME = 320;                // 20 ms
    private static final int VOICED_RMS = 800;           // a frame louder than this is speech
    private static final int WAIT_FRAMES = 250;          // 5 s of silence before an utterance: silent
    private static final int END_FRAMES = 40;            // 0.8 s of silence ends an utterance
    private static final int MAX_FRAMES = 500;           // an utterance lasts at most 10 s
    private static final int MIN_VOICED = 50;            // 1 s of speech at least
    private static final int SESSION_FRAMES = 3000;      // a session listens 60 s at most
    private static final int BANDS = 16;
    /** Least similarity of an utterance's spectrum to the voiceprint for "verify" to pass. */
    private static final double MATCH = 0.9;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private Session session;

    public static SpeakerVerifier createVerifier(Context context, final InitListener listener) {
        SpeakerVerifier verifier = new SpeakerVerifier();
        if (listener != null) {
            verifier.main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return verifier;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public String generatePassword(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** One 8-digit password for each of the "rgn" training utterances, as {"num_pwd":[...]}. */
    public void getPasswordList(final SpeechListener listener) {
        int count = intParam("rgn", 5);
        StringBuilder json = new StringBuilder("{\"num_pwd\":[");
        for (int i = 0; i < count; i++) {
            json.append(i == 0 ? "\"" : ",\"").append(generatePassword(8)).append('"');
        }
        final byte[] answer = json.append("]}").toString().getBytes();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onBufferReceived(answer);
                listener.onCompleted(null);
            }
        });
    }

    public void startListening(VerifierListener listener) {
        cancel(false);
        session = new Session(listener, new HashMap<String, String>(params));
        session.start();
    }

    /** Ends the recording; the utterance heard so far is still judged. */
    public void stopListening() {
        if (session != null) {
            session.stopped = true;
        }
    }

    public void cancel(boolean isOutOfTime) {
        if (session != null) {
            session.cancelled = true;
            session.stopped = true;
            session = null;
        }
    }

    public boolean destroy() {
        cancel(false);
        return true;
    }

    private int intParam(String key, int dflt) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private final class Session extends Thread {
        final VerifierListener listener;
        final Map<String, String> p;
        volatile boolean stopped;
        volatile boolean cancelled;
        int framesLeft = SESSION_FRAMES;
        int lastVolume = -1;

        Session(VerifierListener listener, Map<String, String> p) {
            super("SpeakerVerifier");
            this.listener = listener;
            this.p = p;
        }

        @Override
        public void run() {
            SharedPreferences store = SpeechUtility.store();
            String sst = p.get("sst");
            String authId = p.get("auth_id");
            if (store == null) {
                error(-1, "SpeechUtility not created");
                return;
            }
            if (authId == null || authId.isEmpty() || !("train".equals(sst) || "verify".equals(sst))) {
                error(-1, "invalid parameter");
                return;
            }
            if ("train".equals(sst) && store.contains("voice_" + authId)) {
                error(10121, "model already exists");
                return;
            }
            int rgn = intParam("rgn", 5);
            AudioRecord record;
            try {
                int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME * 8));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                    throw new IllegalStateException("not initialized");
                }
                record.startRecording();
            } catch (RuntimeException e) {
                error(20006, "recorder failed: " + e.getMessage());
                return;
            }
            try {
                List<double[]> accepted = new ArrayList<double[]>();
                while (!cancelled) {
                    double[][] heard = new double[1][];
                    int err = listen(record, heard);
                    if (err < 0) {
                        if (err == -20006) {
                            error(20006, "recorder failed");
                        } else {
                            error(11604, "no speech heard");
                        }
                        return;
                    }
                    if ("train".equals(sst)) {
                        String vid = null;
                        if (err == 0) {
                            accepted.add(heard[0]);
                            if (accepted.size() == rgn) {
                                vid = UUID.randomUUID().toString().replace("-", "");
                                store.edit().putString("voice_" + authId, SpeechUtility.encode(mean(accepted))).apply();
                            }
                        }
                        result(new VerifierResult(0, err, accepted.size(), rgn, vid));
                        if (vid != null) {
                            return;
                        }
                    } else if (err != 0) {
                        result(new VerifierResult(-1, err, 0, 1, null));
                    } else {
                        String kept = store.getString("voice_" + authId, null);
                        double score = kept == null ? 0
                                : SpeechUtility.similarity(SpeechUtility.decode(kept), heard[0]);
                        log("verify " + authId + " score " + score);
                        result(new VerifierResult(score >= MATCH ? 0 : -1, 0, score >= MATCH ? 1 : 0, 1, p.get("vid")));
                        return;
                    }
                    if (stopped) {
                        return;
                    }
                }
            } finally {
                record.stop();
                record.release();
            }
        }

        /**
         * Records one utterance. Returns 0 with its spectrum in heard[0], 11604 when nothing was
         * said, 11606 when too little was said, -20006 when the recorder fails, -11604 when the
         * session ran out of time or input before anything was said.
         */
        private int listen(AudioRecord record, double[][] heard) {
            short[] frame = new short[FRAME];
            double[] bands = new double[BANDS];
            int waited = 0, quiet = 0, length = 0, voiced = 0;
            boolean speaking = false;
            while (!cancelled) {
                if (framesLeft-- <= 0) {
                    if (!speaking) {
                        return -11604;
                    }
                    break;
                }
                int n = 0;
                while (n < FRAME) {
                    int r = record.read(frame, n, FRAME - n);
                    if (r < 0) {
                        return -20006;
                    }
                    if (r == 0) {
                        break;
                    }
                    n += r;
                }
                if (n < FRAME || stopped) {
                    // End of input.
                    if (!speaking) {
                        return stopped ? 11604 : -11604;
                    }
                    break;
                }
                double rms = rms(frame);
                int volume = (int) Math.min(30, rms * 30 / 8000);
                if (volume != lastVolume) {
                    lastVolume = volume;
                    final int v = volume;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVolumeChanged(v);
                        }
                    });
                }
                boolean isVoiced = rms >= VOICED_RMS;
                if (!speaking) {
                    if (!isVoiced) {
                        if (++waited >= WAIT_FRAMES) {
                            return 11604;
                        }
                        continue;
                    }
                    speaking = true;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBeginOfSpeech();
                        }
                    });
                }
                length++;
                if (isVoiced) {
                    voiced++;
                    quiet = 0;
                    addSpectrum(frame, bands);
                } else if (++quiet >= END_FRAMES) {
                    break;
                }
                if (length >= MAX_FRAMES) {
                    break;
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onEndOfSpeech();
                }
            });
            if (voiced < MIN_VOICED) {
                return 11606;
            }
            for (int b = 0; b < BANDS; b++) {
                bands[b] = Math.log(bands[b] / voiced + 1e-9);
            }
            heard[0] = SpeechUtility.centre(bands);
            return 0;
        }

        private void result(final VerifierResult result) {
            log(p.get("sst") + " ret " + result.ret + " err " + result.err + " suc " + result.suc);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }

        private void error(int code, String description) {
            final SpeechError e = new SpeechError(code, description);
            log(code + " " + description);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            });
        }

        private void post(final Runnable r) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        r.run();
                    }
                }
            });
        }
    }

    private static void log(String msg) {
        if (Setting.logcat) {
            Log.d("SpeakerVerifier", msg);
        }
    }

    private static double rms(short[] frame) {
        double sum = 0;
        for (short s : frame) {
            sum += (double) s * s;
        }
        return Math.sqrt(sum / frame.length);
    }

    /** Adds the frame's power in 16 equal bands from 0 to 8 kHz. */
    private static void addSpectrum(short[] frame, double[] bands) {
        int bins = FRAME / 2;
        for (int k = 1; k < bins; k++) {
            double re = 0, im = 0;
            for (int i = 0; i < FRAME; i++) {
                double a = 2 * Math.PI * k * i / FRAME;
                re += frame[i] * Math.cos(a);
                im -= frame[i] * Math.sin(a);
            }
            bands[k * BANDS / bins] += (re * re + im * im) / FRAME;
        }
    }

    private static double[] mean(List<double[]> vectors) {
        double[] m = new double[BANDS];
        for (double[] v : vectors) {
            for (int b = 0; b < BANDS; b++) {
                m[b] += v[b] / vectors.size();
            }
        }
        return m;
    }
}
