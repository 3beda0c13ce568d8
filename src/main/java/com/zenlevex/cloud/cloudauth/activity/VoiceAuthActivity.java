/*
 * Verifies the user's voice against an enrolled voiceprint to answer a push request. onCreate
 * parses the push into pushData and calls initSynthesizer, which speaks a prompt. When speech
 * begins a new password is shown, and when it completes synthListener starts verification through
 * startVerify. verifierListener reports pass or fail through sendResult, which posts the outcome
 * to the push's server and finishes on reply; recognition errors speak a retry prompt that loops
 * back through synthListener. failCount caps these retries, and onDestroy restores the volume and
 * frees the speech resources.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.fragment.VoicePushFragment;
import com.zenlevex.cloud.cloudauth.push.LocationUploader;
import com.zenlevex.cloud.cloudauth.push.NetAsyncTask;
import com.zenlevex.mobile.otp.activity.R;
import com.iflytek.cloud.SpeakerVerifier;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.VerifierListener;
import com.iflytek.cloud.VerifierResult;

public class VoiceAuthActivity extends BaseActivity {
	Intent intent = null;
	SpeechSynthesizer synthesizer;
	SpeakerVerifier verifier;
	 VoicePushFragment passwordFragment;
	private String password;
	
	Handler handler = null;
	AudioManager audioManager;
	/**
	 * savedVolume is the music stream volume read in the latest onResume and restored in
	 * onDestroy. failCount counts completed spoken prompts, not failed verifications alone.
	 */
	private int savedVolume, failCount=0;
	ProgressDialog sendingDialog;
	private static String passwordType = "3";
	
	private SafeJson pushData;
	
	/**
	 * True from onCreate until onDestroy; because it is static, other classes can read it without
	 * an instance.
	 */
	public static boolean isActive = false;
	
	private SynthesizerListener synthListener = new SynthesizerListener() {

		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			
		}

		// Each finished prompt raises failCount. The first three completions start a verification,
		// and the fourth gives up. Example: the opening prompt makes it 1, and two failed
		// recognitions make it 3, each followed by another attempt. A third failure brings it to
		// 4, which sends result "2" and closes.
		public void onCompleted(SpeechError error) {
			failCount++;
			
			if(failCount<=3){
				startVerify();
			} else if(failCount>3) {
				sendResult("2");
				showToast(getString(R.string.too_many_failed));
				finish();
			}
			
		}

		public void onEvent(int eventType, int arg, int extra, Bundle obj) {
			
		}

		public void onSpeakBegin() {
			
			// A new password from generatePassword(8) is shown while failCount is below 3. On the
			// prompt that will end by giving up, failCount is already 3, so no new password is
			// made.
			if(failCount<3){
				password = verifier.generatePassword(8);
				passwordFragment.showVoicePrompt(password);
			}
			// Warns when the music stream is below 30% of its maximum; with a maximum of 15 the
			// threshold is 4.5, so a volume of 4 warns and 5 does not.
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.3f;
			float currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(currVolume<maxVolume){
				showToast(getString(R.string.current_volume_small));
			}
		}
		public void onSpeakPaused() {
		}
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			
		}
		public void onSpeakResumed() {
		}
	};
	
	VerifierListener verifierListener = new VerifierListener() {
		int lastErrorCode = 0;
		int repeatCount = 0;

		@Override
		public void onVolumeChanged(int volume) {
			
		}
		@Override
		public void onResult(VerifierResult result) {

			// ret 0 is a pass and sends "1"; ret -1 with err 0 is a rejection and sends "2". Any
			// other result only feeds the 11606 counter: after two such results with 11606 in a
			// row, the next one opens the exit dialog.
			if (result.ret == 0) {
				showToast(getString(R.string.Verification_passed));
				sendResult("1");
				return;
			} else {
				if (result.err == 0 && result.ret == -1) {
					sendResult("2");
					showToast(getString(R.string.Verification_failed));
					return;
				} else {
					
					//连续多次出现错误码11606时，提示开启录音权限并退出认证
					if(lastErrorCode==11606){
						repeatCount++;
						if(repeatCount>=2){
							showExitDialog(getString(R.string.no_voice_open_perssion), false);
							return;
						}
					} else {
						repeatCount = 0;
					}
					lastErrorCode = result.err;
					
					
				}
			}
			
		}

		@Override
		public void onEndOfSpeech() {
			
		}
		@Override
		public void onError(SpeechError error) {
			
			int code = error.getErrorCode();
			// 20006 and 11606 end the session with the exit dialog. Any other error shows a toast
			// and speaks a retry prompt; when that prompt completes, synthListener.onCompleted
			// counts it and either verifies again or gives up.
			if(code==20006||code==11606){
				showExitDialog(getString(R.string.no_voice_open_perssion), false);
			} else {
				error.getErrorDescription();
				showToast(getString(R.string.recognition_failed));
				synthesizer.startSpeaking(getString(R.string.recognition_failed)+getString(R.string.read_again), synthListener);
			}
		}

		@Override
		public void onBeginOfSpeech() {
			
		}

		@Override
		public void onEvent(int eventType, int isLast, int extra, Bundle obj) {
		}
	};

	/**
	 * result is "1" for a pass, "2" for a failed or exhausted verification, and "0" when the user
	 * declines or presses back. The activity finishes once the server replies, whatever the reply
	 * says. The progress dialog is kept in sendingDialog so that onDestroy can dismiss it.
	 */
	private void sendResult( String result){
		SafeJson jsonData = new SafeJson();
		String token = pushData.optString("token");
		jsonData.putValue("reqtype", "20")
		.putValue("reqid", pushData.optString("reqid"))
		.putValue("token", token)
		.putValue("time", pushData.optLong("time"))
		.putValue("result", result);
		
		sendingDialog = ProgressDialog.show(this, "", getString(R.string.app_msg_wait));
		new NetAsyncTask(pushData.optString("server")) {

			@Override
			public SafeJson nextRequest(SafeJson response) {
				return null;
			}
			@Override
			public void onResult(SafeJson result) {
				
				finish();
			}
		}.execute(jsonData);
		
		// The location upload starts right after the request is queued, not after its reply.
		uploadLocation(token);
	}
	
	private void uploadLocation(String token){
		if(CloudAuthApplication.locationEnabled){
			LocationUploader.uploadLocation(pushData.getString("server"), token);
		}
	}
	
	private void initSynthesizer(){
		
		// The speech utility is created only if none exists yet; onDestroy destroys the shared
		// one.
		if(SpeechUtility.getUtility()==null){
			SpeechUtility.createUtility(this,"appid" + AppConfig.buildTag);
		}
		
		synthesizer = SpeechSynthesizer.createSynthesizer(this, null);
		synthesizer.setParameter("voice_name", "xiaoyan");
		synthesizer.setParameter("speed", "70");
		synthesizer.setParameter("volume", "40");
		synthesizer.setParameter("engine_type", "cloud");
		// The verifier must exist before speaking starts, because onSpeakBegin uses it to generate
		// the password.
		verifier = SpeakerVerifier.createVerifier(this, null);
		synthesizer.startSpeaking(getString(R.string.mtts_voice_login), synthListener);
	}
	
	private void startVerify() {
		// Stops any listening still running, then switches the verifier to verify mode with the
		// password shown on screen; auth_id and vid come from the push's authid and gid.
		verifier.stopListening();
		verifier.setParameter("sst", "verify");
		verifier.setParameter("ptxt", password);
		
		verifier.setParameter("auth_id", pushData.optString("authid"));
		
		verifier.setParameter("pwdt", passwordType);
		verifier.setParameter("vid",  pushData.optString("gid"));
		
		verifier.startListening(verifierListener);
	}
	
	int notificationId = 0;
	
	/**
	 * Every dialog result, confirmed or not, closes the activity.
	 */
	@Override
	public boolean onDialogResult(int dialogId, boolean confirmed, String value){
		finish();
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_content);
		setupActionBar(R.string.title_voiceauth,0);
		
		passwordFragment = new VoicePushFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.push_content, passwordFragment);
		fragmentTransaction.commit();
		
		intent = getIntent( );
		handler = new Handler();
		pushData = SafeJson.parse(intent.getStringExtra("pushdata"));
		// tokensn is added to the activity's own intent from the parsed token.
		intent.putExtra("tokensn", pushData.getString("token"));
		
		initSynthesizer();
		
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		// notificationId defaults to 1 when the intent has none. The notification is cancelled
		// after a delay here, may be cancelled again in onResume, and is cancelled at destroy.
		notificationId = intent.getIntExtra("notificationId", 1);
		cancelNotificationLater();
		
		isActive = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(synthesizer!=null){
			synthesizer.stopSpeaking();
		}
		if(SpeechUtility.getUtility()!=null){
			SpeechUtility.getUtility().destroy();
		}
		if(sendingDialog!=null){
			sendingDialog.dismiss();
		}
		// Restores the volume read in the latest onResume.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_VIBRATE);
		handler.removeCallbacksAndMessages(null);
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
		
		isActive = false;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Volume keys adjust the music stream and show the system volume UI; back declines the
		// request with "0". Returning true for every key means the default handling, including
		// back closing the activity, never runs, so closing waits for sendResult's reply.
		switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_DOWN:{
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
			break;
			
			case KeyEvent.KEYCODE_VOLUME_UP:{
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
			break;
			
			case KeyEvent.KEYCODE_BACK:{
				sendResult("0");
			}
			break;
		}
		
		return true;
	}
	@Override
	protected void onNewIntent(Intent newIntent) {
		// Only stores the new intent; onResume compares its notificationId (default 1) with the
		// stored one and schedules a cancel when they match.
		this.intent = newIntent;
		setIntent(newIntent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if(getIntent().getIntExtra("notificationId", 1)==notificationId)
			cancelNotificationLater();
		
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_VIBRATE);
	}
	
	private void cancelNotificationLater(){
		// Cancels the notification 1200 ms later, through a new Handler on the calling thread.
		new Handler().postDelayed( new Runnable() {
			
			@Override
			public void run() {
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(notificationId);
			}
		}, 1200 );
	}
	
	public void refuse(View view) {
		// Cancels the verifier and stops speech output before declining with "0"; the null check
		// on synthesizer in onDestroy covers this path.
		verifier.cancel(false);
		// The synthesizer is destroyed here and dropped, as any later use of it would fail.
		synthesizer.destroy();
		synthesizer = null;
		
		sendResult("0");
	}

	/**
	 * Click handler that only closes the activity; it sends no result to the server.
	 */
	public void start(View view) {
		finish();
	}
}
