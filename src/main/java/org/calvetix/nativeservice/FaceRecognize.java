package org.calvetix.nativeservice;

import android.annotation.SuppressLint;

import cn.lansatec.LansatecFaceSDK;

import java.io.Serializable;

import org.calvetix.model.FaceInfo;

/**
 *
 * @ClassName FaceRecognize
 * @Description TODO(人脸识别库)
 */

@SuppressLint("NewApi")
public class FaceRecognize implements Serializable {

	/**
	 * Fixed so the serialized form stays compatible while the class shape does not change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the single lazily created instance; getInstance creates it on the first call.
	 */
	private static FaceRecognize faceRecognize = null;

	/**
	 * The constructor loads the native libraries, so the native methods below cannot be used until
	 * an instance exists.
	 */
	private FaceRecognize() {
		super();
		loadLibrarys();
	}

	/**
	 * Returns the single instance and creates it, with its library loading, only on the first
	 * call.
	 */
	public static FaceRecognize getInstance() {
		// The check and assignment are not synchronized; concurrent first calls may each run the
		// constructor.
		if (FaceRecognize.faceRecognize == null) {
			FaceRecognize.faceRecognize = new FaceRecognize();
		}
		return FaceRecognize.faceRecognize;
	}

	/**
	 * Loads the two libraries in a fixed order; keep the order unless the dependencies between
	 * them are known.
	 */
	private static void loadLibrarys() {
		loadLibrary("LansaTecFaceSdkForC");
		loadLibrary("LansaTecFaceSdkForNative");
	}

	private static void loadLibrary(String libName) {
		// Throws UnsatisfiedLinkError if the library is not packaged for the device, which fails
		// getInstance.
		System.loadLibrary(libName);
	}

	/**
	 *
	 * @Title: CallbackEyeDetectResult
	 * @Description: TODO(活体检测回调)
	 * @param result
	 *            0成功；-3未初始化；-4输入参数不合法；-5未进行检测；-6超时
	 * @throws
	 */
	private static void CallbackEyeDetectResult(int result) {
		// This callback and the others below only forward to LansatecFaceSDK's static method of
		// the same name. They are private and never called from Java here, so renaming them or
		// changing their signatures may break calls that reach them by name.
		LansatecFaceSDK.CallbackEyeDetectResult(result);
	}

	/**
	 *
	 * @Title: CallBackFaceDetect
	 * @Description: TODO(人脸检测框回调)
	 * @param faceRect
	 *            结果
	 * @throws
	 */
	private static void CallBackFaceDetect(float[] faceRect) {
		// The array is passed through unchanged, and its layout is set by whoever produces it.
		LansatecFaceSDK.CallBackFaceDetect(faceRect);
	}

	/**
	 *
	 * @Title: CallBackFaceDetectStatus
	 * @Description: TODO(人脸检测状态回调)
	 * @param status
	 *            0为成功；1为未检测到人脸；2为人脸遮挡；3为人脸不完整；4为人脸模糊；5为人脸太小；6为人脸水平角过大；7为人脸垂直角过大
	 * @throws
	 */
	private static void CallBackFaceDetectStatus(int status) {
		// Status codes are passed through unchanged; see the meanings listed above.
		LansatecFaceSDK.CallBackFaceDetectStatus(status);
	}

	/**
	 *
	 * @Title: CallBackFaceVerifyResult
	 * @Description: TODO(认证结果回调)
	 * @param result
	 *            结果
	 * @param score
	 *            分数
	 * @param errorMsg
	 *            错误信息：详见人脸识别文档
	 * @throws
	 */
	private static void CallBackFaceVerifyResult(int result, double score,
			String errorMsg) {
		// Score and message are passed through as given, including a null message.
		LansatecFaceSDK.CallBackFaceVerifyResult(result, score, errorMsg);
	}

	/**
	 *
	 * @Title: CallBackRegistUserFaceResult
	 * @Description: TODO(注册用户结果回调)
	 * @param result
	 *            结果：详见文档开头返回码
	 * @throws
	 */
	private static void CallBackRegistUserFaceResult(int result) {
		// Result codes are passed through without being checked.
		LansatecFaceSDK.CallBackRegistUserFaceResult(result);
	}

	/**
	 *
	 * @Title: CallbackHeadRotateDetectResult
	 * @Description: TODO(摇头结果回调)
	 * @param result
	 *            1表示成功；2点头；3摇头；-1检测超时
	 * @throws
	 */
	private static void CallbackHeadRotateDetectResult(int result) {
		// The result codes here (1 is success, -1 is timeout) follow a different scheme from the
		// eye and mouth callbacks, where 0 is success.
		LansatecFaceSDK.CallbackHeadRotateDetectResult(result);
	}

	/**
	 *
	 * @Title: CallbackMouthDetectResult
	 * @Description: TODO(张嘴结果回调)
	 * @param result
	 *            0成功；-3未初始化；-4输入参数不合法；-5未进行检测；-6超时
	 * @throws
	 */
	private static void CallbackMouthDetectResult(int result) {
		// Result uses the same code set as the eye detection callback.
		LansatecFaceSDK.CallbackMouthDetectResult(result);
	}

	/**
	 *
	 * @Title: Destroy
	 * @Description: TODO(销毁SDK)
	 * @return int 结果
	 * @throws
	 */
	public native int Destroy();

	/**
	 *
	 * @Title: DetectImage
	 * @Description: TODO(图片检测)
	 * @param imgBuf
	 *            图片数据NV21格式
	 * @param imgLen
	 *            图像数据长度(必须为imgWidth*imgHeight*1.5 字节)
	 * @param imgWidth
	 *            图像宽度
	 * @param imgHeight
	 *            图像高度
	 * @param imgType
	 *            图像类型(0为NV21，1为YV12格式，2为RGB格式，3为BGR格式)
	 * @param mode
	 *            检测模式(0只检测一张人脸，1检测图像所有人脸)
	 * @param rectBuf
	 *            检出人脸返回
	 * @param rectBufLen
	 *            detect_mode=1时，必须是有效长度=sizeof(float)*5*检出的人脸数目
	 * @param rectRealLen
	 *            返回检出结果的实际数目
	 * @return int 结果
	 * @throws
	 */
	public native int DetectImage(byte[] imgBuf, int imgLen, int imgWidth,
			int imgHeight, int imgType, int mode, byte[] rectBuf,
			int rectBufLen, int rectRealLen);

	/**
	 *
	 * @Title: FaceDetect
	 * @Description: TODO(全屏人脸检测)
	 * @param imgBuf
	 *            图片数据
	 * @param imgType
	 *            图片格式(0=NV21，1=jpg，2=nv12)
	 * @param imgOut
	 *            输出的图片(当前图片中人脸所在位置的图片)
	 * @return int 结果
	 * @throws
	 */
	public native int FaceDetect(byte[] imgBuf, int imgType, String imgOut);

	/**
	 *
	 * @Title: GetBestImg
	 * @Description: TODO(获取活体检测后最清晰一帧图像)
	 * @return FaceInfo 人脸信息(图像数据在outBestImgBuf、outBestFaceBuf中)
	 * @throws
	 */
	public native FaceInfo GetBestImg();

	/**
	 *
	 * @Title: GetErrorInfo
	 * @Description: TODO(获取错误信息)
	 * @param lanType
	 *            语言选项
	 * @return byte[] 错误信息
	 * @throws
	 */
	public native byte[] GetErrorInfo(int lanType);

	/**
	 *
	 * @Title: IdAndFaceVerify
	 * @Description: TODO(对比图片身份证和实时采集的照片)
	 * @param FaceImg_path
	 *            照片路径
	 * @param idImgBuf
	 *            身份证图像数据
	 * @param idImgLen
	 *            身份证图像数据长度
	 * @return int 返回1成功，-1失败
	 * @throws
	 */
	public native int IdAndFaceVerify(String FaceImg_path, byte[] idImgBuf, int idImgLen);

	/**
	 *
	 * @Title: IMG_Detect
	 * @Description: TODO(图片检测)
	 * @param img_buffer
	 *            图片数据
	 * @param len
	 *            图片buffer的长度
	 * @return byte[] 活体检测结果信息(xml格式)
	 * @throws
	 */
	public native byte[] IMG_Detect(byte[] img_buffer, int len);

	/**
	 *
	 * @Title: Init
	 * @Description: TODO(初始化SDK)
	 * @return int 结果
	 * @throws
	 */
	public native int Init(String licensePath, int dllMode, String password, String filePath);

	/**
	 *
	 * @Title: PushFrame
	 * @Description: TODO(推送音视频帧)
	 * @param mediaType
	 *            音视频类型 0：音频；1：本地视频；2：远程视频
	 * @param mediaBuf
	 *            音视频帧buf
	 * @param mediaLen
	 *            音视频帧长度
	 * @param timeStamp
	 *            音视频帧时间戳
	 * @param encoderType
	 *            编码类型(0不编码，1库内解码)
	 * @param compressRatio
	 *            视频帧压缩比例(意义不大)
	 * @return int 结果
	 * @throws
	 */
	public native int PushFrame(int mediaType, byte[] mediaBuf, int mediaLen,
			int timeStamp, int encoderType, int compressRatio);

	/**
	 *
	 * @Title: RecordPushFrame
	 * @Description: TODO(录制NV21)
	 * @param framebuf
	 *            NV21数据buf
	 * @param len
	 *            数据buf的长度
	 * @param isPhoto
	 *            (1:照片；2:文件)
	 * @return int 结果
	 * @throws
	 */
	public native int RecordPushFrame(byte[] framebuf, int len, int isPhoto);

	/**
	 *
	 * @Title: RecordPushPcm
	 * @Description: TODO(录制Pcm的数据)
	 * @param pcmBuf
	 *            Pcm的数据buf
	 * @param bufLen
	 *            buf的长度
	 * @return int 结果
	 * @throws
	 */
	public native int RecordPushPcm(byte[] pcmBuf, int bufLen, int isPhoto);

	/**
	 *
	 * @Title: RecordStart
	 * @Description: TODO(录制方法前奏)
	 * @param videoSavePath
	 *            视频保存路径
	 * @param videoWidth
	 *            视频宽
	 * @param videoHeight
	 *            视频高
	 * @param videoFPS
	 *            帧率
	 * @param videoBitRate
	 *            比特率
	 * @param audioSampleRate
	 *            音频采样率
	 * @param audioChannelCount
	 *            音频通道数量
	 * @param audioBitRate
	 *            音频比特率
	 * @return int -3未初始化；-4输入参数不合法；0成功
	 * @throws
	 */
	public native int RecordStart(String videoSavePath, int videoWidth,
			int videoHeight, int videoFPS, int videoBitRate,
			int audioSampleRate, int audioChannelCount, int audioBitRate);

	/**
	 *
	 * @Title: RecordStop
	 * @Description: TODO(停止录制 保存)
	 * @return int 结果
	 * @throws
	 */
	public native int RecordStop();

	/**
	 *
	 * @Title: RegistUser
	 * @Description: TODO(注册用户)
	 * @param userCode
	 *            用户id
	 * @param imgPath
	 *            用户图片路径
	 * @return int 返回注册结果(1:注册成功;-1:注册失败)
	 * @throws
	 */
	public native int RegistUser(String userCode, String imgPath);

	/**
	 *
	 * @Title: RegistUserFaceByLoginMode
	 * @Description: TODO(注册用户)
	 * @return int 结果
	 * @throws
	 */
	public native int RegistUserFaceByLoginMode();

	/**
	 *
	 * @Title: StartBlinkEyeDetect
	 * @Description: TODO(开始活体检测)
	 * @param timeout
	 *            超时时间
	 * @return int  0成功；-3未初始化；-4输入参数不合法；-5未进行检测；-6超时
	 * @throws
	 */
	public native int StartBlinkEyeDetect(int timeout);

	/**
	 *
	 * @Title: StartFaceVerifyByLoginMode
	 * @Description: TODO(执行人脸识别)
	 * @return int 返回注册结果
	 * @throws
	 */
	public native int StartFaceVerifyByLoginMode();

	/**
	 *
	 * @Title: StartFaceVerifySyn
	 * @Description: TODO(身份证和实时人脸对比和活体检测)
	 * @param user_id
	 *            用户id
	 * @param face_buf
	 *            人脸的图像数据buf（若为空，则使用用户上次注册的人脸）
	 * @return FaceInfo 人脸信息(详见文档)
	 * @throws
	 */
	public native FaceInfo StartFaceVerifySyn(String user_id, byte[] face_buf);

	/**
	 *
	 * @Title: StartHeadRotateDetect
	 * @Description: TODO(摇头检测)
	 * @param rotateDirection
	 *            摇头方向(0：同时检测上下左右摇头；1：检测上下摇头；2检测左右摇头)
	 * @param paramAngle
	 *            阀值角度
	 * @param timeout
	 *            超时时间(ms)
	 * @return int 是否成功
	 * @throws
	 */
	public native int StartHeadRotateDetect(int rotateDirection,
			double paramAngle, int timeout);

	/**
	 *
	 * @Title: StartLipDetect
	 * @Description: TODO(活体检测读取特征点)
	 * @param file_path
	 *            保存文件名
	 * @return int 结果
	 * @throws
	 */
	public native int StartLipDetect(String file_path);

	/**
	 *
	 * @Title: StartMouthOpenDetect
	 * @Description: TODO(张嘴活体检测)
	 * @param timeout
	 *            超时时间(ms) 默认 5000
	 * @return int 是否调用成功(0成功；-3未初始化；-4输入参数不合法；-5未进行检测；-6超时)
	 * @throws
	 */
	public native int StartMouthOpenDetect(int timeout);

	/**
	 *
	 * @Title: StopBlinkEyeDetect
	 * @Description: TODO(结束活体检测)
	 * @return int 是否成功
	 * @throws
	 */
	public native int StopBlinkEyeDetect();

	/**
	 *
	 * @Title: StopHeadRotateDetect
	 * @Description: TODO(停止摇头检测)
	 * @return int 是否成功
	 * @throws
	 */
	public native int StopHeadRotateDetect();

	/**
	 *
	 * @Title: StopLipDetect
	 * @Description: TODO(结束活体检测读取特征点)
	 * @return double 结果
	 * @throws
	 */
	public native double StopLipDetect();

	/**
	 *
	 * @Title: StopMouthOpenDetect
	 * @Description: TODO(停止张嘴活体检测)
	 * @return int 是否成功
	 * @throws
	 */
	public native int StopMouthOpenDetect();

	/**
	 *
	 * @Title: UserLogin
	 * @Description: TODO(测试登录)
	 * @param uid
	 *            用户id
	 * @param upw
	 *            用户密码
	 * @return int 结果
	 * @throws
	 */
	public native int UserLogin(String uid, String upw);

	/**
	 *
	 * @Title: Validate
	 * @Description: TODO(认证)
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @return int 结果
	 * @throws
	 */
	public native int Validate(String username, String password);

	/**
	 *
	 * @Title: VerifyByImgs
	 * @Description: TODO(验证人脸)
	 * @param img1_buf
	 *            照片数据
	 * @param img1_type
	 *            照片格式(0=NV21，1=jpg，2=nv12)
	 * @param img2_buf
	 *            模板图形数据(若为空，则使用用户上次注册的图像)
	 * @param img2_type
	 *            图片格式(0=NV21，1=jpg，2=nv12)
	 * @return double 最大的返回值
	 * @throws
	 */
	public native double VerifyByImgs(byte[] img1_buf, int img1_type,
			byte[] img2_buf, int img2_type);

	/**
	 *
	 * @Title: VerifyByImgsSyn
	 * @Description: TODO(身份证和实时人脸对比)
	 * @param faceBuf
	 *            面板图像信息
	 * @param faceType
	 *            面板图像信息数据格式
	 * @param idBuf
	 *            身份证图像信息
	 * @param idType
	 *            身份证图像信息数据格式
	 * @return FaceInfo 人脸信息(详见文档)
	 * @throws
	 */
	public native FaceInfo VerifyByImgsSyn(byte[] faceBuf, int faceType,
			byte[] idBuf, int idType);

	/**
	 *
	 * @Title: getIDFaceImg
	 * @Description: TODO(获取身份证人脸照片)
	 * @param buf
	 *            身份证图像信息
	 * @param type
	 *            数据格式详见文档
	 * @return FaceInfo 人脸信息(详见文档)
	 * @throws
	 */
	public native FaceInfo getIDFaceImg(byte[] buf, int type);
}
