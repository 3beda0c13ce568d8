/*
 * Shows a push authentication request in a PushFragment and sends the user's answer, accept as "1"
 * or refuse as "0", to the server named in the request. onCreate and onNewIntent parse the
 * "pushdata" and "authToken" extras into pushRequest and authToken, which submitResult reads
 * later. For an intent without a "pushtype" extra, onCreate fills in the missing extras and, when
 * the application's shake flag is set, prepares the accelerometer, vibrator and a sound. While the
 * activity is resumed, a large enough shake accepts the request just as the accept button does. A
 * PIN prompt re-arms shaking through onDialogResult, and a failed prompt refuses the request.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.core.OtpGenerator;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.fragment.PushFragment;
import com.zenlevex.cloud.cloudauth.push.LocationUploader;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.mobile.otp.activity.R;

import java.io.IOException;

/**
 * 处理push功能的Activity
 */
public class PushActivity extends BaseActivity implements SensorEventListener {
    /**
     * Time of the latest accelerometer sample that reached the interval check.
     */
    private long currentTime = 0;
    /**
     * Time of the last sample actually processed; later samples are measured against it to
     * throttle the shake check.
     */
    private long lastShakeTime = 0;
    /**
     * Previous accelerometer reading. It starts at zero, so the first processed sample is measured
     * against (0, 0, 0).
     */
    private float lastX, lastY, lastZ;
    PushFragment fragment;
    private SensorManager sensorManager;
    private Intent intent;
    private SafeJson pushRequest;
    private Token authToken;
    /**
     * Minimum scaled movement that counts as a shake. Integer.MAX_VALUE is used to stop shakes
     * from accepting.
     */
    private int shakeThreshold = 3000;
    /**
     * Minimum gap in milliseconds between two processed sensor samples.
     */
    private int shakeInterval = 30;
    private Vibrator vibrator;

    // 是否能通过摇一摇确认
    boolean shakeEnabled = false;
    /**
     * Null when shaking was never enabled or the sound failed to load; playback is skipped in that
     * case.
     */
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Expected PIN stored by requestPin and compared in onDialogResult.
     */
    String oldPin;
    /**
     * Rewinds the sound after each playback so that the next start plays it from the beginning.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * 提交推送处理的结果（拒绝或同意）
     *
     * @param result 处理结果,1为同意,0为拒绝
     */
    private void submitResult(String result) {
        // Builds the reply from fields of pushRequest, so that request must already be parsed.
        SafeJson request = new SafeJson();
        String token = pushRequest.optString("token");
        // The reply type is the push type plus one; for example, pushtype 0 is sent as reqtype
        // "1".
        request.putValue("reqtype", String.valueOf(pushRequest.optInt("pushtype") + 1))
                .putValue("reqid", pushRequest.optString("reqid")).putValue("token", token)
                .putValue("time", pushRequest.optString("time")).putValue("result", result);
        try {
            // Only an accept carries an OTP, computed from authToken and the request's challenge.
            // If this throws, the catch below runs before the wait dialog appears, and nothing is
            // sent.
            if ("1".equals(result)) {
                request.putValue("otp", OtpGenerator.generateChallengeResponse(authToken, pushRequest.getString("challenge")));
            }
            showWaitDialog();
            // The server comes from the push request itself. The response handler closes the
            // dialog and the activity whatever the response holds.
            new NetAsyncTask(pushRequest.optString("server")) {
                @Override
                public void onResult(SafeJson response) {
                    hideWaitDialog();
                    finish();
                }

                @Override
                public SafeJson nextRequest(SafeJson response) {
                    // No follow-up request is supplied after the response.
                    return null;
                }
            }.execute(request);
            // The location upload starts right after the reply task is launched and does not wait
            // for its response.
            uploadLocation(token);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "auth failure:" + e.getMessage());
        }
    }

    /**
     * Depends on audioManager and mediaPlayer having been created first, as onCreate does. It
     * re-applies the current music volume with FLAG_PLAY_SOUND, then loads the raw sound at 10%
     * volume.
     */
    private void initSound() {
        // 设置媒体音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//设置为媒体声音
        mediaPlayer.setOnCompletionListener(completionListener);//设置播放完毕的监听器
        AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.shake_sound_male);
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The descriptor is closed once the player has its data source.
            file.close();
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // Clearing the player makes onSensorChanged skip the sound.
            mediaPlayer = null;
        }
    }

    /**
     * 向服务器发上报位置
     *
     * @param token 推送请求中的令牌
     */
    private void uploadLocation(String token) {
        if (CloudAuthApplication.locationEnabled) {
            LocationUploader.uploadLocation(pushRequest.optString("server"), token);
        }
    }

    /**
     * 判断推送是否已超时
     *
     * @return 如果已经超时了，不允许继续操作
     */
    private boolean isTimedOut() {
        // pushtime is taken as epoch milliseconds. For example, a push 59999 ms old can still be
        // answered, but one 60000 ms old is timed out.
        long pushTime = pushRequest.optLong("pushtime");
        long delay = System.currentTimeMillis() - pushTime;
        if (delay < 60000) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onDialogResult(int requestCode, boolean success, String pin) {
        // A failed or cancelled PIN prompt refuses the request.
        if (!success) {
            submitResult("0");
            return true;
        }
        // A matching PIN re-arms the shake check. A wrong PIN shows an error and returns false.
        if (oldPin.equals(pin)) {
            applyShakeThreshold(true);
            return true;
        }
        showToast(getString(R.string.pin_config_error_oldpin));
        return false;
    }

    /**
     * 同意推送请求
     *
     * @param view
     */
    public void accept(View view) {
        // A late accept shows a timeout toast and closes the activity without contacting the
        // server.
        if (isTimedOut()) {
            showToast(R.string.push_tips_timeout);
            finish();
            return;
        }
        submitResult("1");
    }

    /**
     * Stores the PIN to compare against and opens the prompt with request code 0.
     */
    public void requestPin(String oldPin) {
        this.oldPin = oldPin;
        String title = getString(R.string.pin_pleaseinputyourpin);
        showPromptDialog(0, title, "", title, false);
    }

    /**
     * Shaking is armed only when shake support was enabled in onCreate and the caller allows it.
     * Every other case disables it.
     */
    public void applyShakeThreshold(boolean allow) {
        // 在摇一摇的设置生效的情况下
        if (shakeEnabled && allow) {
            shakeThreshold = 3000;// 设置为可以摇动
        } else {
            shakeThreshold = Integer.MAX_VALUE;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is placed into push_content further down.
        setContentView(R.layout.fragment_content);
        fragment = new PushFragment();

        intent = getIntent();
        String pushData = intent.getStringExtra("pushdata");
        String tokenData = intent.getStringExtra("authToken");
        // pushRequest and authToken must be set here, because submitResult, isTimedOut and
        // uploadLocation read them.
        pushRequest = SafeJson.parse(pushData);
        authToken = Token.parseToken(tokenData);
        // When the intent has no "pushtype" extra, the activity adds pushtype 0, the token's
        // serial and a tips text.
        if (!intent.hasExtra("pushtype")) { // 来自后台push
            // 将pushtype和tokensn补充进intent
            intent.putExtra("pushtype", 0);
            intent.putExtra("tokensn", authToken.getString("tokensn"));
            // shakeEnabled is set only here, in the same branch that creates sensorManager and
            // vibrator. onResume and onSensorChanged rely on this pairing.
            shakeEnabled = CloudAuthApplication.shakeAllowed;
            if (shakeEnabled) {
                intent.putExtra("pushtips", getString(R.string.push_tips_shark));
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // 音量键控制媒体音量
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // 获取AudioManager引用
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // 播放多媒体
                mediaPlayer = new MediaPlayer();
                initSound();
            } else {
                intent.putExtra("pushtips", getString(R.string.push_sharkisdisabled));
            }
        }
        // Replaces the content of push_content with the new PushFragment.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.push_content, fragment);
        transaction.commit();
        // 设置界面切换动画
        setOverrideAnim(R.anim.activity_slide_none, R.anim.activity_slide_out_bottom);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // 必须设置，否则getIntent()仍然获取的是以前的intent
        setIntent(intent);
        // Each new push replaces the stored intent and re-parses the request and token.
        // shakeEnabled keeps the value it got in onCreate.
        this.intent = intent;
        this.intent.putExtra("pushtype", 0);
        if (shakeEnabled) {
            this.intent.putExtra("pushtips", getString(R.string.push_tips_shark));
        } else {
            this.intent.putExtra("pushtips", getString(R.string.push_sharkisdisabled));
        }
        pushRequest = SafeJson.parse(this.intent.getStringExtra("pushdata"));
        authToken = Token.parseToken(this.intent.getStringExtra("authToken"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // sensorManager is null when shaking was never enabled.
        if (sensorManager != null) {// 如果有传感器存在
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens to the accelerometer only while the activity is in the foreground; onPause
        // removes the listener.
        if (shakeEnabled) {
            sensorManager.registerListener(this, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // 两次检测之间的间隔必须大于shakeInterval毫秒
            currentTime = System.currentTimeMillis();
            // Samples arriving within 30 ms of the last processed one are ignored.
            if (currentTime - lastShakeTime > shakeInterval) {
                lastShakeTime = currentTime;
                // The change is measured against the previous processed reading, which is then
                // replaced.
                float deltaX = values[SensorManager.DATA_X] - lastX;
                float deltaY = values[SensorManager.DATA_Y] - lastY;
                float deltaZ = values[SensorManager.DATA_Z] - lastZ;

                lastX = values[SensorManager.DATA_X];
                lastY = values[SensorManager.DATA_Y];
                lastZ = values[SensorManager.DATA_Z];

                // 计算增量
                double delta = Math
                        .sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                        * 200;

                // 和最小的认可摇动运动幅度作比较
                if (delta >= shakeThreshold) {
                    // The shake check is disarmed before submitting, so later samples cannot send
                    // a second reply.
                    shakeThreshold = Integer.MAX_VALUE;// 设置认证后就变为不可摇动的
                    submitResult("1");
                    if (mediaPlayer != null) {
                        mediaPlayer.start();//播放声音
                    }
                    // vibrator is non-null here because the listener is registered only when
                    // shaking was enabled in onCreate.
                    vibrator.vibrate(300);//震动300毫秒
                }
            }
        }
    }

    public void refuse(View view) {
        // A late refuse closes the activity silently, without the toast that accept shows.
        if (isTimedOut()) {
            finish();
            return;
        }
        submitResult("0");
    }
}
