/*
 * Shows a dialog that runs one fingerprint authentication and reports a single AsmStatusCode to
 * the caller's listener. onResume starts the FingerprintManager session once. The inner callback
 * updates the status text, and on a final outcome it passes the code to finishWithResult, which
 * reports and dismisses after 800 ms. A shared Handler holds the timeout, the hint resets and the
 * delayed finish, and it is cleared when a result is final or the fragment detaches. The cancel
 * button stops the session through the shared CancellationSignal and reports cancellation at once.
 */
package com.zenlevex.uaf.auth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevex.uaf.asm.data.asm.AsmStatusCode;
import com.zenlevex.uaf.image.EmbeddedBitmap;
import com.zenlevex.uaf.client.R;

/**
 * 指纹验证界面
 */
public class FingerprintDialog extends DialogFragment implements View.OnClickListener {

    private FingerprintResultListener listener;

    private Handler handler;

    private Animation shakeAnimation;

    /**
     * Created in onResume the first time only. Because it is then non-null, later resumes do not
     * start a second session, and its canceled state tells the error callback that the user
     * already cancelled.
     */
    CancellationSignal cancelSignal;

    /**
     * Built in onCreateView, so the timeout and callback code that touch it rely on the view
     * already existing.
     */
    TextView statusText;

    /**
     * Base64 text read from the "info" argument; when present it is decoded and shown under the
     * status line.
     */
    private String txContent;

    /**
     * Fires 30 s after onCreate unless a hint or failed attempt moves it to 20 s from that moment,
     * or a final result removes it; it reports a timeout through the same delayed finish as the
     * other outcomes.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(Color.RED);
            statusText.setText(R.string.timeout);
            finishWithResult(AsmStatusCode.UAF_ASM_TIMEOUT);
        }
    };

    /**
     * 提示文本恢复默认值
     */
    static class FingerprintHintResetTask implements Runnable {
        private TextView textView;

        public FingerprintHintResetTask(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void run() {
            textView.setTextColor(Color.BLACK);
            textView.setText(R.string.fingerprint_verify_identity);
        }
    }

    /**
     * 指纹验证调用结果回调
     */
    public interface FingerprintResultListener {
        /**
         * @param code 指纹验证结果返回值
         *             0:成功
         *             2:失败
         *             3:取消
         *             4:未录入指纹
         *             5:超时
         *             6:指纹验证被锁定
         */
        void onResult(int code);
    }

    /**
     * Every final outcome here goes through finishWithResult. Failures and help messages only
     * update the text and restart the 20 s timeout, so the session stays open for another try.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // After the cancel button calls cancel(), an error reported for the stopped session is
            // ignored, so the listener is not told twice.
            if(!cancelSignal.isCanceled()) {
                statusText.setText(errString);
                statusText.setTextColor(Color.RED);

                // Dropping every pending task first stops the timeout and any queued hint reset
                // from overwriting the error text or sending a second result.
                handler.removeCallbacksAndMessages(null);
                if(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT == errorCode) {
                    finishWithResult(AsmStatusCode.UAF_ASM_LOCKED);
                } else {
                    finishWithResult(AsmStatusCode.UAF_ASM_STATUS_ACCESS_DENIED);
                }
            }
        }

        @Override
        public void onAuthenticationFailed() {
            statusText.setTextColor(Color.RED);
            statusText.setText(R.string.fingerprint_mismatch);

            // The animation is built once and reused: it moves the text 20 px right and back over
            // three cycles in 600 ms.
            if(null == shakeAnimation) {
                shakeAnimation = new TranslateAnimation(0, 20, 0, 0);
                shakeAnimation.setDuration(600);
                shakeAnimation.setInterpolator(new CycleInterpolator(3));
            }
            statusText.startAnimation(shakeAnimation);
            handler.postDelayed(new FingerprintHintResetTask(statusText), 1200);
            // Removing before reposting keeps exactly one timeout pending; for example, a failure
            // 15 s after onCreate moves the deadline from 30 s to 35 s.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 20000);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            statusText.setText(helpString);
            statusText.setTextColor(Color.DKGRAY);
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 20000);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Clearing the queue cancels the timeout and any pending hint reset that would
            // otherwise replace the success text.
            handler.removeCallbacksAndMessages(null);
            statusText.setText(R.string.verify_succeed);
            statusText.setTextColor(0xff0099cc);
            finishWithResult(AsmStatusCode.UAF_ASM_STATUS_OK);
        }
    }

    /**
     * 创建指纹验证界面
     * @param listener 验证结果回调
     */
    public static FingerprintDialog newInstance(FingerprintResultListener listener) {
        // The empty Bundle gives onCreate a non-null getArguments(). It has no "info" entry, so
        // txContent stays null unless a caller adds one before the dialog is created.
        FingerprintDialog dialog = new FingerprintDialog();
        dialog.listener = listener;
        dialog.setArguments(new Bundle());
        return dialog;
    }

    /**
     * 延迟800毫秒后回调结果并关闭界面
     * @param resultCode 验证结果返回值
     */
    private void finishWithResult(int resultCode) {
        // The 800 ms delay leaves the outcome text on screen before dismissal. The run clears all
        // other pending tasks first, and the null check covers a listener that onDetach has
        // cleared.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                if(null != listener) {
                    listener.onResult(resultCode);
                }
                FingerprintDialog.this.dismiss();
            }
        }, 800);
    }

    @Override
    public void onClick(View v) {
        // Cancelling the signal ends the fingerprint session and marks it so that
        // onAuthenticationError ignores the error that follows; the result is reported at once,
        // without the 800 ms delay.
        cancelSignal.cancel();
        listener.onResult(AsmStatusCode.UAF_ASM_STATUS_USER_CANCELLED);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The first timeout is 30 s; the auth callbacks later restart it at 20 s.
        handler.postDelayed(timeoutTask, 30000);
        txContent = (String) getArguments().get("info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        LinearLayout root = new LinearLayout(getActivity());
        root.setBackgroundColor(Color.WHITE);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Sizes below are dp scaled by density; for example, at density 3.0 the 20 dp top padding
        // is 60 px and the logo is 180 px square.
        float density = getResources().getDisplayMetrics().density;
        root.setPadding(0, (int)(20 * density), 0, 0);

        ImageView logo = new ImageView(getActivity());
        logo.setImageBitmap(EmbeddedBitmap.decodeBitmap());
        root.addView(logo, new LinearLayout.LayoutParams((int)(60 * density), (int)(60 * density)));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, (int)(density * 20), 0, (int)(density * 10));

        statusText = new TextView(getActivity());
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(Color.BLACK);
        statusText.setText(R.string.use_fingerprint_verify_identity);
        root.addView(statusText, lp);

        if(!TextUtils.isEmpty(txContent)){
            TextView txContentView = new TextView(getActivity());
            txContentView.setBackgroundColor(Color.WHITE);
            txContentView.setTextColor(Color.BLACK);
            txContentView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Decoded with DEFAULT flags, and the bytes become text using the platform default
            // charset.
            txContentView.setText(new String(Base64.decode(txContent,Base64.DEFAULT)));
            root.addView(txContentView);
        }

        Button cancelButton = new Button(getActivity());
        cancelButton.setBackgroundColor(Color.WHITE);
        cancelButton.setOnClickListener(this);
        cancelButton.setTextColor(0xff0099cc);
        cancelButton.setText(R.string.cancel);
        root.addView(cancelButton, lp);

        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The dialog width is three quarters of the screen width, for example 810 px on a 1080 px
        // screen; the cancel button gets the same width below.
        window.setLayout((int)((float)metric.widthPixels * 3 / 4), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(null);

        cancelButton.setLayoutParams(new LinearLayout.LayoutParams((int)((float)metric.widthPixels * 3 / 4), LinearLayout.LayoutParams.WRAP_CONTENT));

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With pending tasks and the listener removed, no timeout or delayed finish can report
        // after the fragment leaves its activity.
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onResume() {
        super.onResume();
        // This guard means that returning to the foreground does not start a second authenticate
        // call on top of the one already running.
        if(null == cancelSignal) {
            FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            if(PackageManager.PERMISSION_GRANTED != getActivity().checkSelfPermission(Manifest.permission.USE_FINGERPRINT)) {
                statusText.setTextColor(Color.RED);
                statusText.setText(R.string.no_fingerprint_permissions);
                dismiss();
            } else if(!fingerprintManager.hasEnrolledFingerprints()) {
                statusText.setText(R.string.no_fingerprint);
                // Reported immediately, without the 800 ms delay used for results from the
                // callback.
                listener.onResult(AsmStatusCode.UAF_ASM_NOFINGER);
                dismiss();
            } else {
                FingerprintAuthCallback callback = new FingerprintAuthCallback();
                cancelSignal = new CancellationSignal();
                // No CryptoObject and no flags are passed, so the session only checks the
                // fingerprint and the callback receives the outcome.
                fingerprintManager.authenticate(null, cancelSignal, 0, callback, null);
            }
        }
    }
}
