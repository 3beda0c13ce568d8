/*
 * Shows one push authentication request from the host's intent: account, requesting IP, time,
 * company and company logo. The first onResume after attach binds this data and schedules removal
 * of the matching notification after 1200 ms. onDestroy drops that pending removal, cancels the
 * notification at once and clears the cached host. A logo is loaded locally when a record for its
 * key exists, otherwise downloaded and stored. A request older than one minute shows a timeout
 * toast; a fresh one may ask a PushActivity host for a stored PIN.
 */
package com.zenlevex.cloud.cloudauth.fragment;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.activity.BaseActivity;
import com.zenlevex.cloud.cloudauth.activity.PushActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.PinStore;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.mobile.otp.activity.R;
import com.pridarix.token.util.encoding.Base64;

import java.io.FileOutputStream;

/**
 * PUSH认证码的详细信息界面
 *
 */
public class PushFragment extends Fragment {
    private TextView reqipView;
    private TextView companyView;
    private TextView accountView;
    private TextView timeView;
    private ImageView logoView;
    /**
     * 手机通知栏通知的ID
     */
    private int notificationId;

    /**
     * Created in onCreate; it runs the delayed notification cancel, and onDestroy removes all of
     * its pending work.
     */
    Handler handler;
    /**
     * Set on the first resume and cleared in onDestroy; a non-null value means the push data is
     * already bound.
     */
    BaseActivity activity;

    private void bindPushData() {
        Intent intent = activity.getIntent();
        SafeJson pushData = SafeJson.parse(intent.getStringExtra("pushdata"));
        accountView.setText(pushData.optString("username"));
        reqipView.setText(pushData.optString("reqip"));
        // A missing pushtime falls back to the current time here, so the displayed time is then
        // the moment of binding.
        long pushTime = pushData.optLong("pushtime", System.currentTimeMillis());
        timeView.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", pushTime));
        String company = intent.getStringExtra("company");
        companyView.setText(company);
        // Types 0 to 6 each select a different action-bar title; a missing extra reads as 0. Any
        // other value leaves the title unchanged.
        int type = intent.getIntExtra("pushtype", 0);
        switch (type) {
            case 0:
                activity.setupActionBar(R.string.title_push, 0);
                break;
            case 1:
                activity.setupActionBar(R.string.title_voiceauth, 0);
                break;
            case 2:
                activity.setupActionBar(R.string.title_faceauth, 0);
                break;
            case 3:
                activity.setupActionBar(R.string.title_scanauth, 0);
                break;
            case 4:
                activity.setupActionBar(R.string.title_gestureauth, 0);
                break;
            case 5:
                activity.setupActionBar(R.string.title_u2f_auth, 0);
                break;
            case 6:
                activity.setupActionBar(R.string.title_uaf_auth, 0);
                break;
            default:
                break;
        }

        // The logo key serves as both the local file name and the lookup key for saved logo
        // records; an empty or absent key skips the logo entirely.
        String mac = pushData.getStringOrDefault("logo_mac", null);
        if (!TextUtils.isEmpty(mac)) {
            // A known key is only loaded from local storage; if loading returns null, the layout's
            // default image stays and no download is tried.
            if (AppUtils.hasLogoData(mac)) {
                Bitmap tempLogo = AppUtils.loadLocalLogo(mac);
                if (tempLogo != null) {
                    logoView.setImageBitmap(tempLogo);
                }
            } else {
                String domain = pushData.getStringOrDefault("server", "");
                //下载公司logo
                downloadCompanyLogo(domain, mac, intent.getStringExtra("tokensn"));
            }
        }
        //如果超过一分钟没有处理该条PUSH认证码，将给予超时提示
        long time = pushData.optLong("pushtime", 0L);
        // This read defaults to 0, unlike the display time, so a payload without pushtime is
        // always treated as timed out. Example: a push 45 000 ms old passes, while one 61 000 ms
        // old shows the toast.
        if ((System.currentTimeMillis() - time) > (60 * 1000)) {
            activity.showToast(R.string.push_error_timeout);
        } else {
            // The PIN request happens only when no main activity is present, the host is a
            // PushActivity and a PIN is stored; otherwise nothing further happens here.
            if (CloudAuthApplication.getInstance().isMainActivityAbsent()) {
                if (getActivity() instanceof PushActivity) {
                    String pin = PinStore.getPin(activity);
                    if (pin != null) {
                        ((PushActivity) activity).applyShakeThreshold(false);
                        ((PushActivity) activity).requestPin(pin);
                    }
                }
            }
        }

    }

    /**
     * Sends a type-32 request carrying the token serial to the given server. On result 0 it
     * decodes the Base64 logo, writes it to an app-private file named fileName (replacing any
     * earlier file), shows it and saves a logo record for the serial. A missing result reads as -1
     * and is ignored; decode or write failures are only logged.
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
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        logoView.setImageBitmap(bitmap);
                        //生成logo更新记录
                        AppUtils.saveLogoData(fileName, tokenSn);
                    } catch (Exception e) {
                        Log.e("", "save company logo error!");
                    }
                }
            }
        };
        getLogoTask.execute(reqdata);
    }

    private void cancelNotificationLater() {
        // The Runnable reads notificationId when it fires, 1200 ms later, so it uses the value set
        // in onResume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CloudAuthApplication application = CloudAuthApplication.getInstance();
                NotificationManager notifyManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.cancel(notificationId);
            }
        }, 1200);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_push, container, false);
        logoView = parent.findViewById(R.id.push_logo);
        companyView = parent.findViewById(R.id.push_company);
        accountView = parent.findViewById(R.id.push_account);
        reqipView = parent.findViewById(R.id.push_reqip);
        timeView = parent.findViewById(R.id.push_time);
        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler stops the delayed cancel from running after destroy; the
        // notification is cancelled directly instead.
        handler.removeCallbacksAndMessages(null);
        NotificationManager notifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.cancel(notificationId);
        // Resetting to null makes the next resume bind the data again.
        activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pausing and resuming the same instance therefore does not rebind data, re-show the
        // timeout toast or request the PIN again.
        if (activity == null) {
            activity = (BaseActivity) getActivity();
            //绑定push词条数据
            bindPushData();
            notificationId = activity.getIntent().getIntExtra("notificationId", 1);
            cancelNotificationLater();
        }
    }
}
