/*
 * Binds tokens to list rows and routes row interactions back to MainActivity. getView picks the
 * icon and scan-icon visibility from the token's type, restores the expanded state stored in the
 * token, and generates an OTP for types up to 3. The scan, delete and rename buttons carry the
 * token as their tag, and a click passes the button's view id and the token to onTokenItemClick.
 * onTokenClick toggles a row's OTP details and triggers a one-time location request per token.
 */
package com.zenlevex.cloud.cloudauth.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.activity.MainActivity;
import com.zenlevex.cloud.cloudauth.core.OtpGenerator;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.view.CountdownIndicator;
import com.zenlevex.cloud.cloudauth.view.DeleteView;
import com.zenlevex.mobile.otp.activity.R;

import java.util.List;

public class TokenAdapter extends BaseAdapter implements View.OnClickListener {

    private MainActivity activity;
    private List<Token> tokens;

    static class TokenViewHolder {
        ImageView icon;
        TextView account;
        TextView company;
        TextView otpText;
        CountdownIndicator countdown;
        ImageView scanIcon;
        Button deleteButton;
        Button renameButton;
        /**
         * Copied from the token on every bind, so onTokenClick can tell the row's type from the
         * holder alone.
         */
        int type;

        /**
         * Flips the OTP text and the countdown together, using the OTP text's current visibility
         * as the source of truth.
         */
        void toggleDetails() {
            final int visible = otpText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            otpText.setVisibility(visible);
            countdown.setVisibility(visible);
        }
    }

    public TokenAdapter(MainActivity activity, List<Token> tokens) {
        this.activity = activity;
        this.tokens = tokens;
    }

    public Token getToken(int index) {
        return tokens.get(index);
    }

    public void onTokenClick(DeleteView deleteView, int index) {
        // The DeleteView passed in must be the row root whose tag getView set to the holder, and
        // its parent must be the ListView.
        final TokenViewHolder holder = (TokenViewHolder) deleteView.getTag();
        final int type = holder.type;

        // 人脸、U2F、UAF类型的令牌没有OTP详情可展开
        if (type != 4
                && type != 5
                && type != 6) {

            holder.toggleDetails();

            Token token = getToken(index);
            // The expanded flag is stored in the token as well as on screen, so getView restores
            // it when the row is recycled or rebuilt.
            token.putValue("expand", !token.getBooleanOrDefault("expand", false));

            final ListView listView = (ListView) deleteView.getParent();

            // Selects the tapped row so the list scrolls to it and the newly shown details stay in
            // view.
            listView.setSelection(index);
        }

        Token token = getToken(index);

        // The flag defaults to true and is cleared before the request, so each token asks for
        // location at most once.
        if (token.getBooleanOrDefault("haveNotUploadLocation", true)) {
            token.putValue("haveNotUploadLocation", false);
            activity.requestLocation(token);
        }
    }

    public void onTokenAction(int position) {
        // Passes 0 in place of a view id, so onTokenItemClick receives 0 for this action and not a
        // button id.
        activity.onTokenItemClick(0, tokens.get(position));
    }

    @Override
    public int getCount() {
        return tokens.size();
    }

    @Override
    public Object getItem(int i) {
        return getToken(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TokenViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.listitem_token_layout, viewGroup, false);

            holder = new TokenViewHolder();
            holder.icon = view.findViewById(R.id.listitem_token_icon);
            holder.account = view.findViewById(R.id.listitem_token_username);
            holder.company = view.findViewById(R.id.listitem_token_company);
            holder.scanIcon = view.findViewById(R.id.listitem_token_scan);
            holder.deleteButton = view.findViewById(R.id.listitem_token_btn_delete);
            holder.renameButton = view.findViewById(R.id.listitem_token_btn_rename);
            holder.otpText = view.findViewById(R.id.listitem_token_otp);
            holder.countdown = view.findViewById(R.id.listitem_token_countdown);

            view.setTag(holder);
        } else {
            holder = (TokenViewHolder) view.getTag();
        }

        Token token = tokens.get(position);

        int type = token.getInt("type");
        // Types 1, 2 and 6 show the scan icon. Using INVISIBLE instead of GONE keeps the row
        // layout the same for the other types.
        boolean showScanIcon = type == 1
                || type == 2
                || type == 6;
        holder.scanIcon.setVisibility(showScanIcon ? View.VISIBLE : View.INVISIBLE);

        // Types 2, 4, 5 and 6 get their own icon; every other type, e.g. 1 or 3, keeps this OTP
        // icon.
        int resourceId = R.drawable.icon_main_tokentype_otp;

        if (type == 2) {
            resourceId = R.drawable.icon_main_tokentype_voice;
        } else if (type == 4) {
            resourceId = R.drawable.icon_main_tokentype_face;
        } else if (type == 5) {
            resourceId = R.drawable.icon_main_tokentype_u2f;
        } else if (type == 6) {
            resourceId = R.drawable.icon_main_tokentype_uaf;
        }

        boolean expanded = token.getBooleanOrDefault("expand", false);
        final int visible = expanded ? View.VISIBLE : View.GONE;
        holder.otpText.setVisibility(visible);
        holder.countdown.setVisibility(visible);

        holder.type = token.getInt("type");
        holder.icon.setImageResource(resourceId);
        holder.account.setText(token.getStringOrEmpty("account"));
        holder.company.setText(token.getStringOrEmpty("company"));

        // OTP text is generated here only for types up to 3, the same rows
        // TokenCountdownController refreshes on each tick.
        if (type <= 3) {
            String otp = OtpGenerator.generateOtp(token);
            holder.otpText.setText(otp);
        }

        // Tags are reset on every bind because the holder's views are reused for other tokens.
        holder.scanIcon.setTag(token);
        holder.deleteButton.setTag(token);
        holder.renameButton.setTag(token);
        holder.scanIcon.setOnClickListener(this);
        holder.deleteButton.setOnClickListener(this);
        holder.renameButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        Token token = (Token) view.getTag();
        activity.onTokenItemClick(view.getId(), token);
    }
}
