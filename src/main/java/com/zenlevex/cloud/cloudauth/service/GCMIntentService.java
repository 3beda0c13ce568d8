/*
 * Handles Google Cloud Messaging callbacks for push-based authentication. An incoming "message"
 * extra is parsed by CloudMessageCodec, dropped if the keep-alive connection in PushService
 * already handled the same msgid, and acknowledged to the push server. It then either reports an
 * unknown token to the auth server or opens the matching message or authentication activity and
 * posts a notification. Registration stores the new id and uploads it with the device udid. The
 * other callbacks only log.
 */
package com.zenlevex.cloud.cloudauth.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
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
import com.zenlevex.cloud.cloudauth.core.CloudMessageCodec;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.mobile.otp.activity.R;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Pre-incremented before each use, so the first push uses 1. It is static, so the count runs
     * across service instances, and it doubles as the NotificationManager id, so each push gets
     * its own notification instead of replacing the last one.
     */
    private static int notificationId = 0;//多个通知时，依次增加

    public GCMIntentService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The payload is read from the "message" extra; everything else in the intent is ignored.
        Bundle extras = intent.getExtras();
        handlePushMessage(context, extras.getString("message"));
    }

    private void handlePushMessage(Context context, String msgContent) {
        String notificationTitle;
        String notificationContent;
        try {
            // Any exception from here on, including a malformed payload, is caught at the end of
            // the method and only logged, so nothing is shown to the user.
            SafeJson message = CloudMessageCodec.parseResponse(msgContent);

            if (message.has("msgid")) {
                // consumeRecentMessage removes the id when it matches, so a copy already handled
                // over the keep-alive connection is skipped entirely: no ack, no activity and no
                // notification.
                if (PushService.consumeRecentMessage(message.optString("msgid"))) {
                    return;
                }
                //向推送服务器确认收到消息
                SafeJson request = new SafeJson();
                // reqtype "3" acknowledges receipt, echoing the msgid, reqid and userid of the
                // push. The flags added next travel in the same JSON object as the payload fields.
                request.putValue("reqtype", "3")
                        .putValue("msgid", message.optString("msgid"))
                        .putValue("reqid", message.optString("reqid"))
                        .putValue("userid", message.optString("userid"));
                request.putValue("ToPushServer", true)
                        .putValue("waitResponse", false);
                String pushServer = AppUtils.getPushServerPref();
                // The ack is fire-and-forget: nextRequest returns null (unlike reportUnknownToken,
                // which builds a follow-up request), and onResult only logs.
                new NetAsyncTask(pushServer) {
                    @Override
                    public SafeJson nextRequest(SafeJson response) {
                        return null;
                    }

                    @Override
                    public void onResult(SafeJson response) {
                        Log.d("GCMIntentService", "【JPushReceiver】response completed ！");
                    }
                }.execute(request);
            }

            if (message.has("pushtype")) {
                Intent intent;
                // These defaults are kept for most auth pushes; type 11 replaces both strings and
                // type 16 replaces the content.
                notificationTitle = context.getString(R.string.push_auth_title);
                notificationContent = context.getString(R.string.push_auth_otp_content);

                intent = new Intent();
                // The counter advances even when the token turns out to be unknown and no
                // notification is posted.
                intent.putExtra("notificationId", ++notificationId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                int type = message.optInt("pushtype");
                String token = message.optString("token");

                TokenDao tokenDao = TokenDatabaseHelper.getInstance();
                // Type 11 is a plain message and needs no token; every other type must match a
                // locally stored token. The report uses pushtype + 1 as its reqtype, so pushtype 1
                // is reported as reqtype "2".
                if (type != 11 && !tokenDao.containsToken(token)) {
                    //要求认证的消息，但本地不存在对应的令牌
                    reportUnknownToken(AppUtils.getAuthServer(context), message, type + 1);
                } else {
                    //根据推送内容判断并启动相应的activity接受推送
                    if (type == 11) {
                        intent.setClass(this, MessageActivity.class);
                        intent.putExtra("pushdata", message.toString());
                        notificationTitle = getString(R.string.push_message_title);
                        notificationContent = message.optString("title");

                        // When MessageActivity is already on screen it is not started again, but
                        // the notification below is still posted.
                        if (!MessageActivity.isVisible) {
                            startActivity(intent);
                        }
                    } else {
                        // The receipt time and the server stored for this token are added into the
                        // JSON before it is serialized into "pushdata", so the activity gets them
                        // in one string.
                        message.putValue("pushtime", System.currentTimeMillis());
                        message.putValue("server", tokenDao.getServer(token));
                        intent.putExtra("pushdata", message.toString());
                        // containsToken was checked above, so this lookup is expected to find the
                        // token.
                        Token pushToken = tokenDao.findToken(token);
                        intent.putExtra("authToken", pushToken.toString());
                        intent.putExtra("company", pushToken.getString("company"));

                        // The pushtype picks the activity: 1 PushActivity, 19 voice, 16 face with
                        // liveness detection, 28 gesture, 36 U2F with the token's authid as
                        // deviceId, 40 UAF. Any other type shows a toast, and the notification is
                        // still posted with an intent that names no activity.
                        switch (type) {
                            case 1:
                                intent.setClass(this, PushActivity.class);
                                startActivity(intent);
                                break;
                            case 19:
                                intent.setClass(this, VoiceAuthActivity.class);
                                if (!VoiceAuthActivity.isActive) {
                                    startActivity(intent);
                                }
                                break;
                            case 16:
                                notificationContent = getString(R.string.push_auth_face_content);
                                intent.putExtra("livnessDetect", true);
                                intent.setClass(this, FaceAuthActivity.class);
                                if (!FaceAuthActivity.isActive) {
                                    startActivity(intent);
                                }
                                break;
                            case 28:
                                intent.setClass(this, GestureAuthActivity.class);
                                startActivity(intent);
                                break;
                            case 36:
                                intent.setClass(this, U2FAuthActivity.class);
                                intent.putExtra("deviceId", pushToken.getString("authid"));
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

                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching
                    // pending intent, so a tap delivers the newest extras.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    // setDefaults(-1) is Notification.DEFAULT_ALL (sound, vibration and lights).
                    // Auto-cancel removes the notification once it is tapped.
                    Notification notification = new NotificationCompat.Builder(context)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationContent)
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.app_notification_icon)
                            .setDefaults(-1)
                            .setAutoCancel(true)
                            .getNotification();
                    // Uses the same id that was put in the "notificationId" extra, so the opened
                    // activity can dismiss this notification.
                    manager.notify(notificationId, notification);
                }
            }
        } catch (Exception e) {
            Log.e("GCMIntentService", "resolve gcm push data exception :" + e.getMessage());
        }
    }

    /**
     * Runs a two-step exchange with the auth server. The first request answers the push with
     * result "-1"; nextRequest then sends reqtype "12" with the token and this device's udid. If
     * the final result is not 0, a flag keyed by the token is saved so the report can be repeated
     * later.
     */
    private void reportUnknownToken(String server, SafeJson message, int type) {
        Log.d("GCMIntentService", "Token not exist ：" + message.optString("token"));

        SafeJson request = new SafeJson();
        request.putValue("token", message.optString("token"))
                .putValue("reqtype", String.valueOf(type))
                .putValue("result", "-1")
                .putValue("reqid", message.optString("reqid"))
                .putValue("time", message.optString("time"))
                .putValue("singleRequest", false);
        new NetAsyncTask(server) {
            @Override
            public SafeJson nextRequest(SafeJson response) {
                // This local request shadows the outer one and reuses the captured push message
                // for the token.
                SafeJson request = new SafeJson();
                request.putValue("reqtype", "12")
                        .putValue("token", message.optString("token"))
                        .putValue("udid", CloudAuthApplication.udid);
                return request;
            }

            @Override
            public void onResult(SafeJson response) {
                Log.d("GCMIntentService", "response complete, token not exist !");
                String token = response.optString("token");
                // A response without "result" defaults to -1 and is handled as a failure.
                int result = response.getIntOrDefault("result", -1);
                if (result == 0) {
                    //通知服务器成功
                    Log.d("GCMIntentService", "notify server to delete this token :" + token);
                } else {
                    //通知服务器失败，将标识保存到本地
                    Log.d("GCMIntentService", "server delete failure, wait for next time !");
                    AppUtils.saveFlag(token, true);
                }
            }
        }.execute(request);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The id is saved before the upload, so it stays stored even if the server call fails.
        AppUtils.savePref("GCMId", registrationId);
        SafeJson request = new SafeJson();
        request.putValue("reqtype", "30")
                .putValue("udid", CloudAuthApplication.udid)
                .putValue("os", "1")
                .putValue("phoneid", registrationId);
        // reqtype "30" tells the auth server which registration id belongs to this udid. A failure
        // is only logged and is not retried here.
        new NetAsyncTask(AppUtils.getAuthServer(context)) {
            @Override
            public SafeJson nextRequest(SafeJson response) {
                return null;
            }

            @Override
            public void onResult(SafeJson response) {
                int result = response.getIntOrDefault("result", -1);
                if (result != 0) {
                    Log.e("GCMIntentService", ErrorMessages.getErrorMessage(result));
                }
            }
        }.execute(request);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d("GCMIntentService", "Device unregistered");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i("GCMIntentService", "【GCMIntentService】Received recoverable error: " + errorId);
        // Delegating keeps the library's own choice of whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i("GCMIntentService", "【GCMIntentService】Received error: " + errorId);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i("GCMIntentService", "【GCMIntentService】Received deleted messages notification");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
