package com.zenlevex.cloud.cloudauth.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevex.mobile.otp.activity.R;

/**
 * Asks for the PIN before a setting is turned off: the right PIN calls onSettingDisabled with the
 * request code, cancelling calls onCancel.
 */
public class PinDialogFragment extends DialogFragment implements View.OnClickListener {
    private String title;
    private String tips;
    private String pin;
    private int requestCode;
    private PinDialogListener listener;
    private EditText pinInput;

    /**
     * Call this before showing the dialog. onCreateView and onClick read these fields, and a null
     * listener fails on the first click.
     */
    public void setup(String title, String tips, String pin, int requestCode, PinDialogListener listener) {
        this.title = title;
        this.tips = tips;
        this.pin = pin;
        this.requestCode = requestCode;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_pin, container, false);
        ((TextView) contentView.findViewById(R.id.dialog_title)).setText(title);
        TextView tipsView = contentView.findViewById(R.id.dialog_content);
        // A null tips hides the line instead of showing empty text.
        if (tips == null) {
            tipsView.setVisibility(View.GONE);
        } else {
            tipsView.setText(tips);
        }
        pinInput = contentView.findViewById(R.id.dialog_input);
        contentView.findViewById(R.id.dialog_ok).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // Any click other than OK is taken as cancel.
        if (v.getId() != R.id.dialog_ok) {
            listener.onCancel(requestCode);
            dismiss();
        } else if (pinInput.getText().toString().equals(pin)) {
            listener.onSettingDisabled(requestCode);
            dismiss();
        } else {
            // A wrong PIN keeps the dialog open with an error and does not tell the listener.
            pinInput.setError(getString(R.string.pin_config_error_oldpin));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onCancel(requestCode);
        super.onCancel(dialog);
    }

    public interface PinDialogListener {
        void onSettingDisabled(int requestCode);

        void onCancel(int requestCode);
    }
}
