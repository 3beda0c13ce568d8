/*
 * Handles JPush broadcasts. A new registration id is saved and reported to the auth server as
 * reqtype 30. A custom message is parsed as JSON; if it carries a msgid, a repeat is dropped
 * through PushService.consumeRecentMessage, otherwise it is acknowledged to the push server as
 * reqtype 3. Messages with a pushtype go to handlePush. For a token stored locally, or for message
 * type 11, handlePush opens the matching activity and posts a notification. For an unknown token
 * it instead reports a failed result and sends a reqtype 12 follow-up.
 */
package com.zenlevex.cloud.cloudauth.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.activity.FaceAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.GestureAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.MessageActivity;
import com.zenlevex.cloud.cloudauth.activity.PushActivity;
import com.zenlevex.cloud.cloudauth.activity.U2FAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.UAFAuthActivity;
import com.zenlevex.cloud.cloudauth.activity.VoiceAuthActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.cloud.cloudauth.storage.TokenDatabaseHelper;
import com.zenlevex.cloud.cloudauth.data.ErrorMessages;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.data.Token;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.service.PushService;
import com.zenlevex.mobile.otp.activity.R;

public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = JPushReceiver.class.getSimpleName();
	/**
	 * Pre-incremented for each shown push; it is both the intent extra and the NotificationManager
	 * id, so pushes handled by this instance get separate notifications.
	 */
	private int notificationId = 0;

	private void handlePush(Context context, SafeJson pushData) {
		int pushType = pushData.getIntOrDefault("pushtype", 0);
		String token = pushData.getString("token");
		TokenDao tokenDao = TokenDatabaseHelper.getInstance();
		// Type 11 messages are shown whatever their token; other types need the token to be stored
		// locally.
		if (pushType == 11 || tokenDao.containsToken(token)) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("notificationId", ++notificationId);

			String title = context.getString(R.string.push_auth_title);
			String text = context.getString(R.string.push_auth_otp_content);

			// Type 11 starts MessageActivity only when it is not visible, but the notification
			// below is posted either way.
			if (pushType == 11) {// 消息类型
				intent.setClass(context, MessageActivity.class);
				intent.putExtra("pushdata", pushData.toString());
				title = context.getString(R.string.push_message_title);
				text = pushData.optString("title");
				if (!MessageActivity.isVisible)
					context.startActivity(intent);
			}
			else {
				// pushtime and server are added before pushData is serialized, so the activity
				// receives them inside the pushdata extra.
				pushData.putValue("pushtime", System.currentTimeMillis());
				pushData.putValue("server", tokenDao.getServer(token));
				intent.putExtra("pushdata", pushData.toString());

				// Reached only after containsToken(token) returned true.
				Token zenlevexToken = tokenDao.findToken(token);
				intent.putExtra("authToken", zenlevexToken.toString());
				intent.putExtra("company", zenlevexToken.getString("company"));
				// Example: pushtype 16 sets the face-auth text, adds livnessDetect=true and
				// targets FaceAuthActivity. An unlisted type only shows a toast, and the
				// notification code below still runs.
				switch (pushType) {
				case 1://otp认证
					intent.setClass(context, PushActivity.class);
					context.startActivity(intent);
					break;
				case 16:// 开启活体检测
					text = context.getString(R.string.push_auth_face_content);
					intent.putExtra("livnessDetect", true);
					intent.setClass(context, FaceAuthActivity.class);
					// The isActive checks for face and voice avoid starting the activity again
					// while it is already active.
					if(!FaceAuthActivity.isActive)
						context.startActivity(intent);
					break;
				case 28://手势
					intent.setClass(context, GestureAuthActivity.class);
					context.startActivity(intent);
					break;
				case 36: //U2F
					intent.setClass(context, U2FAuthActivity.class);
					intent.putExtra("deviceId", zenlevexToken.getString("authid"));
					context.startActivity(intent);
					break;
				case 40: //UAF
					intent.setClass(context, UAFAuthActivity.class);
					context.startActivity(intent);
					break;
				case 19://声纹认证
					intent.setClass(context, VoiceAuthActivity.class);
					if(!VoiceAuthActivity.isActive)
						context.startActivity(intent);
					break;
				default:
					Toast.makeText(context, R.string.scan_tips_unsupported, Toast.LENGTH_SHORT).show();
				}
			}
			// Tapping the notification replays the same intent, so an activity that was skipped
			// above can still be opened.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new NotificationCompat.Builder(context).setContentTitle(title)
					.setContentText(text)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.app_notification_icon)
					.setAutoCancel(true)
					.getNotification();
			notification.color = Color.WHITE;
			manager.notify(notificationId, notification);
		}
		else {
			Log.d(TAG, "Token not exist ：" + pushData.optString("token"));
			SafeJson data = new SafeJson();
			// reqtype is pushType + 1 as text, for example pushtype 1 gives "2" and 16 gives "17".
			// result "-1" reports the push as not handled, and reqid and time echo the request.
			data.putValue("token", pushData.optString("token"))
					.putValue("reqtype", String.valueOf(pushType + 1))
					.putValue("result", "-1")
					.putValue("reqid", pushData.optString("reqid"))
					.putValue("time", pushData.optString("time"));
			data.putValue("singleRequest", false);
			new NetAsyncTask(AppUtils.getAuthServer(CloudAuthApplication.getInstance())) {
				@Override
				public SafeJson nextRequest(SafeJson s) {
					SafeJson request = new SafeJson();
					request.putValue("reqtype", "12").putValue("token", pushData.optString("token")).putValue("udid", CloudAuthApplication.udid);
					return request;
				}

				@Override
				public void onResult(SafeJson rep) {
					String token = rep.optString("token");
					// A missing result reads as -1; any non-zero result stores a true flag keyed
					// by the token.
					int result = rep.getIntOrDefault("result", -1);
					if (result == 0) {
						Log.d(TAG, "notify server to delete this token :" + token);
					} else {
						Log.d(TAG, "server delete failure, wait for next time !");
						AppUtils.saveFlag(token, true);
					}
					Log.d(TAG, "response complete, token not exist !");
				}
			}.execute(data);
		}
	}

	private void handleMessage(Context context, String message , long notificationId) {
		try {
			SafeJson pushData = SafeJson.parse(message);
			if (pushData.has("msgid")) {
				// When consumeRecentMessage returns true the message is dropped at once: no
				// acknowledgement and no handling.
				if (PushService.consumeRecentMessage(pushData.optString("msgid"))) {
					return;
				}
				SafeJson data = new SafeJson();
                data.putValue("reqtype", "3").putValue("msgid", pushData.optString("msgid")).putValue("reqid", pushData.optString("reqid")).putValue("userid",pushData.optString("userid")).putValue("version", AppConfig.VERSION);
                // The acknowledgement goes to the push server and does not wait for a reply.
                data.putValue("ToPushServer", true).putValue("waitResponse", false);
                String server = AppUtils.getPushServerPref();
				new NetAsyncTask(server) {
					@Override
					public SafeJson nextRequest(SafeJson data) {
						return null;
					}

					@Override
                    public void onResult(SafeJson rep) {
                        Log.d(TAG, "【JPushReceiver】response completed ！" + rep);
					}
				}.execute(data);
			}
			// Messages without pushtype are only acknowledged.
			if (!pushData.has("pushtype"))
				return;
			handlePush(context, pushData);
		} catch (Exception e) {
			Log.w("", "【JPushReceiver】exception when resolve push data:" + e.getMessage());
		} finally {
			JPushInterface.removeLocalNotification(context, notificationId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			// An empty or null id is neither saved nor reported.
			if(!TextUtils.isEmpty(regId)){
				AppUtils.savePref("JPushId", regId);
				SafeJson data = new SafeJson();
				// os "1" and phoneid carry the JPush registration id to the auth server with this
				// device's udid.
				data.putValue("reqtype", "30").putValue("udid", CloudAuthApplication.udid).putValue("os", "1").putValue("phoneid", regId);
				new NetAsyncTask(AppUtils.getAuthServer(context)) {
					@Override
					public SafeJson nextRequest(SafeJson s) {
						return null;
					}

					@Override
					public void onResult(SafeJson data) {
						int result = data.getIntOrDefault("result", -1);
						// A failure is only logged, using the message mapped from the result code.
						if (result != 0) {
							Log.e(TAG, ErrorMessages.getErrorMessage(result));
						}
					}
				}.execute(data);
			}
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			// The notification id is passed on so handleMessage can remove that local
			// notification.
			long id = bundle.getLong(JPushInterface.EXTRA_NOTIFICATION_ID);
			handleMessage(context,msg,id);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			// Notification received and opened actions are only logged.
			Log.d("JPushReceiver", "action_notification_received");

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Log.d("JPushReceiver", "action_notification_opened");

		} else {
			Log.d(TAG, "【JPushReceiver】Unhandled intent - " + action);
		}
	}

}
