/*
 * Enrolls the user's voiceprint by having them read a series of passwords aloud. onResume creates
 * the SpeakerVerifier once and requests a password list, which speechListener parses into
 * passwords and shows. start() sets the verifier to train on those passwords and begins listening.
 * verifierListener then tracks how many readings have been accepted and advances the shown
 * password through a text animation. When every required reading succeeds, the auth_id and vid are
 * returned to the caller with RESULT_OK.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.mobile.otp.activity.R;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeakerVerifier;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechListener;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.VerifierListener;
import com.iflytek.cloud.VerifierResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceActivity extends BaseActivity{
	private static String TAG = VoiceActivity.class.getSimpleName();
	private SpeakerVerifier verifier;
	TextView statusText, tipsText;
	/**
	 * currentIndex is the 1-based number of the password being read, and totalCount is how many
	 * remain after it; the starting values 1 and 2 match the rgn "3" set in onResume.
	 */
	private int currentIndex = 1, totalCount = 2;
	private Animation animation;
	
	/**
	 * passwords holds the num_pwd list, and passwordBuilder is the same list joined by newlines.
	 * passwords stays null until a list is parsed, and start() refuses to run while it is null.
	 */
	private String[] passwords;
	private StringBuilder passwordBuilder;
	private static String passwordType = "3";


	SpeechListener speechListener = new SpeechListener() {

		@Override
		public void onEvent(int eventType, Bundle params) {
			
		}
		
		@Override
		public void onCompleted(SpeechError error) {

		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			// Hides the wait dialog shown when the list was requested in onResume, whether parsing
			// then succeeds or not.
			hideWaitDialog();
			String response = new String(buffer);
			
			try {
				JSONObject passwordJson = new JSONObject(response);
				JSONArray passwordList = passwordJson.getJSONArray("num_pwd");
				
				
				passwords = new String[passwordList.length()];
				passwordBuilder = new StringBuilder();
				
				// An empty array throws here and lands in the catch, which sets passwords back
				// to null.
				passwords[0] = passwordList.getString(0);
				passwordBuilder.append(passwords[0]);
				
				int end = passwordList.length();
				for (int i = 1; i < end; i++) {
					passwords[i] = passwordList.getString(i);
					passwordBuilder.append("\n").append( passwordList.get(i));
				}
				
				statusText.setText(passwordBuilder);
				tipsText.setText(R.string.need_read_number_click_start);
			
			} catch (Exception e) {
				passwords = null;
				showToast(getString(R.string.anomalies_try_again));
			}
		}
	};
	
	VerifierListener verifierListener = new VerifierListener() {
		int lastErrorCode = 0;
		private int repeatCount = 0;

		@Override
		public void onVolumeChanged(int volume) {
			
		}
		@Override
		public void onResult(VerifierResult result) {
			if (result.ret == 0) {
				
				// The counter grows on each result that follows an 11606 result and resets
				// otherwise. After two 11606 results in a row, the next result ends enrollment
				// with the permission dialog and cancels the verifier.
				if(lastErrorCode==11606){
					repeatCount++;
					if(repeatCount>=2){
						finishWithError(getString(R.string.no_voice_open_perssion));
						verifier.cancel(true);
						return;
					}
				} else {
					repeatCount = 0;
				}
				switch (result.err) {
				case 11600:
					Log.e(TAG, "内核异常");
					break;
				case 11601:
					showToast(getString(R.string.training_max_time));
					break;
				case 11602:
					showToast(getString(R.string.cut_appear));
					break;
				case 11603:
					showToast(getString(R.string.too_many_noise));
					break;
				case 11604:
					showToast(getString(R.string.too_low_volume));
					break;

				case 11606:
					// Only the first 11606 of a run is announced; repeats are silent.
					if(lastErrorCode!=result.err) {
						showToast(getString(R.string.too_short_recoding));
					}
					break;

				case 11607:
					showToast(getString(R.string.train_failed_number_mismatch));
					break;

				default:
					break;
				}
				lastErrorCode = result.err;
				// suc counts accepted readings and rgn those required. Example with rgn 3 and suc
				// 1: currentIndex becomes 2 and totalCount 1, and when the animation ends
				// passwords[1] is shown with 2 and 1 in the tip.
				if (result.suc == result.rgn) {
					finishWithResult( verifier .getParameter("auth_id"), result.vid);
				} else {
					// The animation runs only when suc has actually advanced, so a rejected
					// reading keeps the same password on screen.
					if (currentIndex != result.suc + 1) {
						currentIndex = result.suc + 1;
						totalCount = result.rgn - currentIndex;
						
						statusText.startAnimation(animation);
					}
				}
			} else {
				showToast(getString(R.string.reg_failed_start_again));
			}
		}

		@Override
		public void onEndOfSpeech() {
			
		}
		@Override
		public void onError(SpeechError error) {
			// Error 20006 ends enrollment with the permission dialog; 10121 is only logged.
			if (error.getErrorCode() == 20006)
				finishWithError(getString(R.string.no_voice_open_perssion));
			
			if (error.getErrorCode() == 10121){
				Log.e(TAG, "模型已存在，如需重新注册，请先删除");
			}
		}

		@Override
		public void onBeginOfSpeech() {
			
		}

		@Override
		public void onEvent(int eventType, int isLast, int extra, Bundle obj) {
		}
	};
	
	private void finishWithResult(String authId, String vid){
		Intent data = getIntent();
		data.putExtra("authid",authId);
		data.putExtra("vid",vid);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void finishWithError(String err){
		showExitDialog(err,false);
	}
	
	/**
	 * Click handler that stops and cancels the verifier before closing; it relies on onResume
	 * having already created the verifier.
	 */
	public void onCancel(View view) {
		verifier.stopListening();
		verifier.cancel(false);
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice);
		setupActionBar(R.string.title_voice, 0);
		
		statusText = findViewById(R.id.text_voice_password);
		tipsText = findViewById(R.id.text_voice_tips);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (verifier != null) {
			verifier.cancel(true);
			verifier.destroy();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The null check makes setup run once per activity instance, even though onResume runs on
		// every return to the foreground. The wait dialog stays up until speechListener receives
		// the list.
		if (verifier == null) {
			SpeechUtility.createUtility(this, "appid" + AppConfig.buildTag);
			verifier = SpeakerVerifier.createVerifier(this, null);
			verifier.setParameter("pwdt", passwordType);
			verifier.setParameter("rgn", "3");
			showWaitDialog();
			verifier.getPasswordList(speechListener);
			
			Setting.showLogcat(false);
			animation = AnimationUtils.loadAnimation(VoiceActivity.this,R.anim.voicepwd_change_anim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation anim) {
					tipsText.setText(R.string.succeed_continue);
				}
				public void onAnimationRepeat(Animation anim) {
				}

				// The next password is shown only after the animation ends, using currentIndex as
				// updated in onResult.
				public void onAnimationEnd(Animation anim) {
					
					tipsText.setText(getString(R.string.tips_voice_number, currentIndex, totalCount));
					statusText.setText( passwords[currentIndex - 1]);
				}
			});
		}
	}
	
	public void start(View view) {
		if(passwords==null) {
			showToast(getString(R.string.no_password_generate));
			return;
		}
		
		// The button stays disabled for the rest of the session; nothing in this class enables it
		// again.
		view.setEnabled(false);
		verifier.setParameter("sst", "train");
		verifier.setParameter("pwdt", passwordType);
		// The training text is the password list joined by "-"; for example, "1234" and "5678"
		// become "1234-5678".
		verifier.setParameter("ptxt", passwordBuilder.toString().replace("\n", "-"));
		// A fresh request id becomes auth_id, which finishWithResult later reads back from the
		// verifier.
		String authId = AppUtils.createRequestId();
		verifier.setParameter("auth_id", authId);
		verifier.startListening(verifierListener);
		
		showToast(getString(R.string.please_start_reading));
		
		tipsText.setText(  getString(R.string.tips_voice_number, currentIndex, totalCount ));
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
		statusText.getPaint().setFakeBoldText(true);
		statusText.setText(passwords[0]);
	}
}
