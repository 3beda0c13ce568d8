/*
 * Shows a one-button message dialog and reports to a Callback whether the host should exit.
 * setMessage ties the flags together: a dialog that cannot be cancelled asks for an exit. The OK
 * button only reports through the callback and does not close the dialog itself.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.mobile.otp.activity.R;

public class MessageDialog extends DialogFragment implements View.OnClickListener {

    private String message;
    private boolean exitActivity = false;

    TextView messageView;

    private Callback callback;

    public void setCallback(Callback cb) {
        this.callback = cb;
    }

    /**
     * canCancel false makes the dialog non-cancelable and sets exitActivity, which both close
     * paths pass to the callback. The text view is updated only if it already exists.
     */
    public void setMessage(String msg, boolean canCancel) {
        this.message = msg;
        this.setCancelable(canCancel);
        this.exitActivity = !canCancel;
        if (messageView != null) {
            messageView.setText(msg);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.onMessageDialogResult(this.exitActivity);
        super.onCancel(dialog);
    }

    /**
     * The dialog stays open unless the callback closes it.
     */
    @Override
    public void onClick(View v) {
        callback.onMessageDialogResult(this.exitActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_alert, container, false);
        messageView = contentView.findViewById(R.id.dialog_content);
        Button btnOk = contentView.findViewById(R.id.dialog_ok);
        btnOk.setOnClickListener(this);
        messageView.setText(message);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        int[] screenSize = AppUtils.getScreenSize(getActivity());
        if (window != null) {
            Drawable background = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(background);
            // The width is 80 percent of the screen width and the height wraps the content.
            window.setLayout((int) (screenSize[0] * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface Callback {
        public void onMessageDialogResult(boolean exitActivity);
    }
}
