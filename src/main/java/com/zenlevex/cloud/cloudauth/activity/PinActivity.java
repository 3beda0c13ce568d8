package com.zenlevex.cloud.cloudauth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenlevex.cloud.cloudauth.core.PinStore;
import com.zenlevex.mobile.otp.activity.R;

/**
 * Sets the PIN, or changes it when extra "oldPin" is given (the old PIN must be typed first).
 * Returns "newPin" and the "startface" extra it got.
 */
public class PinActivity extends BaseActivity {
    private String oldPin;
    private EditText oldPinInput;
    private EditText newPinInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        setupActionBar(R.string.title_pin, R.string.app_button_ok);
        oldPin = getIntent().getStringExtra("oldPin");
        oldPinInput = findViewById(R.id.pin_old);
        newPinInput = findViewById(R.id.pin_new);
        // Without oldPin this is first-time setup: the old field is hidden and the check below is
        // skipped.
        if (oldPin == null) {
            oldPinInput.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAction(View view) {
        String newPin = newPinInput.getText().toString();
        // A wrong old PIN keeps the screen open with an error and saves nothing.
        if (oldPin != null && !oldPin.equals(oldPinInput.getText().toString())) {
            oldPinInput.setError(getString(R.string.pin_config_error_oldpin));
        } else {
            // The PIN is stored before the result is returned, so the caller receives a PIN that
            // is already saved.
            PinStore.savePin(this, newPin, 0, 0, 0);
            Intent intent = new Intent();
            intent.putExtra("newPin", newPin);
            // Passed back unchanged, false when the caller did not send it.
            intent.putExtra("startface", getIntent().getBooleanExtra("startface", false));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
