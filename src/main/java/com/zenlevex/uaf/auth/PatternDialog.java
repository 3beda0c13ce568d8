/*
 * Shows a dialog for drawing an unlock pattern, either to register one or to verify it against a
 * stored copy, and reports an AsmStatusCode to the caller's listener. In register mode,
 * onPatternComplete asks for the same pattern twice and keeps it in pendingPattern. savePattern
 * then RSA-encrypts the pattern plus keyId with a given public key into a file named by its
 * SHA-256 hash under files/fido. In verify mode the same name is derived from the drawn pattern,
 * and the file is decrypted with the AndroidKeyStore private key stored under keyId and compared.
 * A shared Handler carries a 20 s inactivity timeout, highlight resets and the delayed dismissal,
 * and it is cleared on detach.
 */
package com.zenlevex.uaf.auth;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.asm.util.HexUtil;
import com.zenlevex.uaf.auth.ui.pattern.PatternView;
import com.zenlevex.uaf.auth.ui.pattern.PatternView.PatternViewListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * 手势验证功能界面
 */
public class PatternDialog extends DialogFragment implements View.OnClickListener, PatternViewListener {

    PatternView patternView;

    TextView statusText;

    private PatternResultListener resultListener;

    private Handler handler;

    private Animation shakeAnimation;

    /**
     * From the "isRegister" argument; it selects the two-draw registration flow instead of
     * verification.
     */
    private boolean isRegister;

    /**
     * Used both as the AndroidKeyStore alias of the private key and as a suffix of the hashed and
     * encrypted string, so each stored file is tied to this key id.
     */
    private String keyId;

    /**
     * The first valid draw during registration. It is null until then and is reset to null when a
     * confirmation draw differs; savePattern reads it, so it must be set before that call.
     */
    private String pendingPattern;

    /**
     * Counts failed verify attempts before the current one; see onPatternComplete for the limit.
     */
    private int failCount = 0;

    /**
     * Reports immediately; only the dismissal waits 800 ms.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(Color.RED);
            statusText.setText("手势验证超时");
            resultListener.onResult(AsmStatusCode.UAF_ASM_TIMEOUT);
            dismissDelayed();
        }
    };

    public interface PatternResultListener {
        /**
         * 手势验证结果
         * @param code 结果返回值
         *             0:成功
         *             2:失败
         *             3:取消
         *             5:超时
         */
        void onResult(int code);
    }

    public static PatternDialog newInstance(boolean register, String keyId, PatternResultListener callback) {
        PatternDialog dialog = new PatternDialog();
        dialog.resultListener = callback;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRegister", register);
        bundle.putString("keyId", keyId);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * The 800 ms delay leaves the final status text visible before the dialog closes.
     */
    private void dismissDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 800);
    }

    /**
     * 验证手势密码
     * @param pattern 手势密码
     * @return 是否验证通过
     */
    private boolean verifyPattern(String pattern) {
        // Uses the same derivation as savePattern: the file name is the hex SHA-256 of the pattern
        // plus keyId, so a wrong pattern normally names a file that does not exist and fails at
        // exists().
        String in = pattern + keyId;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            String fileName = HexUtil.toHexString(messageDigest.digest(in.getBytes()));
            File file = new File(getActivity().getFilesDir() + "/fido/" + fileName);
            if(file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] toVerify = new byte[(int) file.length()];
                fis.read(toVerify);

                // load(null) opens the Android key store, which takes no stream or password.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                KeyStore.Entry entry = ks.getEntry(keyId, null);
                if(null != entry && entry instanceof KeyStore.PrivateKeyEntry) {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.PrivateKeyEntry)entry).getPrivateKey());
                    byte[] decrypted = cipher.doFinal(toVerify);
                    // The decrypted plaintext must equal the same pattern-plus-keyId bytes that
                    // were encrypted at registration.
                    if(Arrays.equals(in.getBytes(), decrypted)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any crypto, key store or I/O error is logged and falls through to false, so it
            // counts as a failed attempt.
            Log.e("PatternFragment", "authentication error:" + e.getMessage());
        }

        return false;
    }

    /**
     * Starts the shake, sets the pattern view highlight at once and sets it back to false 1200 ms
     * later.
     */
    private void showError(String errorHint) {
        statusText.setTextColor(Color.RED);
        statusText.setText(errorHint);

        if(null == shakeAnimation) {
            shakeAnimation = new TranslateAnimation(0, 20, 0, 0);
            shakeAnimation.setDuration(600);
            // Built once; it moves the text 20 px right and back over four cycles in 600 ms.
            shakeAnimation.setInterpolator(new CycleInterpolator(4));
        }
        statusText.startAnimation(shakeAnimation);
        handler.post(new PatternHintResetTask(patternView, true));
        handler.postDelayed(new PatternHintResetTask(patternView, false), 1200);
    }

    /**
     * 手势密码输入回调
     * @param patternInput 输入的密码
     */
    @Override
    public void onPatternComplete(String patternInput) {
        // Every completed draw, even an empty one, restarts the 20 s timeout from now.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 20000);

        if(!TextUtils.isEmpty(patternInput)) {
            if(!isRegister) {
                if(verifyPattern(patternInput)) {
                    statusText.setText("认证成功");
                    statusText.setTextColor(0xff0099cc);
                    resultListener.onResult(AsmStatusCode.UAF_ASM_STATUS_OK);
                    dismissDelayed();
                } else if(failCount++ == 5) {
                    showError("认证失败");
                    patternView.setEnabled(false);
                    resultListener.onResult(AsmStatusCode.UAF_ASM_STATUS_ACCESS_DENIED);
                    dismissDelayed();
                } else {
                    showError("手势验证失败，请重试");
                }
            } else {
                // pendingPattern is null on the first draw, so equals is false and the branch
                // below stores or rejects the draw. Success here does not dismiss; the delayed
                // dismissal comes from savePattern.
                if(patternInput.equals(pendingPattern)) {
                    statusText.setText("注册成功");
                    statusText.setTextColor(0xff0099cc);
                    resultListener.onResult(AsmStatusCode.UAF_ASM_STATUS_OK);
                } else {
                    String error = null;
                    // Length is checked before storing, so a first draw shorter than 4 characters
                    // is never kept as pendingPattern.
                    if (patternInput.length() < 4) {
                        error = "请至少连接4个点";
                    } else if (null == pendingPattern) {
                        pendingPattern = patternInput;
                        statusText.setTextColor(Color.BLACK);
                        statusText.setText("请再次绘制进行确认");
                        // Sets the highlight back to false right away, without the shake used for
                        // errors.
                        handler.post(new PatternHintResetTask(patternView, false));
                    } else {
                        error = "您两次绘制不一致，请重新绘制";
                        // Clearing it means the next draw is treated as a new first draw, so both
                        // draws must be repeated.
                        pendingPattern = null;
                    }
                    if (null != error) {
                        showError(error);
                    }
                }
            }
        }
    }

    /**
     * 用公钥加密手势数据并保存到文件
     * @param publicKey 加密用的公钥
     */
    public void savePattern(Key publicKey) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            String in = pendingPattern + keyId;
            String fileName = HexUtil.toHexString(messageDigest.digest(in.getBytes()));
            File file = new File(getActivity().getFilesDir() + "/fido/" + fileName);

            // PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11, for
            // example 245 bytes for a 2048-bit key; longer input throws and is only logged.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] toStore = cipher.doFinal(in.getBytes());

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(toStore);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            Log.e("PatternFragment", "registration error:" + e.getMessage());
        } finally {
            // The dialog is dismissed after 800 ms whether or not the file was written.
            dismissDelayed();
        }
    }

    @Override
    public void onClick(View v) {
        // Reports cancellation immediately; the timeout and other tasks are removed by onDetach.
        dismiss();
        resultListener.onResult(AsmStatusCode.UAF_ASM_STATUS_USER_CANCELLED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Started before any view exists; onPatternComplete restarts it on each draw.
        handler.postDelayed(timeoutTask, 20000);

        if(null != getArguments()) {
            isRegister = getArguments().getBoolean("isRegister");
            keyId = getArguments().getString("keyId");
        }
        // mkdir creates only the last directory, which is enough because getFilesDir() creates its
        // own folder; verifyPattern and savePattern both rely on this folder.
        File fidoDir = new File(getActivity().getFilesDir() + "/fido/");
        if(!fidoDir.exists()) {
            fidoDir.mkdir();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(getActivity());
        root.setBackgroundColor(Color.WHITE);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(0, (int)(20 * density), 0, 0);
        
        // 20 dp in pixels, for example 60 px at density 3.0, reused for the pattern view and the
        // track button.
        int padding = (int)(20 * density);
        patternView = new PatternView(getActivity());
        patternView.setPadding(padding, padding, padding, padding);
        patternView.setBackgroundColor(0xf6f6f6);
        patternView.setResultCallback(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        root.addView(patternView, lp);

        final Button trackButton = new Button(getActivity());
        trackButton.setBackgroundColor(Color.WHITE);
        trackButton.setText("隐藏手势轨迹");
        trackButton.setTextColor(0xff0099cc);
        trackButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        LinearLayout.LayoutParams trackButtonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        trackButton.setPadding(padding, padding / 2, padding, padding / 2);
        root.addView(trackButton, trackButtonLP);

        statusText = new TextView(getActivity());
        statusText.setTextColor(Color.BLACK);
        statusText.setText("请使用手势验证您的身份");
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, unlike the density-scaled padding.
        lp.setMargins(0, 30, 0, 12);
        root.addView(statusText, lp);

        Button cancelButton = new Button(getActivity());
        cancelButton.setBackgroundColor(Color.WHITE);
        cancelButton.setOnClickListener(this);
        cancelButton.setTextColor(0xff0099cc);
        cancelButton.setText("取消");
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(cancelButton, lp);
        cancelButton.setOnClickListener(this);

        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The window and the pattern view are five sixths of the screen width, for example 900 px
        // on a 1080 px screen.
        window.setLayout((int)((float)metric.widthPixels * 5 / 6), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(null);

        patternView.setLayoutParams(new LinearLayout.LayoutParams((int)((float)metric.widthPixels * 5 / 6), LinearLayout.LayoutParams.WRAP_CONTENT));

        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label names the action the next tap will perform.
                if(patternView.showTrack) {
                    patternView.showTrack = false;
                    trackButton.setText("显示手势轨迹");
                } else {
                    patternView.showTrack = true;
                    trackButton.setText("隐藏手势轨迹");
                }
            }
        });
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resultListener = null;
        // Clearing the queue stops the timeout and any delayed dismissal once the fragment has
        // left its activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Wrapped in a Runnable so the highlight change can be posted either at once or after a delay.
     */
    static class PatternHintResetTask implements Runnable {

        PatternView patternView;

        boolean highlight;

        private PatternHintResetTask(PatternView patternView, boolean highlight) {
            this.patternView = patternView;
            this.highlight = highlight;
        }

        @Override
        public void run() {
            patternView.setHighlight(highlight);
        }
    }
}
