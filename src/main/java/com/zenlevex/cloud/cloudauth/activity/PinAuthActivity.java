package com.zenlevex.cloud.cloudauth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenlevex.cloud.cloudauth.core.PinStore;
import com.zenlevex.cloud.cloudauth.core.ServerRequests;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;

/**
 * PIN gate at start. The PIN data (extra "pin", else PinStore) holds pin, errortime, limittime and
 * errorcount: five wrong PINs in a row lock the gate for limittime minutes from errortime. The right
 * PIN goes on to MainActivity with the extras this screen got.
 */
public class PinAuthActivity extends BaseActivity {
    /**
     * Five wrong PINs in a row trigger the lock. The count starts again from 0 once the lock is
     * set.
     */
    private static final int MAX_ERRORS = 5;
    /**
     * Length of the lock in minutes. It is stored as limittime and reported in the locked message.
     */
    private static final int LOCK_MINUTES = 5;

    private SafeJson pinData;
    private EditText pinInput;
    private String gestureServer;
    private String gestureReqid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinauth);
        setupActionBar(R.string.title_pinauth, R.string.app_button_ok);
        pinInput = findViewById(R.id.pinauth_input);
        String pin = getIntent().getStringExtra("pin");
        // A "pin" extra takes priority over the stored data. Stored data is still what gets saved
        // after each try.
        pinData = pin != null ? SafeJson.parse(pin) : PinStore.loadPinData(this);
    }

    @Override
    public void onAction(View view) {
        long now = System.currentTimeMillis();
        long errorTime = pinData.optLong("errortime", 0);
        int limitTime = pinData.getIntOrDefault("limittime", 0);
        int errorCount = pinData.getIntOrDefault("errorcount", 0);
        // The gate stays locked while less than limittime minutes have passed since errortime.
        // With errortime at 10:00 and limittime 5, taps are refused until 10:05. A limittime of 0
        // never locks.
        if (now - errorTime < limitTime * 60000L) {
            showToast(getString(R.string.pin_error_locked, limitTime));
            return;
        }
        // A missing "pin" gives null. No typed text equals null, so the gate never opens without a
        // stored PIN.
        String pin = pinData.getStringOrDefault("pin", null);
        if (pinInput.getText().toString().equals(pin)) {
            // A right PIN clears errortime, limittime and errorcount in the store.
            PinStore.savePin(this, pin, 0, 0, 0);
            // This copies this screen's intent so MainActivity gets the same extras, minus the PIN
            // data.
            Intent intent = new Intent(getIntent());
            intent.removeExtra("pin");
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // The fifth wrong PIN in a row sets the count back to 0 and locks for LOCK_MINUTES. Any
        // other wrong PIN stores limittime 0, so only errortime and the count change.
        errorCount++;
        limitTime = 0;
        if (errorCount >= MAX_ERRORS) {
            errorCount = 0;
            limitTime = LOCK_MINUTES;
        }
        // The in-memory data is updated too, so the next tap sees the lock without reloading.
        pinData.putValue("errortime", now).putValue("limittime", limitTime).putValue("errorcount", errorCount);
        PinStore.savePin(this, pin, now, limitTime, errorCount);
        pinInput.setText("");
        // Tries left: after 2 wrong PINs the message shows 3.
        pinInput.setError(limitTime > 0 ? getString(R.string.pin_error_locked, limitTime)
                : getString(R.string.pin_error_wrong, MAX_ERRORS - errorCount));
    }

    /**
     * Result of a token activation started from this screen.
     */
    public void handleTokenResult(int errorCode, Token token) {
        hideWaitDialog();
        if (errorCode == 0) {
            TokenDatabaseHelper.getInstance().saveToken(token);
            showToast(R.string.token_active_success);
        } else {
            showToast(ErrorMessages.getErrorMessage(errorCode));
        }
    }

    /**
     * Server and reqid are kept here until GestureActivity answers under request code 5.
     */
    public void startGestureAuth(String server, String reqid) {
        gestureServer = server;
        gestureReqid = reqid;
        startActivityForResult(new Intent(this, GestureActivity.class), 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result carrying data, whatever its result code, sends the gesture password with the
        // saved server and reqid.
        if (requestCode == 5 && data != null) {
            showWaitDialog();
            ServerRequests.activateGestureToken(this, gestureServer, gestureReqid, data.getStringExtra("gesturePwd"));
        }
    }
}
