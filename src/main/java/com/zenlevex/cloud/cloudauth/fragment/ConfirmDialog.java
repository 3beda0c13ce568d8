/*
 * Shows a confirm dialog with an optional title, a message and two buttons, and reports the choice
 * to a ConfirmListener together with the resultCode given in setContent. Content set before the
 * views exist is applied in onCreateView; content set afterwards updates the views directly. The
 * listener decides whether a click closes the dialog, and a back or outside cancel always reports
 * not confirmed.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.mobile.otp.activity.R;

public class ConfirmDialog extends DialogFragment implements View.OnClickListener {

    TextView titleView;
    TextView contentView;
    Button okButton;
    Button cancelButton;

    String title;
    private String message;
    String okText;
    String cancelText;

    private ConfirmListener listener;
    private int resultCode;

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * The views are updated only once onCreateView has run; before that the values are stored for
     * it. An empty or null title hides the title view.
     */
    public void setContent(String message, int resultCode, String title, String okText, String cancelText) {
        this.message = message;
        this.resultCode = resultCode;
        this.title = title;
        this.okText = okText;
        this.cancelText = cancelText;

        if (contentView != null) {
            contentView.setText(message);
            okButton.setText(okText);
            cancelButton.setText(cancelText);

            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cancel reports false with a null value and then lets the dialog close.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onDialogResult(resultCode, false, null);
        super.onCancel(dialog);
    }

    /**
     * Any button other than OK counts as not confirmed; the dialog closes only when the listener
     * returns true.
     */
    @Override
    public void onClick(View v) {
        boolean ok = v.getId() == R.id.dialog_ok;
        if (listener.onDialogResult(resultCode, ok, null)) {
            this.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_confirm, container, false);
        titleView = contentView.findViewById(R.id.dialog_title);
        this.contentView = contentView.findViewById(R.id.dialog_content);
        okButton = contentView.findViewById(R.id.dialog_ok);
        cancelButton = contentView.findViewById(R.id.dialog_cancel);

        okButton.setText(okText);
        cancelButton.setText(cancelText);

        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        this.contentView.setText(message);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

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
            // The width is 80 percent of the screen width, e.g. 864 px on a 1080 px screen, and
            // the height wraps the content.
            window.setLayout((int) (screenSize[0] * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface ConfirmListener {
        public boolean onDialogResult(int id, boolean confirmed, String value);
    }

}
