/*
 * Shows a token's serial, account, company, server and type in a dialog that its OK button closes.
 * The token can be handed over before or after the view exists. showTokenInfo always stores it but
 * fills the text views only once they are inflated, and onCreateView replays the stored token.
 * onResume makes the window background transparent and stretches the window to the screen width.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.mobile.otp.activity.R;

public class TokenDetailsDialog extends DialogFragment implements View.OnClickListener {
    TextView tokenSnView;
    TextView usernameView;
    TextView companyView;
    TextView hostnameView;
    TextView tokenTypeView;
    private Token tokenInfo;
    /**
     * Taken from the host in onCreate; the formatting in showTokenInfo relies on it, which holds
     * because the text views exist only after onCreate.
     */
    private Resources resources;

    public void showTokenInfo(Token info) {
        tokenInfo = info;
        // Checking one view stands for all five, since onCreateView assigns them together; a null
        // token leaves the current text unchanged.
        if (tokenSnView != null && info != null) {
            tokenSnView.setText(resources.getString(R.string.token_dialog_tokensn, info.getStringOrEmpty("tokensn")));
            usernameView.setText(resources.getString(R.string.token_dialog_username, info.getStringOrEmpty("account")));
            companyView.setText(resources.getString(R.string.token_dialog_company, info.getStringOrEmpty("company")));
            hostnameView.setText(resources.getString(R.string.token_dialog_hostname, info.getStringOrEmpty("server")));
            // Each line is a format resource with the value inserted; the type line uses the
            // token's type name rather than a raw field.
            tokenTypeView.setText(resources.getString(R.string.token_dialog_tokentype, info.getTypeName()));
        }
    }

    @Override
    public void onClick(View view) {
        // The OK button is the only view with this listener; it closes the dialog without passing
        // any result back.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.dialog_tokendetails, container, false);
        tokenSnView = parent.findViewById(R.id.dialog_tokensn);
        usernameView = parent.findViewById(R.id.dialog_username);
        companyView = parent.findViewById(R.id.dialog_company);
        hostnameView = parent.findViewById(R.id.dialog_hostname);
        tokenTypeView = parent.findViewById(R.id.dialog_tokentype);
        Button okButton = parent.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(this);
        showTokenInfo(tokenInfo);
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window dialogWindow = getDialog().getWindow();
        int[] screenSize = AppUtils.getScreenSize(getActivity());
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the first screen-size element, the full width in pixels; height wraps the
            // content.
            dialogWindow.setLayout(screenSize[0], ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
