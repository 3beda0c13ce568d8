/*
 * Shows a text prompt dialog and returns the entered value to a PromptListener with the dialogId
 * set by setPromptData. The inflated view is kept and reused across onCreateView calls, and
 * onResume fills in the title, hint and default text each time. The listener's return value
 * decides whether a button click closes the dialog.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.mobile.otp.activity.R;

public class PromptDialog extends DialogFragment implements View.OnClickListener {

    TextView titleView;
    EditText inputView;
    int dialogWidth = 0;

    private String title;
    private String defaultValue;
    private String errorMessage;
    private String cancelValue;
    private int dialogId;
    private PromptListener listener;
    private View rootView;

    public void setPromptData(int dialogId, String title, String defaultValue, String errorMessage) {
        this.dialogId = dialogId;
        this.title = title;
        this.defaultValue = defaultValue;
        this.errorMessage = errorMessage;
    }

    public void setListener(PromptListener listener) {
        this.listener = listener;
    }

    /**
     * An empty input shows errorMessage on the field and keeps the dialog open without calling the
     * listener. Cancel reports false with cancelValue, and the dialog closes only when the
     * listener returns true.
     */
    @Override
    public void onClick(View v) {
        boolean ok = false;

        if (v.getId() == R.id.dialog_ok) {
            String value = inputView.getText().toString();
            if (value.isEmpty()) {
                inputView.setError(errorMessage);
                return;
            }
            ok = listener.onDialogResult(dialogId, true, value);
        } else {
            ok = listener.onDialogResult(dialogId, false, cancelValue);
        }
        if (ok) {
            this.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view is detached from its old parent first, since a view can have only one
        // parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.dialog_prompt, container, false);
            titleView = rootView.findViewById(R.id.dialog_title);
            inputView = rootView.findViewById(R.id.dialog_input);

            Button okButton = rootView.findViewById(R.id.dialog_ok);
            Button cancelButton = rootView.findViewById(R.id.dialog_cancel);
            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The width is computed once as 90 percent of the screen width, e.g. 972 px on a 1080 px
        // screen, and reused after that.
        if (dialogWidth == 0) {
            int[] screenSize = AppUtils.getScreenSize(getActivity());
            dialogWidth = (int) (screenSize[0] * 0.9);
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            Drawable background = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(background);
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        titleView.setText(title);
        inputView.setHint(errorMessage);
        inputView.setText(defaultValue);
        inputView.requestFocus();

        // Puts the cursor after the default text; defaultValue must not be null because its length
        // is read here.
        Selection.setSelection(inputView.getText(), defaultValue.length());
    }

    public interface PromptListener {
        public boolean onDialogResult(int id, boolean confirmed, String value);
    }
}
