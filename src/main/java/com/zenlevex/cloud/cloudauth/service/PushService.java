/*
 * Keeps a keep-alive push connection open while the main activity is present and turns its
 * messages into authentication screens and notifications. Each start command, including the
 * repeating alarm set in scheduleKeepAlive, calls connect. If no push server is known, connect
 * first asks the auth server for one; otherwise it starts or pings a PushConnection. That
 * connection reports back through the static handler with what=0 (connect result), 1 (incoming
 * message) or 2 (disconnect). Handled message ids are kept in a short list that GCMIntentService
 * checks so the same push is not shown twice.
 */
package com.zenlevex.cloud.cloudauth.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.activity.FaceAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.GestureAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.MessageActivity;
import com.zenlevex.cloud.cloudauth.activity.PushActivity;
import com.zenlevex.cloud.cloudauth.activity.U2FAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.UAFAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.VoiceAuthActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.core.ServerRequests;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.cloud.cloudauth.push.PushConnection;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushService extends Service {
    private static String serviceTag = "yunxinservice";

    /**
     * Created in onCreate and handed to every PushConnection. It is replaced whenever a new
     * service instance is created.
     */
    private static Handler handler;

    /**
     * Created lazily and capped at five ids, oldest first. It is a synchronized list because
     * GCMIntentService reads and removes entries through consumeRecentMessage.
     */
    private static List<String> recentMessageIds;

    /**
     * A null value means "not loaded yet", so connect reads the saved preference. An empty value
     * means no server has been fetched, so connect requests one.
     */
    public static String pushServer;
    private PushConnection keepAlive;
    //最近一次连接断开的时间
    private long lastDisconnectTime = 0;

    /**
     * Built lazily by scheduleKeepAlive or cancelKeepAlive with the same request code 99, so
     * cancelling matches whatever alarm was scheduled.
     */
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;

    // 起一个id值，用于区分多个通知
    private int notificationId = 1;

    @Override
    public void onCreate() {
        pushServer = AppUtils.getPushServerPref();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // On a failed connection the alarm is cancelled and then rescheduled, so
                        // either outcome leaves exactly one repeating alarm that calls connect
                        // again later.
                        boolean isSuccess = (Boolean) msg.obj;
                        Log.d(serviceTag, isSuccess ? "push service is ok !" : "push service init failure, retry in 100s");
                        if (!isSuccess) {
                            cancelKeepAlive();
                        }
                        scheduleKeepAlive();
                        break;
                    case 1:
                        SafeJson message = (SafeJson) msg.obj;
                        // A push without msgid gets no ack and no dedup record.
                        String messageId = message.getStringOrDefault("msgid", null);
                        handlePush(message);
                        if (messageId != null) {
                            keepAlive.sendAck(messageId,
                                    message.optString("reqid"),
                                    message.optString("userid"));

                            //保存最新的5条消息Id
                            if (recentMessageIds == null) {
                                // Example: after ids a to e are stored, receiving f removes a,
                                // leaving b to f.
                                recentMessageIds = Collections.synchronizedList(new ArrayList<String>(5));
                            } else if (recentMessageIds.size() >= 5) {
                                recentMessageIds.remove(0);
                            }
                            recentMessageIds.add(messageId);
                        }
                        break;
                    case 2:
                        Log.d(serviceTag, "keep-alive-connection has been disconnected !");
                        // Reconnects immediately only if more than RECONNECT_INTERVAL has passed
                        // since the previous disconnect. The time is updated in every case, so a
                        // burst of disconnects waits for the alarm instead. The field starts at 0,
                        // so the first disconnect always reconnects.
                        keepAlive.disconnect();
                        if (System.currentTimeMillis() - lastDisconnectTime > AppConfig.RECONNECT_INTERVAL) {
                            connect();
                        }
                        lastDisconnectTime = System.currentTimeMillis();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            //若用户不在应用，则取消服务
            if (((CloudAuthApplication) this.getApplication()).isMainActivityAbsent()) {
                this.stopSelf(startId);
            } else {
                connect();
            }
            return START_NOT_STICKY;
        }
    }

    private void handlePush(SafeJson message) {
        String notificationTitle;
        String notificationContent;

        // A missing pushtype becomes 0, which is not 11. It therefore still needs a known token,
        // and then falls to the unsupported-type toast.
        int type = message.getIntOrDefault("pushtype", 0);
        String token = message.getString("token");
        TokenDao tokenDao = TokenDatabaseHelper.getInstance();
        if (type != 11 && !tokenDao.containsToken(token)) {
            //要求认证的消息，但本地不存在对应的令牌
            reportTokenNotExist(message, type + 1);
            // The early return skips the time sync, the counter increment and the notification.
            return;
        }

        //用推送消息中的时间同步时间
        AppUtils.syncTime(message.optLong("time"));

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This counter belongs to the instance and starts at 1, so the first notification of each
        // service instance uses id 2. It is separate from GCMIntentService's static counter.
        intent.putExtra("notificationId", ++notificationId);

        notificationTitle = getString(R.string.push_auth_title);
        notificationContent = getString(R.string.push_auth_otp_content);

        //根据推送内容判断并启动相应的activity接受推送
        if (type == 11) {
            intent.setClass(this, MessageActivity.class);
            intent.putExtra("pushdata", message.toString());
            notificationTitle = getString(R.string.push_message_title);
            notificationContent = message.optString("title");

            if (!MessageActivity.isVisible) {
                startActivity(intent);
            }
        } else {
            message.putValue("pushtime", System.currentTimeMillis());
            message.putValue("server", tokenDao.getServer(token));
            intent.putExtra("pushdata", message.toString());
            Token pushToken = tokenDao.findToken(token);
            intent.putExtra("authToken", pushToken.toString());
            intent.putExtra("company", pushToken.getString("company"));

            switch (type) {
                case 1:
                    intent.setClass(this, PushActivity.class);
                    startActivity(intent);
                    break;
                case 16:
                    notificationContent = getString(R.string.push_auth_face_content);
                    intent.putExtra("livnessDetect", true);
                    intent.setClass(this, FaceAuthActivity.class);
                    if (!FaceAuthActivity.isActive) {
                        startActivity(intent);
                    }
                    break;
                case 19:
                    intent.setClass(this, VoiceAuthActivity.class);
                    if (!VoiceAuthActivity.isActive) {
                        startActivity(intent);
                    }
                    break;
                case 36:
                    intent.setClass(this, U2FAuthActivity.class);
                    intent.putExtra("deviceId", pushToken.getString("authid"));
                    startActivity(intent);
                    break;
                case 28:
                    intent.setClass(this, GestureAuthActivity.class);
                    startActivity(intent);
                    break;
                case 40:
                    intent.setClass(this, UAFAuthActivity.class);
                    startActivity(intent);
                    break;
                default:
                    Toast.makeText(this, "unsupported push message!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        // FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so a tap opens the
        // screen with this push's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.app_notification_icon)
                .setDefaults(-1)
                .setAutoCancel(true)
                .getNotification();
        manager.notify(notificationId, notification);
    }

    /**
     * Sends the same two-step report as GCMIntentService.reportUnknownToken (result "-1", then
     * reqtype "12" with token and udid). Here, however, onResult saves no retry flag when the
     * server fails.
     */
    private void reportTokenNotExist(SafeJson message, int type) {
        SafeJson request = new SafeJson();
        request.putValue("token", message.optString("token"))
                .putValue("reqtype", String.valueOf(type))
                .putValue("result", "-1")
                .putValue("reqid", message.optString("reqid"))
                .putValue("time", message.optString("time"))
                .putValue("singleRequest", false);
        new NetAsyncTask(AppUtils.getAuthServer(this)) {
            @Override
            public SafeJson nextRequest(SafeJson response) {
                SafeJson request = new SafeJson();
                request.putValue("reqtype", "12")
                        .putValue("token", message.optString("token"))
                        .putValue("udid", CloudAuthApplication.udid);
                return request;
            }

            @Override
            public void onResult(SafeJson response) {
                int result = response.getIntOrDefault("result", -1);
                if (result == 0) {
                    //通知服务器成功
                }
            }
        }.execute(request);
    }

    /**
     * Returns true and removes the id only if this service has stored it. It returns false when no
     * message has arrived over the keep-alive connection yet, because the list is still null.
     */
    public static boolean consumeRecentMessage(String messageId) {
        if (recentMessageIds != null && recentMessageIds.remove(messageId)) {
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands and its alarm.
        return null;
    }

    /**
     * Does nothing without network. With no stored tokens the service stops itself, since no push
     * can concern this device. When no push server is known, it asks the first token's server and
     * connects again from that request's callback. Otherwise a missing connection is created, a
     * live one is pinged and a dropped one is restarted.
     */
    private void connect() {
        if (AppUtils.isNetworkAvailable()) {
            List<Token> tokenList = TokenDatabaseHelper.getInstance().loadAllTokens();
            if (tokenList == null || tokenList.isEmpty()) {
                this.stopSelf();
                return;
            }

            if (pushServer == null) {
                pushServer = AppUtils.getPushServerPref();
            }
            if (TextUtils.isEmpty(pushServer)) {
                //若还未访问过，则先获取推送服务地址
                Token authToken = tokenList.get(0);
                String server = authToken.getStringOrEmpty("server");
                String token = authToken.getString("tokensn");
                requestPushServer(server, token);
            } else {
                if (keepAlive == null) {
                    keepAlive = new PushConnection(handler, "");
                    keepAlive.start();
                } else if (keepAlive.isConnected()) {
                    keepAlive.sendKeepAlive();
                } else {
                    keepAlive.start();
                }
            }
        }
    }

    /**
     * RTC_WAKEUP wakes the device. The first alarm fires one KEEP_ALIVE_INTERVAL from now and then
     * repeats at that interval, each time delivering a start command that runs connect.
     */
    private void scheduleKeepAlive() {
        if (alarmIntent == null) {
            Intent service = new Intent(getApplicationContext(), PushService.class);
            // FLAG_UPDATE_CURRENT with request code 99 yields the same pending intent in every
            // instance, so a new instance can still cancel an alarm set by an earlier one.
            alarmIntent = PendingIntent.getService(getApplicationContext(), 99, service, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        cancelKeepAlive();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AppConfig.KEEP_ALIVE_INTERVAL, AppConfig.KEEP_ALIVE_INTERVAL, alarmIntent);
    }

    private void cancelKeepAlive() {
        if (alarmIntent == null) {
            Intent service = new Intent(getApplicationContext(), PushService.class);
            alarmIntent = PendingIntent.getService(getApplicationContext(), 99, service, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        alarmManager.cancel(alarmIntent);
    }

    /**
     * reqtype "8" asks the token's own server for the push hostname. On result 0 with a hostname,
     * the hostname is saved, connect runs again (now taking the connection branch) and the push id
     * is uploaded. Without a hostname, pushServer stays null and the next connect reloads it from
     * preferences.
     */
    public void requestPushServer(String server, String token) {
        SafeJson request = new SafeJson();
        request.putValue("reqtype", "8")
                .putValue("token", token);
        new NetAsyncTask(server) {
            @Override
            public SafeJson nextRequest(SafeJson response) {
                return null;
            }

            @Override
            public void onResult(SafeJson response) {
                int result = response.getIntOrDefault("result", -1);
                if (result == 0) {
                    Log.d("", "get pushserver success.");
                    pushServer = response.getStringOrDefault("hostname", null);
                    if (pushServer != null) {
                        AppUtils.savePref("pushserver", pushServer);
                        //开始连接push
                        connect();

                        ServerRequests.uploadPushId(null, 1);
                    }
                }
            }
        }.execute(request);
    }

    @Override
    public void onDestroy() {
        // Removing queued handler messages stops a pending connect, ack or reconnect from running
        // against the destroyed instance. Cancelling the alarm keeps the service from being
        // restarted.
        if (keepAlive != null && keepAlive.isConnected()) {
            keepAlive.disconnect();
        }

        handler.removeCallbacksAndMessages(null);
        cancelKeepAlive();

        Log.d(serviceTag, "pushService destroyed !");
    }
}
