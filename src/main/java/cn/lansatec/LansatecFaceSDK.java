/*
 * Wraps the FaceRecognize engine and CameraInterface behind one lazily created instance. Camera
 * frames reach setmFrame, and a background VideoRecordRunnable thread waiting on lockPreview
 * passes each one to processVideoFrame. That method rotates or mirrors the frame into dest, then
 * pushes it to the engine for detection, to the engine recorder, or to a snapshot file. Detection
 * results arrive through the static CallBack* methods, which read the step flags set by startStep
 * and cleared by stopStep, track shakes, fake faces and lost faces, scale face boxes to the
 * preview view and forward everything to the registered callbacks. Verification and OCR run in
 * AsyncTasks, and lips liveness runs as a runnable on the instance's Handler.
 */
package cn.lansatec;

import static cn.lansatec.util.LogUtils.LOGI;
import static cn.lansatec.util.LogUtils.LOGV;
import static cn.lansatec.util.LogUtils.LOGW;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import cn.lansatec.callback.DetectCallBack;
import cn.lansatec.callback.LiveCallBack;
import cn.lansatec.callback.OCRCallBack;
import cn.lansatec.callback.RecognizeCallBack;
import cn.lansatec.callback.SnapShotCallBack;
import cn.lansatec.callback.UserVerifyCallBack;
import cn.lansatec.camera.CameraInterface;
import cn.lansatec.camera.CaremaPreviewCallback;
import cn.lansatec.util.FileUtil;
import cn.lansatec.util.ImageUtil;
import cn.lansatec.util.ImgUtil;
import cn.lansatec.util.LogUtils;
import cn.lansatec.util.StringUtil;
import cn.lansatec.util.TimeUtil;
import cn.lansatec.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.calvetix.model.FaceInfo;
import org.calvetix.nativeservice.FaceRecognize;

/**
 * 
 * LansatecFaceSDK SDK核心入口
 *
 */

public class LansatecFaceSDK implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TAG = LogUtils.makeLogTag("LansatecFaceSDK");

	/**
	 * The single instance, created on the first getInstance call.
	 */
	private static LansatecFaceSDK lansatecFaceSDK = null;
	
	/**
	 * Set by the first getInstance call to the LansaTec folder under external storage; stays null
	 * before that.
	 */
	private static String publicFilePath;//SD根目录

	/**
	 * Mouth scores collected for the current lips digit. startLipsDetect creates the list,
	 * CallBackFaceDetect appends to it, and lipsRunnable scores and clears it, then sets it to
	 * null when lips ends. It is volatile so the detection thread sees each reassignment.
	 */
	static volatile ArrayList<Float> perScoreList;//连续活体

	/** 预览宽度 */
	static int previewWidth = -1;//手机屏幕--预览宽度
	/** 预览高度 */
	static int previewHight = -1;//手机屏幕--预览高度
	/** 屏幕方向，角度表示，默认n为0,横屏 */
	static int screenDegree = 0;
	
	/**
	 * Only when this is true does a mouth score of -2 count toward fakefaceCount during a lips,
	 * mouth or eye step. setHeadFakeface sets it.
	 */
	private static boolean isHeadFakeface = false;//转头假脸
	private static int fakefaceCount = 0;//假脸计数
	private static int fakefaceCountSetting = 3;//假脸次数设置(命中假脸，超过 3 次则退出界面提示动作不合标准)
	private static int shakeCount = 0;//摇晃计数
	private static int ShakeCountSetting = 3;//摇晃次数设置(摇晃超过 3 次则退出界面提示动作不合标准)
	/**
	 * Wall-clock time of the last frame that had a face; CallBackFaceDetect measures the gap since
	 * then on frames without a face.
	 */
	private static long continueFrameMiss = 0;// 上次检测到人脸的时间
	/**
	 * Maximum gap in milliseconds allowed during lips, mouth and eye steps.
	 */
	private static long continueFrameMissSetting = 500;// 判断连续丢失帧时间 500
	/**
	 * Head steps get a wider window. setContinueFrameMissSetting keeps it 1000 ms above the other
	 * setting, so the defaults are 500 and 1500.
	 */
	private static long headcontinueFrameMissSetting = 1500;// 判断连续丢失帧时间 1500
	private static DetectCallBack detectCallBack;
	private static UserVerifyCallBack userVerifyCallBack;//人证比对回调
	private static LiveCallBack liveCallBack;//活体测试回调
	private static RecognizeCallBack recognizeCallBack;//人脸识别回调
	private static OCRCallBack oCRCallBack;//OCR识别回调
	private static SnapShotCallBack snapShotCallBack;
	private static SurfaceView mSurfaceView;//控件--预览控件 
	private static TextureView mTextureView;//控件--预览控件 
	/**
	 * Compared with HEAD_LIVE_LEVEL2 and HEAD_LIVE_LEVEL3 in CallbackHeadRotateDetectResult; any
	 * other value takes the branch that accepts every result.
	 */
	private static int headLiveLevel = 2;//头部活体
	/**
	 * Direction passed to startHeadRotateDetect: 1 to 4 are checked against YawL, YawR, PitchU and
	 * PitchD.
	 */
	private static int headDirect;
	/**
	 * startStep sets exactly one of these step flags and clears the others, and stopStep clears
	 * all of them. Each result callback acts only while its own flag is set.
	 */
	static boolean isLips = false;//是否做连续活体步骤
	static boolean isMouthOpen = false;//是否做张闭嘴
	static boolean isHead = false;//是否做左右摇头
	static boolean isVerfy = false;//是否做人证比对 、人脸识别
	static boolean isEye = false;//是否眨眼
	/**
	 * Becomes true on the first frame with a face. The lost-face timeout can fire only after that,
	 * and firing resets the flag so one loss is reported once. startDetectFace and stopDetectFace
	 * also reset it.
	 */
	static boolean isFristDetectFace = false;
	/**
	 * 头部活体等级 LEVEL1：每个方向随机 LEVEL2:每个方向一次，方向随机 LEVEL3:每个方向一次，方向按 左、右顺序
	 */
	public static final int HEAD_LIVE_LEVEL1 = 1;// 1: 每个方向随机
	public static final int HEAD_LIVE_LEVEL2 = 2;// 2：每个方向一次，方向随机
	public static final int HEAD_LIVE_LEVEL3 = 3;// 3：每个方向一次，方向按 左、右
	
	/**
	 * Per-session lips counters, reset by startLipsDetect. Each scored frame counts once in the
	 * total and in at most one of the open or close counters.
	 */
	private int closeFrameCount;
	private int openFrameCount;
	private int totalFrameCount;
	/**
	 * Sized for one YUV420 frame: w*h luminance bytes plus w*h/2 chroma, so 640x480 needs 460800
	 * bytes. The size is fixed when the instance is created, using the preview size set at that
	 * moment, and processVideoFrame drops any frame shorter than this buffer.
	 */
	private byte[] dest = new byte[CameraInterface.camera_preview_w
			* CameraInterface.camera_preview_h * 3 / 2];//用来接收预览图像数据，容器
	/**
	 * Snapshot deadline in epoch milliseconds; 0 means no snapshot is pending.
	 */
	private long snap_time = 0;
	private String snap_path = "";
	/**
	 * Platform recorder used by startRecord and stopRecord; it is separate from the engine
	 * recording driven by recordStart.
	 */
	MediaRecorder mediaRecorder;
	/**
	 * Latest frame from setmFrame, read by the worker thread while holding lockPreview.
	 */
	private byte[] mFrame;
	/**
	 * Keys passed to startStep to choose which step flag is set.
	 */
	private final int STEP_MOUTH=1;
	private final int STEP_HEAD=2;
	private final int STEP_LIPS=3;
	private final int STEP_VERFY=4;
	private final int STEP_EYE=5;
	/**
	 * Binary digit string from getRandomNumber; lips round k prompts and scores character k-1.
	 */
	String lipsSequence;
	Runnable lipsRunnable;
	/**
	 * Message 100, posted by startRecord 100 ms after the recorder starts, installs a fresh
	 * preview callback on the camera so frames keep arriving while the recorder holds it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				LOGW(TAG, "延迟一秒设置回调");
				CameraInterface.getInstance().getCameraDevice().setPreviewCallback(new CaremaPreviewCallback());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	/** sdk算法执行 */
	private boolean bDetecting = false;

	/** 视频录像状态 */
	private boolean bRecording = false;
	
	/**
	 * Time at which recordStart succeeded; processVideoFrame stamps each recorded frame relative
	 * to it.
	 */
	private long recordTimeStamp = 0;
	
	/**
	 * Audio sample rate passed to RecordStart.
	 */
	private int rateAudioSample = 16000;
	
	/**
	 * Single worker thread that runs VideoRecordRunnable; startVideo replaces it only when it is
	 * absent or has ended.
	 */
	private Thread videoThread = null;
	
	/**
	 * Keeps RecordPushFrame in processVideoFrame from overlapping RecordStop in recordStop.
	 */
	private Object lockRecord = new Object();

	/**
	 * Monitor for handing frames over: setmFrame and stopVideo notify it, and the worker waits on
	 * it.
	 */
	private Object lockPreview = new Object();
	
	/** 算法引擎 */
	FaceRecognize faceRecognize;

	/**
	 * A score below this threshold counts as open and matches digit '1'. A score above it counts
	 * as closed and matches '0'. A score exactly equal matches neither.
	 */
	float lipsThreshold = 0.5f;
	
	/**
	 * 0 before the first prompt, then k after digit k has been prompted.
	 */
	int lipsCount=0;
	
	/**
	 * Score of the last scored lips round, passed to onLipsResult.
	 */
	float totalScore=0.0f;
	/**
	 * 无参构造方法
	 */
	private LansatecFaceSDK() {
		faceRecognize = FaceRecognize.getInstance();
	}

	/**
	 * params[0] is the image path, and params[1] is "1" for the front side or anything else for
	 * the back. OCRIDCard runs in doInBackground, so oCRCallBack is called on the task's worker
	 * thread.
	 */
	private class IDCardOCRTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String filePath = params[0];
			if (("1".equals(params[1]))) {
				OCRIDCard(filePath, true);
			}else {
				OCRIDCard(filePath, false);
			}
			 
			return null;
		}
	}

	/**
	 * Processes one detection array. Indices 0 to 3 are the face box in image pixels, index 7 is
	 * the mouth score, where -1 and -2 have special meaning, and indices 4 to 11 are passed on
	 * unchanged.
	 */
	public static void CallBackFaceDetect(float[] faceInfo) {

		LOGV(TAG, "CallBackFaceDetect");
		// A frame with no face gets a zero-size box. Example with the 500 ms default during lips:
		// last face at 1000 and this frame at 1600 gives 600 > 500, so one OnActionNotStandard
		// fires and the timer restarts.
		if (faceInfo[2] <= 0 || faceInfo[3] <= 0) {// 中间代码 未检测到人脸个数等于零
			faceInfo[2] = 0;
			faceInfo[3] = 0;
			if (isFristDetectFace && isHead) {
				if ((System.currentTimeMillis() - continueFrameMiss) > headcontinueFrameMissSetting) {

					if (null != detectCallBack) {
						detectCallBack.OnActionNotStandard();
					}
					continueFrameMiss = System.currentTimeMillis();
					isFristDetectFace = false;
					LOGV("OnActionNotStandard", "missFrame isHead"
							+ headcontinueFrameMissSetting);

				}

			}
			if (isFristDetectFace && (isLips || isMouthOpen || isEye)) {
				if ((System.currentTimeMillis() - continueFrameMiss) > continueFrameMissSetting) {

					if (null != detectCallBack) {
						detectCallBack.OnActionNotStandard();
					}
					continueFrameMiss = System.currentTimeMillis();
					isFristDetectFace = false;

					LOGV("OnActionNotStandard", "missFrame "
							+ (isLips ? "isLips" : "")+(isMouthOpen?"isMouthOpen":"")+(isEye?"isEye":"")
							+ continueFrameMissSetting);

				}

			}
		} else {
			// A face is present, so the miss timer restarts from now.
			isFristDetectFace = true;
			continueFrameMiss = System.currentTimeMillis();

		}

		float mouthScore = faceInfo[7];

		// -1 counts as a shake during lips, mouth or eye steps; during a head step it is only
		// logged.
		if ((-1) == mouthScore) {
			if (isHead) {
				LOGV("OnActionNotStandard", "isHead" + mouthScore);
			} else   if (isLips || isMouthOpen||isEye) {
				shakeCount++;
				LOGV("OnActionNotStandard", "shakeCount"+(isLips ? "isLips" : "")+(isMouthOpen?"isMouthOpen":"")+(isEye?"isEye":"")+(isVerfy?"isVerfy":"")
						+ shakeCount);
			}else {
				LOGV("OnActionNotStandard", "mouthScore=" + mouthScore);
			}
		} else {

			// The main-thread lips runnable scores and drops this list, so it is used under its lock.
			ArrayList<Float> scores = perScoreList;
			// Every score other than -1, including -2, is added while lips is running.
			if (isLips && null != scores) {
				synchronized (scores) {
					scores.add(mouthScore);
				}
			}

		}
		// -2 counts toward fakefaceCount only when setHeadFakeface enabled it.
		if ((-2) == mouthScore) {
			if (isHeadFakeface) {

				if (isLips || isMouthOpen || isEye) {
					fakefaceCount++;
					LOGV("OnActionNotStandard", "fakefaceCount"+(isLips ? "isLips" : "")+(isMouthOpen?"isMouthOpen":"")+(isEye?"isEye":"")+(isVerfy?"isVerfy":"")
							+ fakefaceCount);

				}else 
				if (isHead) {
					LOGV("OnActionNotStandard", "isHead" + mouthScore);
				}else {
					LOGV("OnActionNotStandard", "mouthScore=" + mouthScore);
				}

			}

		}
		// Reaching the limit reports once and resets the count. With the default of 3, every third
		// shaky frame triggers one report.
		if (shakeCount >= ShakeCountSetting) {
			if (null != detectCallBack) {
				detectCallBack.OnActionNotStandard();
			}
			shakeCount = 0;
			LOGI("OnActionNotStandard", "shakeCount "
					+ ShakeCountSetting);
		}
		if(fakefaceCount >= fakefaceCountSetting){
			if (null != detectCallBack) {
				detectCallBack.OnActionNotStandard();
			}
			fakefaceCount = 0;
			LOGI("OnActionNotStandard", "fakefaceCount " + fakefaceCountSetting);
		}

		// The view size is read again on every frame. If neither view has been set, the box is
		// forwarded in raw image pixels and no scaling is done.
		if (null != mSurfaceView) {
			previewWidth = mSurfaceView.getWidth();
			previewHight = mSurfaceView.getHeight();
		} else
		if (null != mTextureView) {
			previewWidth = mTextureView.getWidth();
			previewHight = mTextureView.getHeight();
		} else {
			LOGI(TAG, "mSurfaceView mTextureView null ");
			if (null != detectCallBack) {
				detectCallBack.OnDetectFaceInfo((int) faceInfo[0],
						(int) faceInfo[1], (int) faceInfo[2], (int) faceInfo[3],
						faceInfo[4], faceInfo[5], faceInfo[6], faceInfo[7],
						faceInfo[8], faceInfo[9], faceInfo[10], faceInfo[11]);

			}
			return;
		}

		int imgWidth = CameraInterface.camera_preview_w;
		int imgHeight = CameraInterface.camera_preview_h;
		// In portrait the frame was rotated, so the rotated dimensions are used.
		if (screenDegree == 90) {
			imgWidth = CameraInterface.camera_preview_afterR_w;
			imgHeight = CameraInterface.camera_preview_afterR_h;
		}
		int fixH = CameraInterface.fixH;
		// The arithmetic is float, then rounded. Example: x=160 in a 480-wide rotated image shown
		// in a 1080-wide view gives 160*1080/480 = 360. The vertical scale uses the view height
		// minus fixH.
		int x = Math.round(faceInfo[0] * previewWidth / imgWidth);
		int y = Math.round(faceInfo[1] * (previewHight - fixH) / imgHeight);
		int w = Math.round(faceInfo[2] * previewWidth / imgWidth);
		int h = Math.round(faceInfo[3] * (previewHight - fixH) / imgHeight);

		if (null != detectCallBack) {
			detectCallBack.OnDetectFaceInfo(x, y, w, h, faceInfo[4],
					faceInfo[5], faceInfo[6], faceInfo[7], faceInfo[8],
					faceInfo[9], faceInfo[10], faceInfo[11]);

		}
	}

	public static void CallBackFaceDetectStatus(int ret) {
		LOGV("CallBack", "CallBackFaceDetectStatus" + " ret=" + ret);
		if (null != detectCallBack) {
			detectCallBack.OnDetectFaceStatus(ret);
		}

	}

	/**
	 * Acts only during the verify step. The step is cleared before the callbacks run, so a
	 * callback can start a new step.
	 */
	public static void CallBackFaceVerifyResult(int ret, double score,String sessionId) {
		LOGI(TAG, "CallBackFaceVerifyResult score=" + score);
		if(isVerfy){
			stopStep();
			// Rounds to two decimals: 0.87654 becomes 87.654, then 88, then 0.88.
			double saveScore = (double) Math.round(score * 100) / 100;
			if (null != userVerifyCallBack) {
				userVerifyCallBack.OnLoginFaceResult(ret, saveScore);
			}
			if (null != recognizeCallBack) {
				recognizeCallBack.OnFaceVerifyResult(ret, saveScore,sessionId);
			}  
		}
	}

	/**
	 * Registration results are forwarded with no step check.
	 */
	public static void CallBackRegistUserFaceResult(int ret) {
		LOGI("CallBack", "CallBackRegistUserFaceResult" + " ret=" + ret);
		if (null != userVerifyCallBack) {
			userVerifyCallBack.OnRegistFaceResult(ret);
		}

	}

	/**
	 * The eye result is delivered only during the eye step, which it ends.
	 */
	public static void CallbackEyeDetectResult(int ret){
		LOGI("CallBack", "CallbackEyeDetectResult" + " ret=" + ret);
		if(isEye){
			stopStep();
			if (null != liveCallBack) {
				liveCallBack.OnEyeDetectResult(ret);
			}
		}
	}
	public static void CallbackHeadRotateDetectResult(int ret) {
		LOGI("CallBack", "CallbackHeadRotateDetectResult" + " ret=" + ret);
		if(isHead){
			if (null != liveCallBack) {
				// Codes above 705 end the step and are reported whatever direction was requested.
				if(ret>705){	
					liveCallBack.OnHeadRotateDetectResult(ret);
					stopStep();
				}else{
					// Level 2 ignores a result for a direction other than headDirect and keeps the
					// step running; a matching result ends the step and is reported.
					if(HEAD_LIVE_LEVEL2 == headLiveLevel){
						if ((1 == headDirect && FaceEnumResult.EnumLocalHeadRotateDetectYawL != ret)
								|| (2 == headDirect && FaceEnumResult.EnumLocalHeadRotateDetectYawR != ret)
								|| (3 == headDirect && FaceEnumResult.EnumLocalHeadRotateDetectPitchU != ret)
								|| (4 == headDirect && FaceEnumResult.EnumLocalHeadRotateDetectPitchD != ret)) {
						} else{
							stopStep();
							liveCallBack.OnHeadRotateDetectResult(ret);	
						}
					} else {
						// Level 3 reports a mismatched direction as OnActionNotStandard and keeps
						// the step running. Every other level, and a matching result, falls
						// through and is accepted.
						if(HEAD_LIVE_LEVEL3 == headLiveLevel){
							if((1 == headDirect && FaceEnumResult.EnumLocalHeadRotateDetectYawL != ret)) {
								if (null != detectCallBack) {
									detectCallBack.OnActionNotStandard();
								}
								return;
							}
							if((2 == headDirect && FaceEnumResult.EnumLocalHeadRotateDetectYawR != ret)) {
								if (null != detectCallBack) {
									detectCallBack.OnActionNotStandard();
								}
								return;
							}
							if((3 == headDirect && FaceEnumResult.EnumLocalHeadRotateDetectPitchU != ret)) {
								if (null != detectCallBack) {
									detectCallBack.OnActionNotStandard();
								}
								return;
							}
							if((4 == headDirect && FaceEnumResult.EnumLocalHeadRotateDetectPitchD != ret)) {
								if (null != detectCallBack) {
									detectCallBack.OnActionNotStandard();
								}
								return;
							}
						}
						stopStep();
						liveCallBack.OnHeadRotateDetectResult(ret);	
					}
				}
			}
		}		
	}

	public static void CallbackMouthDetectResult(int ret) {
		LOGI("CallBack", "CallbackMouthDetectResult" + " ret=" + ret);
		if(isMouthOpen){
			stopStep();
			if (null != liveCallBack) {
				liveCallBack.OnMouthDetectResult(ret);
			}
		}
	}

	/**
	 * The text after the last dot is the image type, so "a/b.jpg" gives "jpg"; a path with no dot
	 * passes the whole path, because lastIndexOf returns -1. Returns the code that was also sent
	 * to the callback.
	 */
	private int OCRIDCard(String imagePath, boolean isFrontSide) {
		int ret = 0;
		try {
			// 识别并解析结果
			Map<String, String> result = Util.ocrGetResult(Util.ocrScan(
					Util.file2byte(new File(imagePath)), imagePath.substring(imagePath.lastIndexOf(".") + 1)));
			LOGI(TAG, result.toString());
			// Stays 800 when the "result" field is missing or not a number, because
			// Integer.valueOf then throws and the inner catch ignores it.
			ret = 800;
			try {
				int resultCode = Integer.valueOf(result.get("result"));
				// Only a result field of 1 maps to 0; any other number maps to EnumLocalOCRFail.
				if (resultCode != 1) {
					ret = FaceEnumResult.EnumLocalOCRFail;
				} else {
					ret = 0;
				}
			} catch (Exception e) {
			}
			if (isFrontSide) {
				if (null != oCRCallBack) {
					oCRCallBack.onIDCardFrontOCRResult(ret, result);
				}
			} else {
				if (null != oCRCallBack) {
					oCRCallBack.onIDCardBackOCRResult(ret, result);
				}
			}
		} catch (Exception e) {
			LOGI(TAG, "Exception: " + e.getLocalizedMessage());
			// An unreadable image or a failed scan is reported as a failed OCR with no fields.
			ret = FaceEnumResult.EnumLocalOCRFail;
			if (null != oCRCallBack) {
				if (isFrontSide) {
					oCRCallBack.onIDCardFrontOCRResult(ret, new HashMap<String, String>());
				} else {
					oCRCallBack.onIDCardBackOCRResult(ret, new HashMap<String, String>());
				}
			}
		}
		return ret;
	}

	/**
	 * short[] -->byte[]
	 */
	private byte[] Shorts2Bytes(short[] values, int length) {
		// Output is two bytes per value in native byte order, through getBytes; only the first
		// length values are read.
		byte[] buf = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			byte[] b = getBytes(values[i]);
			for (int j = 0; j < 2; j++) {
				buf[i * 2 + j] = b[j];
			}
		}
		return buf;
	}

	/**
	 * Reports first and clears the step afterwards.
	 */
	private void callOnVerifyFaceImgResult(int result, double score,String sessionId) {
		LOGW(TAG, "callOnVerifyFaceImgResult score=" + score);
		if (null != recognizeCallBack) {
			recognizeCallBack.OnFaceVerifyResult(result, score,sessionId);
		}
		stopStep();
	}

	private void callOnVerifyTwoImgResult(int result, double score,String sessionId) {
		LOGV(TAG, "callOnVerifyTwoImgResult score=" + score);
		if (null != recognizeCallBack) {
			recognizeCallBack.OnVerifyTwoImgResult(result, score,sessionId);
		}
		stopStep();
	}
	/**
	 * Compares the best ID picture held by the engine, from GetBestImg, with jpgData. If either is
	 * empty, -1 and score 0 are reported at once. Otherwise the engine call runs in the background
	 * and the result is delivered in onPostExecute.
	 */
	private void faceVerifyByImg(final byte[] jpgData) {//人脸识别
		
		final byte[] jpgDataA=getBestIdImageBuf();
		if(null==jpgDataA||0==jpgDataA.length){
			callOnVerifyFaceImgResult(-1, 0.0,"");
			return;
		}
		if(null==jpgData||0==jpgData.length){
			callOnVerifyFaceImgResult(-1, 0.0,"");
			return;
		}
		new AsyncTask<String, Integer, Integer>() {
			FaceInfo faceInfo = null;

			@Override
			protected Integer doInBackground(String... arg0) {
				// The verify flag is set only once the background task runs, so a result callback
				// arriving before that is ignored by CallBackFaceVerifyResult.
				startStep(STEP_VERFY);
				faceInfo = faceRecognize.VerifyByImgsSyn(jpgDataA, jpgDataA.length, jpgData,
						jpgData.length);

				return 0;
			}
			@Override
			protected void onPostExecute(Integer result) {
				if (null == faceInfo) {
					callOnVerifyFaceImgResult(-1, 0.0,"");
					return;
				}

				double score = (double) Math.round(faceInfo.FaceVerifyScore * 100) / 100;
				// sessionId stays null when the engine returns none, while the early failure paths
				// pass an empty string.
				String sessionId = null;
				try {
					if (null != faceInfo.sessionID
							&& faceInfo.sessionID.length > 0)
						sessionId = new String(faceInfo.sessionID, "gbk");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				callOnVerifyFaceImgResult(faceInfo.result, score, sessionId);
			}
		}.execute();
		
	}
	
	
	private void faceVerifyByTwoImages(final byte[] imgA, final byte[] imgB) {//人证比对
		LOGI(TAG, "faceVerifyByTwoImages");
		// The step is set before validation so that the failure paths, through
		// callOnVerifyTwoImgResult, clear it again.
		startStep(STEP_VERFY);
		if(null==imgA||0==imgA.length){
			callOnVerifyTwoImgResult(-1, 0.0,"");
			return;
		}
		if(null==imgB||0==imgB.length){
			callOnVerifyTwoImgResult(-1, 0.0,"");
			return;
		}
		new AsyncTask<String, Integer, Integer>() {
			FaceInfo faceInfo = null;

			@Override
			protected Integer doInBackground(String... arg0) {
				faceInfo = faceRecognize.VerifyByImgsSyn(imgA, imgA.length, imgB,
						imgB.length);
				return 0;
			}
			@Override
			protected void onPostExecute(Integer result) {
				if (null == faceInfo) {
					callOnVerifyTwoImgResult(-1, 0.0,"");
					return;
				}
				double score = (double) Math.round(faceInfo.FaceVerifyScore * 100) / 100;
				String sessionId = null;
				try {
					if (null != faceInfo.sessionID
							&& faceInfo.sessionID.length > 0)
						sessionId = new String(faceInfo.sessionID, "gbk");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				callOnVerifyTwoImgResult(faceInfo.result, score, sessionId);
			}
		}.execute();

	}

	private byte[] getBytes(short s) {
		return getBytes(s, isBigEndian());
	}

	/**
	 * short转byte[]
	 * @param s
	 * @param bBigEnding
	 * @return
	 */
	private byte[] getBytes(short s, boolean bBigEnding) {
		byte[] buf = new byte[2];
		if (bBigEnding)
			for (int i = buf.length - 1; i >= 0; i--) {
				buf[i] = (byte) (s & 0x00ff);
				s >>= 8;
			}
		else
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) (s & 0x00ff);
				s >>= 8;
			}

		return buf;
	}

	private Bitmap getIDFaceImage(String imgPath) throws IOException {

		return getIDFaceImage(Util.file2byte(new File(imgPath)));
	}

	private String getIDFaceImagePath(byte[] jpgData) {
		// Returns the static FaceInfo.iDFaceImg path only when the engine produced a non-empty
		// face crop, and null otherwise.
		FaceInfo faceInfo = faceRecognize.getIDFaceImg(jpgData, jpgData.length);
		LOGI(TAG, "getIDFaceImagePath length=" + (null == faceInfo.idPicBuf ? 0 : faceInfo.idPicBuf.length));
		if (null != faceInfo.idPicBuf && faceInfo.idPicBuf.length > 0) {
			
			return FaceInfo.iDFaceImg;
		}
		return null;
	}
	/**
	 * Lazy singleton without synchronization. The first call also creates the LansaTec folder
	 * under external storage.
	 */
	public static LansatecFaceSDK getInstance() {
		if (lansatecFaceSDK == null) {
			lansatecFaceSDK = new LansatecFaceSDK();
			// The folder is created once, alongside the instance.
			publicFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ "LansaTec";
			FileUtil.mkDir(publicFilePath);
			
		}
		return lansatecFaceSDK;
	}

	public static String getPublicFilePath() {
		return publicFilePath;
	}

	private String getRandomNumber(int count) {
		// count must be at least 1, because count 0 makes nextInt(0) throw. Example count=4: range
		// 16, random value 1 to 15, so 5 gives "101", which is right-padded to "1010". The leading
		// digit is always '1' because the value is at least 1.
		int permitRange = (int) Math.pow(2, count);
		Random random = new Random();
		int randomNum = random.nextInt(permitRange - 1) + 1;
		String preNumberStr = Integer.toBinaryString(randomNum);
		String numberStr = StringUtil.rightPad(preNumberStr, count, "0");
		if (numberStr.startsWith("0")) {
			numberStr.replaceFirst("0", "1");
		}
		int maxRepeatNum = 5;
		// Up to five passes break runs of three equal digits: "111" becomes "101" and "000"
		// becomes "010", so "10001" becomes "10101". More than five passes may be needed to remove
		// every run in a long string.
		for (int index = 0; index < maxRepeatNum; index++) {
			if (numberStr.contains("111")) {
				numberStr = numberStr.replace("111", "101");
			}
			if (numberStr.contains("000")) {
				numberStr = numberStr.replace("000", "010");
			}
		}
		LOGI(TAG, "getRandomNumber=" + numberStr);
		return numberStr;
	}

	public static void setContinueFrameMissSetting(
			long continueFrameMissSetting) {
		// Setting the normal window also moves the head window to 1000 ms above it.
		LansatecFaceSDK.continueFrameMissSetting = continueFrameMissSetting;
		LansatecFaceSDK.headcontinueFrameMissSetting = continueFrameMissSetting+1000;
	}

	public static void setDetectCallBack(DetectCallBack detectCallBack) {
		LansatecFaceSDK.detectCallBack = detectCallBack;
	}


	/**
	 * 
	 * @param fakefaceCountSetting
	 *            命中假脸，超过 3 次则退出界面提示动作不合标准
	 */
	public static void setFakefaceCountSetting(int fakefaceCountSetting) {
		LansatecFaceSDK.fakefaceCountSetting = fakefaceCountSetting;
	}
	
	public static void setHeadLiveLevel(int level){
		headLiveLevel = level;
	}

	public static void setLiveCallBack(LiveCallBack liveCallBack) {
		LansatecFaceSDK.liveCallBack = liveCallBack;
	}

	public static void setOcrCallBack(OCRCallBack ocrCallBack) {
		LansatecFaceSDK.oCRCallBack = ocrCallBack;
	}
	
	public static void setRecognizeCallBack(
			RecognizeCallBack recognizeCallBack) {
		LansatecFaceSDK.recognizeCallBack = recognizeCallBack;
	}
	
	/**
	 * 
	 * @param shakeCountSetting
	 *            摇晃超过 3 次则退出界面提示动作不合标准
	 */
	public static void setShakeCountSetting(int shakeCountSetting) {
		LansatecFaceSDK.ShakeCountSetting = shakeCountSetting;
	}

	/**
	 * Set only through snapShot, which passes its own callback.
	 */
	private static void setSnapShotCallBack(SnapShotCallBack snapShotCallBack) {
		LansatecFaceSDK.snapShotCallBack = snapShotCallBack;
	}

	public static void setUserVerifyCallBack(
			UserVerifyCallBack userVerifyCallBack) {
		LansatecFaceSDK.userVerifyCallBack = userVerifyCallBack;
	}

	/**
	 * The preview size statics are written before the camera is opened. cameraId 0 selects the
	 * front camera and any other value the back. Portrait orientation of the view's context sets
	 * screenDegree to 90, which later selects the rotated frame sizes.
	 */
	@SuppressLint("InlinedApi")
	private int startCapture(int cameraId, int w, int h,SurfaceView surfaceView) {
		LOGI(TAG, "startCapture");
		CameraInterface.camera_preview_w = w;
		CameraInterface.camera_preview_h = h;
		if(0 == cameraId){
			CameraInterface.getInstance().doOpenCamera(null,Camera.CameraInfo.CAMERA_FACING_FRONT);
			CameraInterface.FACING_FRONT = true;
		}else{
			CameraInterface.getInstance().doOpenCamera(null,Camera.CameraInfo.CAMERA_FACING_BACK);
			CameraInterface.FACING_FRONT = false;
		}
		mSurfaceView = surfaceView;
		if (Util.isScreenPortrait(mSurfaceView.getContext())) {
			screenDegree = 90;
		} else {
			screenDegree = 0;
		}
		return 0;
	}

	@SuppressLint("InlinedApi")
	private int startCapture(int cameraId, int w, int h,TextureView textureView) {
		LOGI(TAG, "startCapture");
		CameraInterface.camera_preview_w = w;
		CameraInterface.camera_preview_h = h;
		if(0 == cameraId){
			CameraInterface.getInstance().doOpenCamera(null,Camera.CameraInfo.CAMERA_FACING_FRONT);
			CameraInterface.FACING_FRONT = true;
		}else{
			CameraInterface.getInstance().doOpenCamera(null,Camera.CameraInfo.CAMERA_FACING_BACK);
			CameraInterface.FACING_FRONT = false;
		}

		mTextureView = textureView;
		if (Util.isScreenPortrait(mTextureView.getContext())) {
			screenDegree = 90;
		} else {
			screenDegree = 0;
		}
		return 0;
	}
	
	
	/**
	 * A valid key sets its own flag and clears the rest; an unknown key clears all of them.
	 */
	private void startStep(int stepKey){

		if (STEP_HEAD == stepKey) {
			isHead = true;
		} else{
			isHead = false;
		}
	
		if (STEP_MOUTH == stepKey) {
			isMouthOpen = true;
		} else{
			isMouthOpen = false;
		}
		if (STEP_LIPS == stepKey) {
			isLips = true;
		} else{
			isLips = false;
		}
		if (STEP_VERFY == stepKey) {
			isVerfy = true;
		} else{
			isVerfy = false;
		}
		if (STEP_EYE == stepKey) {
			isEye = true;
		} else{
			isEye = false;
		}

	}
	/**
	 * Detection, engine recording and snapshots all share one worker; a second start while it is
	 * alive does nothing.
	 */
	private int startVideo() {
		LOGI(TAG, "startVideo");
		if (null == videoThread || !videoThread.isAlive()) {
			LOGI(TAG, "null == videoThread");
			videoThread = new Thread(new VideoRecordRunnable());
			videoThread.start();
		}else {
			LOGI("video", "null != videoThread");
		}

		return 0;
	}
	private static void stopStep(){
		isLips = false;
		isMouthOpen = false;
		isHead = false;
		isVerfy =false;
		isEye =false;
	}
	/**
	 * snap_time is cleared first, so a pending snapshot is dropped. The thread is joined only when
	 * neither detection nor recording still needs it. The notify wakes the waiting worker so it
	 * rechecks its loop condition and ends, and join blocks the caller until it has.
	 */
	private void stopVideo() {
		LOGI(TAG, "stopVideo()");
		snap_time = 0;
		Log.e("video", "videoThread:"+videoThread+"bRecording:"+bRecording+"bDetecting:"+ bDetecting+ "snap_time=" + snap_time);
		if (null != videoThread && !bRecording && !bDetecting
				&& snap_time == 0) {
			try {
				synchronized (lockPreview) {
					lockPreview.notify();
				}
				videoThread.join();
				videoThread = null;
				LOGI("video", "videoThread null");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void IDCardBackOCR(String imagePath) {
		new IDCardOCRTask().execute(imagePath, "0");
	}

	public void IDCardFrontOCR(String imagePath) {
		new IDCardOCRTask().execute(imagePath, "1");
	}

	public int destroy() {
		stopStep();
		LOGI(TAG, "destroy");
		return faceRecognize.Destroy();
	}
	
	public void faceVerifyByImg(Bitmap bitmap) {
		faceVerifyByImg(ImgUtil.bitmapToByte(bitmap, Bitmap.CompressFormat.JPEG));
	}

	/**
	 * If the file cannot be read, jpgData stays null and the failure is reported as -1 through the
	 * callback.
	 */
	public void faceVerifyByImg(String imgPath) {
		
		byte[] jpgData =null;
		try {
			jpgData = Util.file2byte(new File(imgPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		faceVerifyByImg(jpgData);
	}

	public void faceVerifyByTwoImages(Bitmap bitmap1, Bitmap bitmap2) {
		faceVerifyByTwoImages(ImgUtil.bitmapToByte(bitmap1, Bitmap.CompressFormat.JPEG), ImgUtil.bitmapToByte(bitmap2, Bitmap.CompressFormat.JPEG));
	}

	/**
	 * If either read fails, the call still goes ahead with the unread array as null, which reports
	 * -1 through the callback.
	 */
	public void faceVerifyByTwoImages(String imgPath1, String imgPath2) {
		LOGI(TAG, "faceVerifyByTwoImages");
		byte[] jpgData1 =null;
		byte[] jpgData2 =null;
		try {
			jpgData1 = Util.file2byte(new File(imgPath1));
			jpgData2 = Util.file2byte(new File(imgPath2));
			faceVerifyByTwoImages(jpgData1, jpgData2);
		} catch (IOException e) {
			faceVerifyByTwoImages(jpgData1, jpgData2);
			e.printStackTrace();
		}

	}


	/**
	 * Returns -1 at once, after also firing the callback, when the engine holds no ID picture.
	 * Otherwise it returns 0 and the result arrives later through callOnVerifyFaceImgResult.
	 */
	public int faceVerifyByUrl(final String url) {
		LOGI(TAG, "faceVerifyByUrl");
		startStep(STEP_VERFY);
		final byte[] jpgData=getBestIdImageBuf();
		if(null==jpgData||0==jpgData.length){
			callOnVerifyFaceImgResult(-1, 0.0,"");
			return -1;
		}
		new AsyncTask<String, Integer, Integer>() {
			FaceInfo faceInfo = null;

			@Override
			protected Integer doInBackground(String... arg0) {
				faceInfo = faceRecognize.StartFaceVerifySyn(url, jpgData);
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (null == faceInfo) {
					callOnVerifyFaceImgResult(-1, 0.0,"");
					return;
				}
				double score = (double) Math.round(faceInfo.FaceVerifyScore * 100) / 100;
				String sessionId = null;
				try {
					if (null != faceInfo.sessionID
							&& faceInfo.sessionID.length > 0)
						sessionId = new String(faceInfo.sessionID, "gbk");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				callOnVerifyFaceImgResult(faceInfo.result, score, sessionId);
			}
		}.execute();
		return 0;

	}
	
	public Bitmap getBestFaceImage() {
		FaceInfo faceInfo = faceRecognize.GetBestImg();
		Bitmap image = null;
		if (null != faceInfo.outBestImgBuf && faceInfo.outBestImgBuf.length > 0) {
			LOGI(TAG, "getBestFaceImage outBestImgBuf=" + faceInfo.outBestImgBuf.length);
			image = ImgUtil.jpgByteArrayToBitmap(faceInfo.outBestImgBuf);
		}else {
			LOGI(TAG, "getBestFaceImage outBestImgBuf=null");
		}
		return image;
	}

	/**
	 * Index 0 holds the best live image and index 1 the ID picture; either is null when the engine
	 * has none.
	 */
	public Bitmap[] getBestFaceImgs() {
		Bitmap[] images = new Bitmap[2];
		FaceInfo faceInfo = faceRecognize.GetBestImg();
		if (null != faceInfo.idPicBuf && faceInfo.idPicBuf.length > 0) {
			LOGI(TAG, "getBestFaceImgs idPicBuf=" + faceInfo.idPicBuf.length);
			images[1] = ImgUtil.jpgByteArrayToBitmap(faceInfo.idPicBuf);
		}
		if (null != faceInfo.outBestImgBuf && faceInfo.outBestImgBuf.length > 0) {
			LOGI(TAG, "getBestFaceImgs outBestImgBuf=" + faceInfo.outBestImgBuf.length);
			images[0] = ImgUtil.jpgByteArrayToBitmap(faceInfo.outBestImgBuf);
		}
		return images;
	}
	public byte[] getBestIdImageBuf() {
		
		FaceInfo faceInfo = faceRecognize.GetBestImg();
		byte[] idImageBuf = null;
		if (null != faceInfo.idPicBuf && faceInfo.idPicBuf.length > 0) {
			LOGI(TAG, "getBestIdImage idPicBuf=" + faceInfo.idPicBuf.length);
			idImageBuf = faceInfo.idPicBuf;
		} else {
			LOGI(TAG, "getBestIdImage idPicBuf=null");
		}
		return idImageBuf;
	}

	/**
	 * The bitmap is scaled to 800x600 before JPEG encoding.
	 */
	public Bitmap getIDFaceImage(Bitmap bitmap) {
		bitmap = ImgUtil.zoomBitmap(bitmap, 800, 600);
		byte[] jpgData = ImgUtil.bitmapToByte(bitmap, Bitmap.CompressFormat.JPEG);
		return getIDFaceImage(jpgData);
	}

	public Bitmap getIDFaceImage(byte[] jpgData) {
		FaceInfo faceInfo = faceRecognize.getIDFaceImg(jpgData, jpgData.length);
		LOGI(TAG, "getIDFaceImage length=" + faceInfo.idPicBuf);
		if (null != faceInfo.idPicBuf
				&& faceInfo.idPicBuf.length > 0) {
			return ImgUtil.jpgByteArrayToBitmap(faceInfo.idPicBuf);
		}
		return null;
	}

	public String getIDFaceImagePath(String imgPath) throws IOException {

		return getIDFaceImagePath(Util.file2byte(new File(imgPath)));
	}

	/**
	 * The engine's message is decoded as GBK; an empty message leaves the default text.
	 */
	public String getTipMsg(int resultCode) {

		String codeText = "未知错误";
		byte[] errorInfo = faceRecognize.GetErrorInfo(resultCode);
		if (errorInfo.length > 0) {
			try {
				codeText = new String(errorInfo, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		LOGV(TAG, "getTipMsg ret=" + resultCode);
		return codeText;
	}

	public String getVersion() {
		return "1.1";
	}

	public Thread getVideoThread() {
		return videoThread;
	}

	public int init(String storagePath, int channelNum, String ip, String port) {
		return faceRecognize.Init(storagePath, channelNum, ip, port);
	}
	

	public boolean isbDetecting() {
		return bDetecting;
	}

	/**
	 * Runs on the worker thread for each frame handed over by setmFrame, under lockPreview, so the
	 * next frame waits until this one finishes.
	 */
	protected void processVideoFrame(byte[] yuv_data) {
		
		
		if(null == yuv_data)
			return;
		TimeUtil.timeSpanStart();
		// Frames smaller than dest are dropped, which prevents the rotate calls from reading past
		// the end of the input.
		if(yuv_data.length < dest.length){
			LOGI(TAG, "processFrame()::" +"yuv_data.length =" + yuv_data.length + "dest.length=" + dest.length);
			return;
		
		}

		// 前置摄像头
		int fpFlag = 0;
		// Front camera in portrait: rotated and mirrored into dest. Front camera in landscape:
		// left raw and flagged with 5 for the engine. Back camera in portrait: rotated into dest.
		// Back camera in landscape: dest is left untouched.
		if (CameraInterface.FACING_FRONT) {

			if (screenDegree == 90) {
				
				ImageUtil.rotateYUV420SP_90R_Mirror(dest, yuv_data, CameraInterface.camera_preview_w,
						CameraInterface.camera_preview_h);
				fpFlag = 0;
			}else {
				fpFlag = 5;
			}
		} else {
			
			if (screenDegree == 90) {
				ImageUtil.nv21Rotate(yuv_data, CameraInterface.camera_preview_w, 
						CameraInterface.camera_preview_h, dest, 90);
			}
		}

		if (bDetecting) {

			if (screenDegree == 90) {

				faceRecognize.PushFrame(0, dest, dest.length, CameraInterface.camera_preview_afterR_w,
						CameraInterface.camera_preview_afterR_h,0);
			} else {
				
				faceRecognize.PushFrame(0, yuv_data, yuv_data.length, CameraInterface.camera_preview_w,
						CameraInterface.camera_preview_h, fpFlag);

			}
			long elapsed = TimeUtil.timeSpanEnd();
			// Paces detection to about one frame per 100 ms: a push taking 30 ms sleeps 70 ms,
			// while a push taking 80 to 99 ms does not sleep at all.
			if (elapsed < 80) {
				try {
					Thread.sleep(100 - elapsed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (bRecording) {
			
			// 调用jni，录制视频
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			 synchronized (lockRecord) {
				 // The timestamp is milliseconds since recordStart, so the recorder gets a
				 // monotonic relative time base. In landscape dest is not filled, so the raw frame
				 // is recorded; recordStop may have ended the recording meanwhile.
				 if (bRecording) {
					 faceRecognize.RecordPushFrame(screenDegree == 90 ? dest : yuv_data, dest.length,(int)(System.currentTimeMillis()-recordTimeStamp));
				 }
			}
		}
		// The first frame processed before the deadline is saved, so snapShot(path, 3000) captures
		// the next frame rather than waiting 3 s. If no frame arrives before the deadline, a
		// timeout is reported instead.
		if (snap_time > 0) {// time
			LOGI(TAG, "snapshot start");
			if (System.currentTimeMillis() <= snap_time) {
				// 保存抓拍图片,获取bitmap对象，保存为JPG
				byte[] dat = dest;
				int w = CameraInterface.camera_preview_w;
				int h = CameraInterface.camera_preview_h;
				if (screenDegree == 90) {
					dat = dest;
					w = CameraInterface.camera_preview_afterR_w;
					h = CameraInterface.camera_preview_afterR_h;
				} else
					dat = yuv_data;
				// Portrait uses the rotated buffer and its swapped dimensions; landscape uses the
				// raw frame.
				Bitmap bitmap = ImageUtil.yuv420p2bmp(dat, w, h);
				ImgUtil.saveJPGE_After(bitmap, snap_path, 90);
				if (null != snapShotCallBack) {
					snapShotCallBack.OnSnapShot(FaceEnumResult.EnumLocalSnapshotOk);

				}
				snap_time = 0;
			} else {
				if (null != snapShotCallBack) {
					snapShotCallBack.OnSnapShot(FaceEnumResult.EnumLocalSnapshotTimeout);
				}
				snap_time = 0;
			}
		}
	}
	
	/**
	 * Passes the frame straight to the engine with no rotation or pacing.
	 */
	public int pushFrame(int frametype, byte[] buffer, int buflen, int w, int h,int fpFlag) {
		
		return faceRecognize.PushFrame(frametype, buffer, buflen, w, h, fpFlag);
	}

	/**
	 * Returns -1 without calling the engine if a recording is already running. Only an engine
	 * result of 0 marks recording as started, sets the time base and starts the worker. Portrait
	 * records at the rotated size.
	 */
	public int recordStart(String savePath) {
		LOGI(TAG, "recordStart(" + savePath + ")");
		int width = screenDegree == 90 ? CameraInterface.camera_preview_afterR_w : CameraInterface.camera_preview_w;
		int height = screenDegree == 90 ? CameraInterface.camera_preview_afterR_h : CameraInterface.camera_preview_h;
		int ret = -1;
		if (!bRecording) {// 是否正在录制
			// 调用初始化的jni ，开启视频录制
			ret = faceRecognize.RecordStart(savePath, width, height, 25, 512, rateAudioSample, 1, 16);
			if (ret == 0) {
				bRecording = true;
				recordTimeStamp = System.currentTimeMillis();
				startVideo();
			}
		}
		return ret;
	}

	public int recordStop() {
		LOGI(TAG, "recordStop");
		int ret = -1;
		// Holding lockRecord ensures no frame is pushed while RecordStop runs; a second call finds
		// the flag already cleared and returns -1.
		synchronized (lockRecord) {
			if (bRecording) {
				bRecording = false;
				ret = faceRecognize.RecordStop();
			}
		}
		return ret;
	}

	public int registUser(String branch, String name) {
		return faceRecognize.RegistUser(branch, name);
	}

	public int registUserFace() {
		return faceRecognize.RegistUserFaceByLoginMode();
	}

	public void setHeadFakeface(boolean enable){
		isHeadFakeface = enable;
	}
	
	/**
	 * Must be called with a view whose context reports the orientation that CallBackFaceDetect and
	 * processVideoFrame rely on.
	 */
	public void setPreview(SurfaceView surfaceView) {
		mSurfaceView = surfaceView;
		if (Util.isScreenPortrait(mSurfaceView.getContext())) {
			screenDegree = 90;
		} else {
			screenDegree = 0;
		}
	}

	public void setPreview(TextureView textureView) {
		mTextureView = textureView;
		if (Util.isScreenPortrait(mTextureView.getContext())) {
			screenDegree = 90;
		} else {
			screenDegree = 0;
		}
	}
	
	/**
	 * notify wakes the worker only if it is waiting. Frames arriving while it is busy overwrite
	 * mFrame, so only the latest one is processed.
	 */
	public void setmFrame(byte[] data) {
		synchronized (lockPreview) {
			mFrame=data;
			lockPreview.notify();
		}
	}

	// 抓拍
	public void snapShot(String path, int timeDelay, SnapShotCallBack snapShotCallBack) {
		LOGI(TAG, "snapShot");
		// A deadline, not a delay: see processVideoFrame.
		this.snap_time = System.currentTimeMillis() + timeDelay;
		this.snap_path = path;
		setSnapShotCallBack(snapShotCallBack);
		startVideo();
	}
	
	public int startCapture(int cameraId, SurfaceView surfaceView) {
		return startCapture(cameraId, CameraInterface.camera_preview_w, CameraInterface.camera_preview_h, surfaceView);
	}
	
	public int startCapture(int cameraId, TextureView textureView) {
		return startCapture(cameraId, CameraInterface.camera_preview_w, CameraInterface.camera_preview_h, textureView);
	}
	/**
	 * The worker starts when detection starts, and the first face seen then arms the miss timer.
	 */
	public void startDetectFace() {
		LOGI(TAG, "StartDetectFace");
		bDetecting = true;
		isFristDetectFace =false;
		startVideo();
	}
	public int startEyeDetect(int maxFrameCount) {//眨眼
		LOGI(TAG, "startEyeDetect");
		startStep(STEP_EYE);
		return faceRecognize.StartBlinkEyeDetect(maxFrameCount);
	}

	/**
	 * headDirect is stored before the engine starts so that the head result callback can compare
	 * directions.
	 */
	public int startHeadRotateDetect(int faceDirection, double threshold, int maxFrameCount) {
		LOGI(TAG, "");
		startStep(STEP_HEAD);
		headDirect =faceDirection;
		return faceRecognize.StartHeadRotateDetect(faceDirection, threshold, maxFrameCount);
	}
	
	/**
	 * Returns the digit sequence straight away, while the rounds run on the Handler. The first run
	 * prompts digit 1; each later run, delayTime ms after the previous one, scores the previous
	 * digit and prompts the next.
	 */
	public String startLipsDetect(final int count, final long delayTime) {//连续活体
		LOGI(TAG, "startLips");
		startStep(STEP_LIPS);
		perScoreList  = new ArrayList<Float>();
		lipsCount=0;
		totalFrameCount = openFrameCount = closeFrameCount = 0;
		lipsSequence = getRandomNumber(count);
	
		lipsRunnable =new Runnable() {
			
			@Override
			public void run() {
				// Trace with count=3. Run 0 prompts digit 1. Runs 1 and 2 score one digit and
				// prompt the next. Run 3 scores digit 3 and checks for uniform frames. Run 4 falls
				// to the last branch and ends lips.
				if (lipsCount <= count && lipsCount > 0 && isLips) {
					synchronized (perScoreList) {
						int frameNum = perScoreList.size();
						// An empty list gets one 0 score so that frameNum is at least 1 and
						// itemScore never divides by zero.
						if (frameNum == 0) {
							perScoreList.add(0F);
						}
						// The first half of the frames is dropped as reaction time: 9 frames
						// remove 4 and keep 5.
						int removeItem = frameNum / 2;
						for (int i = 0; i < removeItem; i++) {
							/* 去掉前1/2帧 */
							perScoreList.remove(0);
						}
						frameNum = perScoreList.size();

						// Holds the character code, compared below with '0' and '1'.
						int digit = lipsSequence.charAt(lipsCount - 1);

						// Each round can add at most 100/count: count=4 with 5 frames gives 5 per
						// matching frame, up to 25.
						float itemScore = 100f / count / frameNum;
						totalScore = 0;
						for (int i = 0; i < frameNum; i++) {
							if (perScoreList.get(i) < lipsThreshold && '1' == digit) {
								totalScore += itemScore;
							} else if (perScoreList.get(i) > lipsThreshold && '0' == digit) {
								totalScore += itemScore;
							}

							 totalFrameCount++;
							 if(perScoreList.get(i) < lipsThreshold)
							 openFrameCount++; else
							 if(perScoreList.get(i) > lipsThreshold)
							 closeFrameCount++;

						}
						perScoreList.clear();
					}
					if (null != liveCallBack) {
						liveCallBack.onLipsResult(lipsCount, totalScore);
					}
					// On the final round, a session whose frames were all open or all closed is
					// reported as OnActionNotStandard.
					if(count == lipsCount
					&& (totalFrameCount == openFrameCount ||totalFrameCount == closeFrameCount)
					&& null != detectCallBack){
						if (null != detectCallBack) {
							detectCallBack.OnActionNotStandard();
						}
						LOGI(TAG, "连续活体不符合规范="+ lipsCount);
					}
					if (count != lipsCount && null != liveCallBack) {
						liveCallBack.onLipsStart(lipsCount + 1, lipsSequence.charAt(lipsCount));
					}

					lipsCount++;
					handler.postDelayed(lipsRunnable, delayTime);
				} else if (0 == lipsCount && isLips) {
					if (null != liveCallBack) {
						liveCallBack.onLipsStart(lipsCount + 1, lipsSequence.charAt(lipsCount));
					}
					lipsCount++;
					handler.postDelayed(lipsRunnable, delayTime);
				} else {
					// Reached after the last round or when lips was stopped elsewhere; it drops
					// the score list and ends the step.
					handler.removeCallbacks(lipsRunnable);
					perScoreList = null;
					isLips = false;
				}
			}
		};
		handler.postDelayed(lipsRunnable, 0);

		return lipsSequence;
	}

	public int startOpenMouthDetect(int maxFrameCount) {
		LOGI(TAG, "startOpenMouthDetect");
		startStep(STEP_MOUTH);
		return faceRecognize.StartMouthOpenDetect(maxFrameCount);

	}
	public void startPreview() {
		LOGI(TAG, "startPreview");
		if(null != mTextureView){
			LOGI(TAG, "screenDegree="+screenDegree);
			// The texture view takes precedence; otherwise the surface view must have been set.
			CameraInterface.getInstance().doStartPreview(mTextureView.getSurfaceTexture(),screenDegree, true,mTextureView.getContext());
		} else {
			LOGI(TAG, "screenDegree="+screenDegree);
			CameraInterface.getInstance().doStartPreview(mSurfaceView.getHolder(),screenDegree, true,mSurfaceView.getContext());
		}
	}

	/**
	 * Uses the platform MediaRecorder rather than the engine recorder. lock followed by unlock
	 * hands the camera over to the recorder. The QUALITY_LOW profile is used with its frame size
	 * replaced by the preview size. Failure releases the recorder and returns -99.
	 */
	public int startRecord(String videoPath) {
		LOGW(TAG, "StartRecord path:"+videoPath);
		int width = CameraInterface.camera_preview_w;
		int height = CameraInterface.camera_preview_h;

		Camera camera = CameraInterface.getInstance().getCameraDevice();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
		    camera.lock();
		    camera.unlock();
		}
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera); 
		
		mediaRecorder.setOrientationHint(270);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		camcorderProfile.videoFrameWidth = width;
		camcorderProfile.videoFrameHeight = height;
		mediaRecorder.setProfile(camcorderProfile);
		mediaRecorder.setOutputFile(videoPath);
		 

        try {
        	// The preview callback is set before start and set again by message 100, 100 ms later.
        	camera.setPreviewCallback(new CaremaPreviewCallback());
			mediaRecorder.prepare();
			mediaRecorder.start(); 
			handler.sendEmptyMessageDelayed(100, 100);
		} catch (Exception e) {
			e.printStackTrace();
			stopRecord();
			return -99;
		}
		return 0;
	
	}

	public int stopCapture() {
		LOGI(TAG, "stopCapture");
		CameraInterface.getInstance().doStopCamera();		
		return 0;
	}

	/**
	 * Each active step is stopped through its own stop method, so the engine's detector for that
	 * step is also stopped, before the worker thread is ended.
	 */
	public void stopDetectFace() {
		LOGI(TAG, "StopDetectFace");
		bDetecting = false;
		isFristDetectFace =false;
		if(isLips) stopLipsDetect();
		if(isMouthOpen) stopMouthOpenDetect();
		if(isHead) stopHeadRotateDetect();
		if(isVerfy) stopStep();
		if(isEye) stopEyeDetect();
		stopVideo();		
	}

	public void stopEyeDetect() {
		LOGI(TAG, "stopEyeDetect");
		stopStep();
		faceRecognize.StopBlinkEyeDetect();
	}

	public void stopHeadRotateDetect() {
		LOGI(TAG, "stopHeadRotateDetect");
		stopStep();
		faceRecognize.StopHeadRotateDetect();
	

	}
	
	public void stopLipsDetect() {
		LOGI(TAG, "stopLips");
		// Removing the pending run and nulling the list ends the rounds, and any later score from
		// CallBackFaceDetect is skipped.
		handler.removeCallbacks(lipsRunnable);
		perScoreList = null;
		stopStep();
	}

	public void stopMouthOpenDetect() {
		LOGI(TAG, "stopMouthOpenDetect");
		stopStep();
		faceRecognize.StopMouthOpenDetect();

	}

	public void stopPreview() {
		LOGI(TAG, "stopPreview");
		CameraInterface.getInstance().doStopPreview();
	}

	/**
	 * The camera is locked again only after the recorder is released. Exceptions are ignored, and
	 * the method returns 0 in every case.
	 */
	public int stopRecord() {
		LOGW(TAG, "StopRecord ");
		try {
			
			if(null != mediaRecorder){
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
				CameraInterface.getInstance().getCameraDevice().lock();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * 本机为大端字节序时返回true，否则返回false
	 */
	private boolean isBigEndian() {
		return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
	}

	public int userFaceLogin() {
		return faceRecognize.StartFaceVerifyByLoginMode();
	}


	public int userLogin(String userName, String userPwd) {
		return faceRecognize.UserLogin(userName, userPwd);
	}

	/**
	 * Keeps running while detection, recording or a snapshot needs frames. Each wake-up processes
	 * the current mFrame, and a final all -1 report tells the detect callback that detection has
	 * ended.
	 */
	class VideoRecordRunnable implements Runnable {
		@Override
		public void run() {
			LOGI(TAG, "VideoRecordRunnable.run(), bDetecting = " + bDetecting 
					+ ", bRecording = " + bRecording
					+ ", snap_time = " + snap_time);
			// The lowest priority keeps frame processing from competing with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			while (bDetecting || bRecording || snap_time > 0) {
				 synchronized (lockPreview) {
					try {
						// A wake-up from stopVideo also processes the last stored frame before the
						// loop condition is checked again.
						lockPreview.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					processVideoFrame(mFrame);
				}
				
			}
			if (null != detectCallBack) {
				detectCallBack.OnDetectFaceInfo(-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
						-1);
			}
			videoThread.interrupt();
		}
	}

}
