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
import com.zenlevex.cloud.cloudauth.dao.DaoFactory;
import com.zenlevex.cloud.cloudauth.storage.TokenDao;
import com.zenlevex.cloud.cloudauth.model.Constants;
import com.zenlevex.cloud.cloudauth.model.ErrorCodes;
import com.zenlevex.cloud.cloudauth.model.JsonData;
import com.zenlevex.cloud.cloudauth.model.TokenInfo;
import com.zenlevex.cloud.cloudauth.net.RequestTask;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.util.JsonUtils;
import com.zenlevex.cloud.cloudauth.service.PushService;
import com.zenlevex.mobile.otp.activity.R;

public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = JPushReceiver.class.getSimpleName();
	private int notificationId = 0;

	private void handlePush(Context context, JsonData pushData) {
		int pushType = pushData.getIntValue("pushtype", 0);
		String token = pushData.getString("token");
		TokenDao tokenDao = DaoFactory.getTokenDao();
		if (pushType == 11 || tokenDao.exists(token)) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("notificationId", ++notificationId);

			String title = context.getString(R.string.push_auth_title);
			String text = context.getString(R.string.push_auth_otp_content);

			if (pushType == 11) {// 消息类型
				intent.setClass(context, MessageActivity.class);
				intent.putExtra("pushdata", pushData.toString());
				title = context.getString(R.string.push_message_title);
				text = pushData.optString("title");
				if (!MessageActivity.isShowing)
					context.startActivity(intent);
			}
			else {
				pushData.set("pushtime", System.currentTimeMillis());
				pushData.set("server", tokenDao.getServer(token));
				intent.putExtra("pushdata", pushData.toString());

				TokenInfo zenlevexToken = tokenDao.getToken(token);
				intent.putExtra("authToken", zenlevexToken.toString());
				intent.putExtra("company", zenlevexToken.getString("company"));
				switch (pushType) {
				case 1://otp认证
					intent.setClass(context, PushActivity.class);
					context.startActivity(intent);
					break;
				case 16:// 开启活体检测
					text = context.getString(R.string.push_auth_face_content);
					intent.putExtra("livnessDetect", true);
					intent.setClass(context, FaceAuthActivity.class);
					if(!FaceAuthActivity.isShowing)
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
					if(!VoiceAuthActivity.isShowing)
						context.startActivity(intent);
					break;
				default:
					Toast.makeText(context, R.string.scan_tips_unsupported, Toast.LENGTH_SHORT).show();
				}
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new NotificationCompat.Builder(context).setContentTitle(title)
					.setContentText(text)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.app_notification_icon)
					.setColor(Color.WHITE)
					.setAutoCancel(true)
					.build();
			manager.notify(notificationId, notification);
		}
		else {
			Log.d(TAG, "Token not exist ：" + pushData.optString("token"));
			JsonData data = new JsonData();
			data.set("token", pushData.optString("token"))
					.set("reqtype", String.valueOf(pushType + 1))
					.set("result", "-1")
					.set("reqid", pushData.optString("reqid"))
					.set("time", pushData.optString("time"));
			data.set("singleRequest", false);
			new RequestTask(AppConfig.getServerUrl(CloudAuthApplication.getInstance())) {
				@Override
				public JsonData buildNextRequest(JsonData s) {
					JsonData request = new JsonData();
					request.set("reqtype", "12").set("token", pushData.optString("token")).set("udid", CloudAuthApplication.udid);
					return request;
				}

				@Override
				public void onResponse(JsonData rep) {
					String token = rep.optString("token");
					int result = rep.getIntValue("result", -1);
					if (result == 0) {
						Log.d(TAG, "notify server to delete this token :" + token);
					} else {
						Log.d(TAG, "server delete failure, wait for next time !");
						AppConfig.putBoolean(token, true);
					}
					Log.d(TAG, "response complete, token not exist !");
				}
			}.execute(data);
		}
	}

	private void handleMessage(Context context, String message , long notificationId) {
		try {
			JsonData pushData = JsonUtils.parse(message);
			if (pushData.has("msgid")) {
				if (PushService.isDuplicateMessage(pushData.optString("msgid"))) {
					return;
				}
				JsonData data = new JsonData();
                data.set("reqtype", "3").set("msgid", pushData.optString("msgid")).set("reqid", pushData.optString("reqid")).set("userid",pushData.optString("userid")).set("version", Constants.VERSION);
                data.set("ToPushServer", true).set("waitResponse", false);
                String server = AppConfig.getPushServer();
				new RequestTask(server) {
					@Override
					public JsonData buildNextRequest(JsonData data) {
						return null;
					}

					@Override
                    public void onResponse(JsonData rep) {
                        Log.d(TAG, "【JPushReceiver】response completed ！" + rep);
					}
				}.execute(data);
			}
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
			if(!TextUtils.isEmpty(regId)){
				AppConfig.put("JPushId", regId);
				JsonData data = new JsonData();
				data.set("reqtype", "30").set("udid", CloudAuthApplication.udid).set("os", "1").set("phoneid", regId);
				new RequestTask(AppConfig.getServerUrl(context)) {
					@Override
					public JsonData buildNextRequest(JsonData s) {
						return null;
					}

					@Override
					public void onResponse(JsonData data) {
						int result = data.getIntValue("result", -1);
						if (result != 0) {
							Log.e(TAG, ErrorCodes.getMessage(result));
						}
					}
				}.execute(data);
			}
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			long id = bundle.getLong(JPushInterface.EXTRA_NOTIFICATION_ID);
			handleMessage(context,msg,id);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			Log.d("JPushReceiver", "action_notification_received");

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Log.d("JPushReceiver", "action_notification_opened");

		} else {
			Log.d(TAG, "【JPushReceiver】Unhandled intent - " + action);
		}
	}

}
