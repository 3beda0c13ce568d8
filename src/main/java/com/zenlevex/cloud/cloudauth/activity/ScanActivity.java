package com.zenlevex.cloud.cloudauth.activity;

import Zxing.Demo.camera.CameraManager;
import Zxing.Demo.capture.CaptureActivityHandler;
import Zxing.Demo.capture.InactivityTimer;
import Zxing.Demo.view.ViewfinderView;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenlevex.mobile.otp.activity.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Created in initCamera and cleared in onPause.
     */
    private CaptureActivityHandler captureActivityHandler;
    private ViewfinderView viewfinderView;
    /**
     * Tracks whether the preview surface exists, so onResume knows whether to open the camera now
     * or to wait for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Both decode hints are reset to null on every resume before the handler uses them.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Set to false when the ringer is silent or vibrate-only.
     */
    private boolean playBeep;
    private boolean vibrateOnScan;
    /**
     * Resized in drawViewfinder to a square the size of the viewfinder.
     */
    private View container;

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
        }
    };

    /**
     * Any failure while opening the camera shows the exit dialog. The handler is created only once
     * per resume.
     */
    private void initCamera(SurfaceHolder holder) {
        try {
            CameraManager.get().openDriver(holder);
            if (captureActivityHandler == null) {
                captureActivityHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
            }
        } catch (Exception e) {
            showExitDialog(getString(R.string.face_error_camera), false);
        }
    }

    /**
     * Builds the beep player only once. If loading fails, the player is set back to null, and
     * later calls try again only while playBeep is true.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            // 音量键控制媒体音量
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            //设置为媒体声音
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 设置播放完毕的监听器
            mediaPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * The beep needs both the ringer check and a loaded player. Vibration lasts 200 ms.
     */
    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrateOnScan) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    /**
     * Takes the decoded result and its bitmap, and ends the activity whether or not the text
     * matches.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        inactivityTimer.onActivity();
        // 接收捕获的图片
        viewfinderView.drawResultBitmap(barcode);
        playBeepAndVibrate();
        String text = result.getText();
        // 解析扫码结果
        if (text != null && text.startsWith("cloud://")) {
            // 解析server、type和reqid
            String[] params = text.substring(8).split("/");
            if (params.length == 3) {
                Intent intent = new Intent();
                intent.putExtra("type", params[1]);
                intent.putExtra("server", params[0]);
                intent.putExtra("reqid", params[2]);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
        }
        showToast(R.string.scan_error_qrerror);
        finish();
    }

    /**
     * @return the viewfinderView
     */
    public ViewfinderView getViewfinder() {
        return viewfinderView;
    }

    /**
     * @return the handler
     */
    public Handler getCaptureHandler() {
        return captureActivityHandler;
    }

    /**
     * 使矩形取景框生效
     */
    public void drawViewfinder() {
        // Makes the container a square matching the viewfinder's size.
        viewfinderView.drawViewfinder();
        ViewGroup.LayoutParams svLayoutParams = container.getLayoutParams();// 获取布局参数
        // 在java代码动态设置layout大小
        svLayoutParams.height = svLayoutParams.width = viewfinderView.getSize();
        container.setLayoutParams(svLayoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持常亮,屏幕永远不锁定
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan);
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        container = findViewById(R.id.view);
        viewfinderView = findViewById(R.id.viewfinder_view);
        hasSurface = false;
        // Shut down in onDestroy.
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the beep player, if one was built.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops decoding before the camera driver is closed.
        if (captureActivityHandler != null) {
            captureActivityHandler.quitSynchronously();
            captureActivityHandler = null;
        }
        CameraManager.get().closeDriver();
        // 关闭二维码扫描，返回
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview SurfaceView's holder is used either to open the camera now or to register
        // for surfaceCreated.
        SurfaceView surfaceView = findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // activity在paused时但不会stopped,因此surface仍旧存在；
            // surfaceCreated()不会调用，因此在这里初始化camera
            initCamera(surfaceHolder);
        } else {
            // 重置callback，等待surfaceCreated()来初始化camera
            surfaceHolder.addCallback(this);
        }
        decodeFormats = null;
        characterSet = null;

        // The ringer mode is read on every resume, so a silent phone stays silent.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrateOnScan = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera only for the first surface creation, until surfaceDestroyed clears the
        // flag.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
