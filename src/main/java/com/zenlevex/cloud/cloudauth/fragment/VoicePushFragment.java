/*
 * Shows a voice-password authentication push: account, company, time, the password to speak and
 * the company logo. Each onResume re-parses the JSON payload from the host's intent. If parsing
 * gives null, account and company are hidden and the time field shows the timeout text; otherwise
 * the fields are filled, and a request older than one minute also raises a toast. showVoicePrompt
 * reads that parsed payload, so it must be called after onResume has run.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.activity.BaseActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.mobile.otp.activity.R;
import com.pridarix.token.util.encoding.Base64;

import java.io.FileOutputStream;

/**
 * 语音口令认证时的PUSH词条
 *
 */
public class VoicePushFragment extends Fragment {
    private TextView accountView;
    private TextView companyView;
    private TextView timeView;
    private ImageView logoView;
    /**
     * Package-visible; filled only by showVoicePrompt.
     */
    TextView voicePwdView;
    /**
     * Replaced on every resume; showVoicePrompt reads the server, token and logo key from it.
     */
    private SafeJson pushData;
    /**
     * Sends a type-32 request with the token serial; on result 0 it writes the Base64-decoded logo
     * to an app-private file named fileName. The image is shown and the logo record saved only
     * when the bytes decode to a bitmap. A missing result reads as -1 and does nothing, and any
     * exception is only logged.
     */
    private void downloadCompanyLogo(final String domain, final String fileName, final String tokenSn) {
        SafeJson reqdata = new SafeJson();
        reqdata.putValue("reqtype", "32").putValue("token", tokenSn);
        //获取公司logo
        NetAsyncTask getLogoTask = new NetAsyncTask(domain) {
            @Override
            public SafeJson nextRequest(SafeJson jsonResult) {
                return null;
            }

            @Override
            public void onResult(SafeJson jsonResult) {
                int state = jsonResult.getIntOrDefault("result", -1);
                if (state == 0) {
                    String base64logo = jsonResult.getString("logo");
                    try {
                        byte[] imageData = Base64.decode(base64logo);
                        //写入文件
                        FileOutputStream logoFileWriter = CloudAuthApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
                        logoFileWriter.write(imageData);
                        logoFileWriter.flush();
                        logoFileWriter.close();
                        Bitmap tempLogo = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        if (tempLogo != null) {
                            logoView.setImageBitmap(tempLogo);
                            AppUtils.saveLogoData(fileName, tokenSn);
                        }
                    } catch (Exception e) {
                        Log.e("", "save company logo error!");
                    }
                }
            }
        };
        getLogoTask.execute(reqdata);
    }

    public void showVoicePrompt(String password) {
        voicePwdView.setText(password);
        // An absent "logo_mac" triggers a download, kept under the token serial; a present one is
        // only loaded from local storage, with no fallback download if loading returns null.
        String logoMac = pushData.getStringOrDefault("logo_mac", null);
        if (logoMac == null) {
            downloadCompanyLogo(pushData.getString("server"), pushData.getString("token"), pushData.getString("token"));
        } else {
            Bitmap tempLogo = AppUtils.loadLocalLogo(logoMac);
            if (tempLogo != null) {
                logoView.setImageBitmap(tempLogo);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_voice, container, false);
        accountView = parent.findViewById(R.id.push_account);
        companyView = parent.findViewById(R.id.push_company);
        timeView = parent.findViewById(R.id.push_time);
        voicePwdView = parent.findViewById(R.id.push_voicepwd);
        logoView = parent.findViewById(R.id.push_logo);
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        // Parsed on every resume, so the fields follow the current intent each time the fragment
        // comes back.
        pushData = SafeJson.parse(intent.getStringExtra("pushdata"));
        //push消息时间过长
        if (pushData == null) {
            accountView.setVisibility(View.GONE);
            companyView.setVisibility(View.GONE);
            timeView.setText(R.string.push_error_timeout);
        } else {
            String company = intent.getStringExtra("company");
            companyView.setText(company);
            String username = pushData.optString("username");
            accountView.setText(username);
            // A missing pushtime defaults to now, so such a payload is never treated as timed out
            // here.
            long pushTime = pushData.optLong("pushtime", System.currentTimeMillis());
            timeView.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", pushTime));
            long currentTime = System.currentTimeMillis();
            // Example: a push 30 000 ms old shows normally; one 90 000 ms old keeps its filled
            // fields and also raises a timeout toast.
            if ((currentTime - pushTime) > 60 * 1000) {
                // Requires a BaseActivity host for the toast.
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.showToast(R.string.push_error_timeout);
            }
        }
    }
}
