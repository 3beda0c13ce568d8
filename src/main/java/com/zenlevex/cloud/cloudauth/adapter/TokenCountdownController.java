/*
 * Keeps the OTP rows of the token list current. start launches a TotpTicker on a 60 step; each
 * tick passes updateProgress the fraction of the step still left, and each step boundary passes
 * 1.0 so every visible OTP row gets a new code. Only rows on screen are touched, found by
 * offsetting a token's index by the list's first visible position. start must run before ticks or
 * replacements are handled, and stop cancels the ticker.
 */
package com.zenlevex.cloud.cloudauth.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.core.OtpGenerator;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.storage.ClockSource;
import com.zenlevex.cloud.cloudauth.storage.TimeStep;
import com.zenlevex.cloud.cloudauth.storage.TokenList;
import com.zenlevex.cloud.cloudauth.storage.TotpTicker;
import com.zenlevex.cloud.cloudauth.view.SlipDeleteListView;

import java.util.List;

public class TokenCountdownController implements TokenList.TokenListListener {

    private MainActivity activity;
    private SlipDeleteListView listView;
    private TimeStep period;
    private ClockSource clock;
    private TotpTicker countdownTask;
    private List<Token> tokens;

    public TokenCountdownController(MainActivity activity, SlipDeleteListView listView) {
        this.activity = activity;
        this.listView = listView;
        this.clock = new ClockSource(activity);
        this.period = new TimeStep(60L);
    }

    /**
     * phase is the remaining share of the step; e.g. 15000 ms left of a 60 step gives 15000 /
     * 60000 = 0.25.
     */
    private void updateProgress(double phase) {
        try {
            final int size = tokens.size();
            for (int i = 0; i < size; i++) {
                Token token = tokens.get(i);
                final int type = token.getInt("type");
                if (type < 4) {  // 类型小于4的令牌显示OTP，需要刷新
                    int first = listView.getFirstVisiblePosition();
                    // getChildAt returns null for indexes outside the visible children, so
                    // off-screen tokens, including those above the first visible one, are skipped.
                    int position = i - first;

                    View view = listView.getChildAt(position);
                    if (view != null) {
                        final TokenAdapter.TokenViewHolder holder = (TokenAdapter.TokenViewHolder) view.getTag();
                        holder.countdown.setPhase(phase);
                        // A fresh code is made at a step boundary, or when a just-bound row has no
                        // OTP text yet.
                        if (phase == 1.0 || TextUtils.isEmpty(holder.otpText.getText())) {
                            String otp = OtpGenerator.generateOtp(token);
                            holder.otpText.setText(otp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the current pass and is logged; the ticker keeps running and the
            // next tick tries again.
            Log.e("", "otprefershtask error:" + e.getMessage());
        }
    }

    /**
     * Can be called when no ticker exists; the field is cleared, so a second call does nothing.
     */
    public void stop() {
        if (countdownTask != null) {
            countdownTask.stop();
            countdownTask = null;
        }
    }

    @Override
    public void onTokenAdded() {
    }

    @Override
    public void onTokenReplaced(int index) {
        // Uses the list given to start; index is the replaced token's position in that list.
        int first = listView.getFirstVisiblePosition();
        int position = index - first;

        View view = listView.getChildAt(position);
        if (view != null) {
            final TokenAdapter.TokenViewHolder holder = (TokenAdapter.TokenViewHolder) view.getTag();
            String otp = OtpGenerator.generateOtp(tokens.get(index));
            holder.otpText.setText(otp);
        }
    }

    public void start(List<Token> tokens) {
        // Stopping first keeps at most one ticker running per controller.
        stop();

        // With a null or empty list no ticker is started, and the previously stored list stays in
        // the field.
        if (tokens == null || tokens.isEmpty()) {
            return;
        }

        this.tokens = tokens;
        countdownTask = new TotpTicker(period, clock, 60L);
        countdownTask.setListener(new TotpTicker.TickListener() {
            public void onTick(long msRemaining) {
                // Updates are dropped once the activity is finishing.
                if (!activity.isFinishing()) {
                    updateProgress((double) msRemaining / (period.getStep() * 1000L));
                }
            }

            public void onStep() {
                if (!activity.isFinishing()) {
                    updateProgress(1.0);
                }
            }
        });

        countdownTask.start();
    }
}
