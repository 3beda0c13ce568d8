/*
 * Runs a guided face liveness check with an optional face comparison and returns the outcome to
 * the caller. The start button begins SDK face detection and a short countdown. Then executeStep
 * walks nStep from 0 to 4: up to three random actions from liveGroup, an optional lips step, then
 * a comparison step, each on its own pager page. SDK callbacks report each action. A pass goes
 * through doNextStep, which posts a delayed NEXT_STEP; failures and action timeouts post
 * SET_RESULT. All view changes run through MainHandler, and the shared outcome fields go into the
 * returned Intent.
 */
package cn.lansatec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lansatec.FaceEnumResult;
import cn.lansatec.LansatecFaceSDK;
import cn.lansatec.FaceRecognizeConfig;
import cn.lansatec.callback.DetectCallBack;
import cn.lansatec.callback.LiveCallBack;
import cn.lansatec.callback.RecognizeCallBack;
import cn.lansatec.callback.SnapShotCallBack;
import cn.lansatec.util.ImgUtil;
import cn.lansatec.util.LogUtils;
import cn.lansatec.util.NullUtils;
import cn.lansatec.view.CameraTextureView;
import cn.lansatec.view.CustomViewPager;
import cn.lansatec.view.RoundProgressBarWidthNumber;

import com.zenlevex.mobile.otp.activity.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Face liveness detection and face verification activity.
 *
 */
@SuppressLint("NewApi")
public class FaceRecognizeActivity extends Activity implements View.OnClickListener, DetectCallBack, LiveCallBack,
        RecognizeCallBack, SnapShotCallBack {
    /**
     * Verification type 0: liveness only, no face comparison.
     */
    public static final int FACE_VERIFY_TYPE_NONE = 0;
    /** 类型:本地比对 **/
    public static final int FACE_VERIFY_TYPE_LOCAL = 1;
    /** 类型:远程比对 **/
    public static final int FACE_VERIFY_TYPE_REMOTE = 2;
    /** 类型:自定义 **/
    public static final int FACE_VERIFY_TYPE_DEFINE = 3;
    /** 返回结果的键 **/
    public static final String RETURN_IS_LIVING = "return_is_living";
    /**
     * The same seven keys are filled in setFaceResult(int, boolean), setFaceResult(boolean,
     * double, String) and onActivityResult, so a key added here has to be added in all three
     * places to reach the caller.
     */
    public static final String RETURN_IS_FACE_RECOGNIZE = "return_is_face_recognize";
    public static final String RETURN_TIP_MSG = "return_tip_msg";
    public static final String RETURN_FACE_SESSION_ID = "return_face_session_id";
    public static final String RETURN_FACE_SCORE = "return_face_score";
    public static final String RETURN_BESTFACE_IMG_PATH = "return_best_face";
    public static final String RETURN_BESTIDFACE_IMG_PATH = "return_bestidface_img_path";
    private final String TAG = getClass().getSimpleName();
    /**
     * Set to the current instance in onResume and read through getFaceRecognize; nothing in this
     * class clears it again.
     */
    private static FaceRecognizeActivity faceRecognizeActivity;
    /**
     * Becomes true only when executeStep reaches step 4, and is set false on a lips failure or an
     * action timeout; it is sent back as RETURN_IS_LIVING.
     */
    private boolean is_living = false;
    /**
     * 人脸比对是否通过
     * **/
    private boolean is_face_pass = false;
    /**
     * These comparison fields keep their initial values when no comparison runs, so the result
     * Intent then carries an empty session id, score 0 and possibly null image paths.
     */
    private String face_session_id = "";
    private String best_face_path = null;
    private String best_idface_path = null;
    private double face_score = 0d;
    /**
     * Outcome code passed on as RETURN_TIP_MSG and to the result page: 1 lips score too low, 2
     * action not standard, 3 action timed out, 4 liveness passed with no comparison, 5 comparison
     * passed, 6 comparison failed, 7 EnumLocalNetErrorConSer from the comparison.
     */
    private int resultType;

    /**
     * Three distinct action codes from randomCommon(1, 5, 3), drawn once in onCreate; each lies in
     * 1 to 4 and executeLiving maps them to head turn, mouth open, nod and blink. It is not
     * redrawn in onResume, so a retry after returning to the activity repeats the same order.
     */
    int[] liveGroup;
    /** 活体检测类,单例 **/
    public static LansatecFaceSDK lansatecFaceSDK;
    /**
     * 初始化结果
     **/
    int initRet;
    /**
     * 第一页提示文字
     **/
    TextView face_first_tip_tv;
    /**
     * 第一页的按钮
     **/
    Button face_tip_1_img;
    /** 第二页上面步骤状态的图片 **/
    ImageView face_step_img;
    /** 第二页上面描述活体动作的文字 **/
    TextView face_step_tv;
    /** 第二页上面的定时器图片 **/
    ImageView face_timer_cycle_img;
    /** 第二页上面的计时文字 **/
    TextView face_timer_tv;
    /**
     * 第二页上面计时器布局
     **/
    RelativeLayout face_timer_rl;
    /**
     * 第二页步骤进度条
     **/
    RoundProgressBarWidthNumber face_step_procress;
    /**
     * 分页显示的View
     **/
    ArrayList<View> viewList;
    ViewPagerAdapter viewPagerAdapter;
    /**
     * During the steps the shown page equals nStep + 2: page 0 is the start prompt, page 1 the
     * countdown, and pages 2 to 6 hold steps 0 to 4.
     */
    CustomViewPager mViewPager;
    /**
     * Inflated once in initView; view3 to view7 share one layout, so executeLiving and step 4 look
     * up the step widgets again on the current page each time.
     */
    View view1, view2, view3, view4, view5, view6, view7;
    /** 步骤 **/
    int nStep = 0;
    /** 人脸检测view **/
    CameraTextureView mTextureView;
    /**
     * 当前的item
     **/
    int mCurrentItem = 0;
    /**
     * Set in onStop and cleared in onResume; while true, NEXT_STEP messages are dropped, so a
     * delayed step posted before the activity stopped does not start an action.
     */
    boolean isStop;
    /**
     * 音频池
     **/
    SoundPool sndPool;
    /**
     * Maps a sound name to the sample ID returned by SoundPool.load; every prompt is played by
     * looking its ID up here by key.
     */
    private Map<String, Integer> poolMap;
    /**
     * Holds the sample ID last taken from poolMap; DIALOG_RESULT_STREAM replays it and onStop
     * passes it to sndPool.stop.
     */
    int currentStreamID;

    /** 第一次检测到人脸 **/
    boolean isFristDetectFace = false;
    boolean Isfirst = true;
    /**
     * One runnable field shared by all timers; startTimerRunnable replaces it, and doNextStep,
     * step 4 and onStop cancel whatever is pending through this reference.
     */
    Runnable faceTimerRunnable;
    /**
     * Countdown start values; startTimerRunnable and onResume reset both before each use.
     */
    int faceTimerCount = 6;
    int actionTimerCount = 5;
    /**
     * Created in initData during onCreate, so it is bound to the main looper and all its messages
     * and posted runnables run on the UI thread.
     */
    MainHandler mMainHandler;
    /**
     * Message codes for MainHandler; a code with no case in its switch reaches default and does
     * nothing.
     */
    static final int UPDATE_UI = 100;
    static final int NEXT_STEP = 101;
    static final int TOAST_TIP = 106;
    static final int UPDATE_FACE_TIMMER = 108;
    static final int UPDATE_STEP_PROCRESS = 109;
    static final int START_RECOGNIZE_NOD = 110;
    static final int START_RECOGNIZE_EYE = 111;
    static final int START_RECOGNIZE_HEADROTATE = 112;
    static final int START_RECOGNIZE_MOUTHOPEN = 113;
    static final int START_LIVING_LIPS = 114;
    static final int START_FACE_DETECT = 115;
    static final int START_SNAPSHOT = 116;
    static final int START_FACEVERIFY = 117;
    static final int UPDATE_MESSAGE = 118;
    static final int UPDATE_LIPS_OPEN = 119;
    static final int UPDATE_LIPS_CLOSED = 120;
    static final int BEST_FACE = 121;
    static final int SET_RESULT = 122;
    static final int DIALOG_RESULT_STREAM = 123;
    /** 版权图片 */
    Bitmap mCopyright;
    ImageView copyright_iv;
    /**
     * Frame animation of the current action icon; each action case reassigns it from the drawable
     * just set on face_step_img and starts it.
     */
    private AnimationDrawable animationDrawable;

    /**
     * Moves on after a passed action. The test runs before nStep is incremented: with lips on,
     * nStep 3 is the lips step; without lips, nStep 2 is the third random action. If that was the
     * last action and no comparison follows, the next-step sound is skipped and the delay drops
     * from 2000 to 500 ms; otherwise the sound plays and NEXT_STEP follows 2 s later. Cancelling
     * the action timer first stops its timeout from posting SET_RESULT 3 during the delay.
     */
    private void doNextStep() {
        int delay = 2000;
        if (null != sndPool) {
            if ((FaceRecognizeConfig.isLipsOpen && nStep == 3 && FaceRecognizeConfig.faceVerifyType == FACE_VERIFY_TYPE_NONE)
                    || (!FaceRecognizeConfig.isLipsOpen && nStep == 2 && FaceRecognizeConfig.faceVerifyType == FACE_VERIFY_TYPE_NONE)) {
                // 最后一个动作且无需比对时不播放"下一步"提示音
                delay = 500;
            } else {
                currentStreamID = poolMap.get("next_step");
                sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
            }
        }
        if (faceTimerRunnable != null)
            mMainHandler.removeCallbacks(faceTimerRunnable);
        nStep++;
        mMainHandler.sendEmptyMessageDelayed(NEXT_STEP, delay);

    }

    /**
     * 按类型执行活体动作
     * **/
    private void executeLiving(int livingType) {
        // Binds the step widgets from the page at mCurrentItem, which executeStep has just set,
        // then posts the start message for the action; codes 1 to 4 come from liveGroup and 5 is
        // the lips step. Binding must come first because the handler cases write to face_step_img,
        // face_step_tv and face_step_procress. Any other code posts nothing, so no step or timer
        // follows.
        View currentView = viewList.get(mCurrentItem);
        switch (livingType) {
            case 1:
                face_step_procress = (RoundProgressBarWidthNumber) currentView.findViewById(R.id.face_step_procress);
                face_step_tv = (TextView) currentView.findViewById(R.id.face_step_tv);
                face_step_img = (ImageView) currentView.findViewById(R.id.face_step_img);
                mMainHandler.obtainMessage(START_RECOGNIZE_HEADROTATE).sendToTarget();
                break;
            case 2:
                face_step_procress = (RoundProgressBarWidthNumber) currentView.findViewById(R.id.face_step_procress);
                face_step_tv = (TextView) currentView.findViewById(R.id.face_step_tv);
                face_step_img = (ImageView) currentView.findViewById(R.id.face_step_img);
                mMainHandler.obtainMessage(START_RECOGNIZE_MOUTHOPEN).sendToTarget();
                break;
            case 3:
                face_step_procress = (RoundProgressBarWidthNumber) currentView.findViewById(R.id.face_step_procress);
                face_step_tv = (TextView) currentView.findViewById(R.id.face_step_tv);
                face_step_img = (ImageView) currentView.findViewById(R.id.face_step_img);
                mMainHandler.obtainMessage(START_RECOGNIZE_NOD).sendToTarget();
                break;
            case 4:
                face_step_procress = (RoundProgressBarWidthNumber) currentView.findViewById(R.id.face_step_procress);
                face_step_tv = (TextView) currentView.findViewById(R.id.face_step_tv);
                face_step_img = (ImageView) currentView.findViewById(R.id.face_step_img);
                mMainHandler.obtainMessage(START_RECOGNIZE_EYE).sendToTarget();
                break;
            case 5:
                face_step_procress = (RoundProgressBarWidthNumber) currentView.findViewById(R.id.face_step_procress);
                face_step_tv = (TextView) currentView.findViewById(R.id.face_step_tv);
                face_step_img = (ImageView) currentView.findViewById(R.id.face_step_img);
                mMainHandler.obtainMessage(START_LIVING_LIPS).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Last lip shape seen by onLipsStart; it starts as the zero char, so the first callback always
     * counts as a change, and it is not reset between runs.
     */
    char prevShape;
    /**
     * Running lips score, shown as progress out of 100 and reset to 0 in onResume.
     */
    int lipsPbScore;

    /**
     * Start button on page 0. Detection and optional recording begin only if SDK init returned 0,
     * but the pager still moves to page 1 and the countdown still runs, after which NEXT_STEP
     * starts step 0 either way.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.face_tip_1_img:
                if (initRet == 0) {
                    mMainHandler.sendEmptyMessage(START_FACE_DETECT);
                    if (NullUtils.isNotEmpty(FaceRecognizeConfig.recordPath))
                        lansatecFaceSDK.startRecord(FaceRecognizeConfig.recordPath);
                }
                mViewPager.setCurrentItem(1, true);
                face_first_tip_tv.setVisibility(View.GONE);
                face_timer_rl.setVisibility(View.VISIBLE);
                face_timer_cycle_img.setImageResource(com.zenlevex.uaf.client.R.drawable.abc_btn_switch_to_on_mtrl_00001);
                startTimerRunnable(1);
                break;

        }
    }

    /**
     * Setup order matters. Views come first, since onResume and the handler use the fields they
     * bind, and the sound pool is built before onResume plays from it. initData must run before
     * init is called on the singleton it fetches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zenlevex.uaf.client.R.layout.abc_action_bar_title_item);
        initView();
        initSoundPool();
        initData();
        FaceRecognizeConfig.publicFilePath = LansatecFaceSDK.getPublicFilePath();
        // Init must follow initData, which fetches the SDK singleton into lansatecFaceSDK.
        initRet = lansatecFaceSDK.init(FaceRecognizeConfig.faceServer, FaceRecognizeConfig.faceVerifyTimeout,
                FaceRecognizeConfig.apiKey, FaceRecognizeConfig.apiSecret);
        // The watermark image is optional: if the asset is missing, the IOException is logged and
        // the activity carries on without it.
        try {
            mCopyright = BitmapFactory.decodeStream(getAssets().open("yc_copyright.png"));
            if (null != mCopyright) {
                copyright_iv.setImageBitmap(mCopyright);
            }
        } catch (IOException e1) {
            LogUtils.LOGW(TAG, "Jar中没有mCopyright 图片文件");
            e1.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Resets the flow each time the activity returns to the foreground: step 0, fresh counters,
     * page 0 and the start prompt. Detection is not restarted here; the start button has to be
     * pressed again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
        nStep = 0;
        faceTimerCount = 6;
        actionTimerCount = 5;
        lipsPbScore = 0;
        face_first_tip_tv.setVisibility(View.VISIBLE);
        face_timer_rl.setVisibility(View.GONE);
        mViewPager.setCurrentItem(0);
        currentStreamID = poolMap.get("main");
        // SoundPool.play returns 0 when it fails, as when the sample has not finished loading; a
        // listener then plays the main sound once a load completes, but only for a completion
        // whose sampleId equals 9.
        if (0 == sndPool.play(currentStreamID, 1, 1, 0, 0, 1)) {
            // 音频尚未加载完成时,加载完成后再播放
            sndPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (9 == sampleId) {
                        currentStreamID = poolMap.get("main");
                        sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                    }
                }
            });
        }
        if (null != face_timer_cycle_img) {
            face_timer_cycle_img.clearAnimation();
        }
        faceRecognizeActivity = this;

    }

    // 初始化
    private void initView() {
        // Sizes the camera view to the screen width with a 640:480 height ratio; for example,
        // width 1080 gives height 1080 * 640 / 480 = 1440. It then inflates the seven pages once
        // and binds the widgets shared across pages; step widgets are bound later per page.
        mTextureView = (CameraTextureView) findViewById(R.xml.file_paths);
        mTextureView.setKeepScreenOn(true);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width * 640 / 480);
        mTextureView.setLayoutParams(params);

        copyright_iv = (ImageView) findViewById(R.id.copyright_iv);
        mViewPager = (CustomViewPager) findViewById(R.id.vp_contains);

        LayoutInflater inflater = getLayoutInflater();

        inflater = LayoutInflater.from(this);
        view1 = inflater.inflate(com.zenlevex.uaf.client.R.layout.abc_action_bar_up_container, null);
        face_tip_1_img = (Button) view1.findViewById(R.id.face_tip_1_img);
        view2 = inflater.inflate(com.zenlevex.uaf.client.R.layout.abc_action_menu_item_layout, null);
        view3 = inflater.inflate(com.zenlevex.uaf.client.R.layout.abc_action_menu_layout, null);
        view4 = inflater.inflate(com.zenlevex.uaf.client.R.layout.abc_action_menu_layout, null);
        view5 = inflater.inflate(com.zenlevex.uaf.client.R.layout.abc_action_menu_layout, null);
        view6 = inflater.inflate(com.zenlevex.uaf.client.R.layout.abc_action_menu_layout, null);
        view7 = inflater.inflate(com.zenlevex.uaf.client.R.layout.abc_action_menu_layout, null);

        // Order here is the page index used by setCurrentItem: 0 start, 1 countdown, 2 to 6 for
        // nStep 0 to 4.
        viewList = new ArrayList<View>();// 将要分页显示的View装入数组中
        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view3);
        viewList.add(view4);
        viewList.add(view5);
        viewList.add(view6);
        viewList.add(view7);

        viewPagerAdapter = new ViewPagerAdapter(viewList);

        mViewPager.setAdapter(viewPagerAdapter);

        face_first_tip_tv = (TextView) findViewById(R.id.face_first_tip_tv);
        face_timer_rl = (RelativeLayout) findViewById(R.id.face_timer_rl);
        face_timer_cycle_img = (ImageView) findViewById(R.id.face_timer_cycle_img);
        face_timer_tv = (TextView) findViewById(R.id.face_timer_tv);

        face_first_tip_tv.setVisibility(View.VISIBLE);
        face_timer_rl.setVisibility(View.GONE);
        face_tip_1_img.setOnClickListener(this);
    }

    // 初始化
    private void initData() {
        // The handler exists before setAllCallBack registers this activity, so callbacks that post
        // messages find it set.
        mMainHandler = new MainHandler();
        lansatecFaceSDK = LansatecFaceSDK.getInstance();
        setAllCallBack();// 设置回调
        // randomCommon excludes max, so this yields three distinct values from 1 to 4 and never
        // the lips code 5.
        liveGroup = randomCommon(1, 5, 3);
    }

    /** 初始化音频池 **/
    private void initSoundPool() {
        // A pool with one stream, so a new prompt sound replaces the one playing. Samples load
        // asynchronously, which is why onResume may find the main sound not yet ready.
        poolMap = new HashMap<String, Integer>();
        sndPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        poolMap.put("main", sndPool.load(this, R.raw.lansatec_main, 1)); // 背景音
        poolMap.put("detection_type_mouth_open", sndPool.load(this, R.raw.lansatec_detection_type_mouth_open, 1)); // 张嘴
        poolMap.put("detection_type_yaw_left", sndPool.load(this, R.raw.lansatec_detection_type_yaw_left, 1)); // 向左转头
        poolMap.put("detection_type_yaw_right", sndPool.load(this, R.raw.lansatec_detection_type_yaw_right, 1)); // 向右转头
        poolMap.put("detection_type_pitch_up", sndPool.load(this, R.raw.lansatec_detection_type_pitch_up, 1));// 缓慢抬头
        poolMap.put("detection_type_pitch_down", sndPool.load(this, R.raw.lansatec_detection_type_pitch_down, 1));// 缓慢点头
        poolMap.put("next_step", sndPool.load(this, R.raw.lansatec_next_step, 1));// 下一步
        poolMap.put("detection_type_eye_blink", sndPool.load(this, R.raw.lansatec_detection_type_eye_blink, 1));// 眨眼
        poolMap.put("close", sndPool.load(this, R.raw.lansatec_close, 1));// 闭嘴
    }
    /**
     * Runs the UI changes and step transitions on the UI thread; SDK callbacks and the timers post
     * here. Each action case sets the icon, prompt text and sound, moves the pager to
     * mCurrentItem, starts the SDK detector and starts that action's timeout.
     */
    public class MainHandler extends Handler {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_RECOGNIZE_NOD:
                    // (int)(Math.random() * 4) is 0 to 3; % 2 gives 0 or 1, so type is 3 or 4 with
                    // equal odds. 3 plays the pitch-up prompt and 4 the pitch-down prompt, and
                    // type is passed to startHeadRotateDetect as the direction.
                    int type = (int) (Math.random() * 4) % 2 + 3;
                    switch (type) {
                        case 3:
                            face_step_img.setImageResource(com.zenlevex.uaf.client.R.anim.abc_shrink_fade_out_from_bottom);
                            animationDrawable = (AnimationDrawable) face_step_img.getDrawable();
                            animationDrawable.start();

                            face_step_tv.setText("缓慢抬头");
                            currentStreamID = poolMap.get("detection_type_pitch_up");
                            sndPool.play(currentStreamID, 1, 1, 0, 0, 1);

                            break;
                        case 4:
                            face_step_img.setImageResource(com.zenlevex.uaf.client.R.anim.abc_fade_out);
                            animationDrawable = (AnimationDrawable) face_step_img.getDrawable();
                            animationDrawable.start();
                            face_step_tv.setText("缓慢点头");
                            if (null != sndPool) {
                                currentStreamID = poolMap.get("detection_type_pitch_down");
                                sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                            }
                            break;

                        default:
                            break;
                    }
                    mViewPager.setCurrentItem(mCurrentItem, true);
                    FaceRecognizeActivity.lansatecFaceSDK.startHeadRotateDetect(type, 15.0, 5);
                    startTimerRunnable(2);

                    break;
                case START_RECOGNIZE_EYE: {// 眨眼

                    face_step_img.setImageResource(com.zenlevex.uaf.client.R.anim.abc_grow_fade_in_from_bottom);
                    animationDrawable = (AnimationDrawable) face_step_img.getDrawable();
                    animationDrawable.start();

                    face_step_tv.setText("眨眼");
                    currentStreamID = poolMap.get("detection_type_eye_blink");
                    sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                    FaceRecognizeActivity.lansatecFaceSDK.startEyeDetect(5);
                    mViewPager.setCurrentItem(mCurrentItem, true);
                    startTimerRunnable(4);
                    break;
                }
                case START_RECOGNIZE_HEADROTATE:
                    // 转头
                    int headType = (int) (Math.random() * 4) % 2 + 1;
                    // headType is 1 or 2 by the same arithmetic as the nod case, with 1 playing
                    // the yaw-left prompt and 2 the yaw-right prompt.
                    switch (headType) {
                        case 1:
                            face_step_img.setImageResource(com.zenlevex.uaf.client.R.anim.abc_popup_enter);
                            animationDrawable = (AnimationDrawable) face_step_img.getDrawable();
                            animationDrawable.start();
                            face_step_tv.setText("向左转头");
                            currentStreamID = poolMap.get("detection_type_yaw_left");
                            sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                            break;
                        case 2:
                            face_step_img.setImageResource(com.zenlevex.uaf.client.R.anim.abc_popup_exit);
                            animationDrawable = (AnimationDrawable) face_step_img.getDrawable();
                            animationDrawable.start();
                            face_step_tv.setText("向右转头");
                            if (null != sndPool) {
                                currentStreamID = poolMap.get("detection_type_yaw_right");
                                sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                            }
                            break;

                        default:
                            break;
                    }
                    mViewPager.setCurrentItem(mCurrentItem, true);
                    FaceRecognizeActivity.lansatecFaceSDK.startHeadRotateDetect(headType, 15.0, 5);
                    startTimerRunnable(2);
                    break;

                case START_RECOGNIZE_MOUTHOPEN:
                    face_step_img.setImageResource(com.zenlevex.uaf.client.R.drawable.abc_btn_switch_to_on_mtrl_00012);
                    face_step_tv.setText("张嘴并保持");
                    if (null != sndPool) {
                        currentStreamID = poolMap.get("detection_type_mouth_open");
                        sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                    }
                    mViewPager.setCurrentItem(mCurrentItem, true);
                    FaceRecognizeActivity.lansatecFaceSDK.startOpenMouthDetect(5);
                    startTimerRunnable(3);
                    break;
                // msg.obj carries one of the outcome codes as an Integer; isResultPage chooses
                // between showing the result page and returning at once.
                case SET_RESULT:
                    Integer result = (Integer) msg.obj;
                    setFaceResult(result, FaceRecognizeConfig.isResultPage);
                    if (null != face_timer_cycle_img)
                        face_timer_cycle_img.clearAnimation();
                    break;
                case UPDATE_FACE_TIMMER:
                    String face_timer_content = (String) msg.obj;
                    face_timer_tv.setText(face_timer_content);
                    break;
                // The lips step starts no timeout runnable; it ends when onLipsResult gets the
                // callback whose index equals lipsCount. Progress uses a 0 to 100 scale fed by the
                // summed lips score.
                case START_LIVING_LIPS:
                    face_step_procress.setMax(100);
                    face_step_procress.setProgress(0);
                    mViewPager.setCurrentItem(mCurrentItem, true);
                    FaceRecognizeActivity.lansatecFaceSDK.startLipsDetect(FaceRecognizeConfig.lipsCount, 2000);
                    break;
                case START_FACE_DETECT:
                    // 开始检测
                    FaceRecognizeActivity.lansatecFaceSDK.startDetectFace();
                    break;
                // The snapshot goes to the app's external files directory under a fixed name, so
                // each capture overwrites the previous one.
                case START_SNAPSHOT: {
                    // 开始抓拍
                    String snapShotFile = getExternalFilesDir(null).getAbsolutePath() + "/mobilebank_snapshot.jpg";
                    FaceRecognizeActivity.lansatecFaceSDK.snapShot(snapShotFile, 1000, FaceRecognizeActivity.this);
                    break;
                }
                // When discrete actions are off, nStep is forced to 2 before NEXT_STEP, so
                // executeStep resumes from that step.
                case START_FACEVERIFY:
                    if (!FaceRecognizeConfig.isDiscreteOpen) {
                        nStep = 2;
                    }
                    mMainHandler.sendEmptyMessage(NEXT_STEP);
                    break;
                case UPDATE_LIPS_OPEN:
                    face_step_img.setImageResource(com.zenlevex.uaf.client.R.drawable.abc_btn_switch_to_on_mtrl_00012);
                    face_step_tv.setText("张嘴");
                    if (null != sndPool) {
                        currentStreamID = poolMap.get("detection_type_mouth_open");
                        sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                    }
                    break;
                case UPDATE_LIPS_CLOSED:
                    face_step_img.setImageResource(com.zenlevex.uaf.client.R.drawable.abc_action_bar_item_background_material);
                    face_step_tv.setText("闭嘴");
                    if (null != sndPool) {
                        currentStreamID = poolMap.get("close");
                        sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                    }
                    break;
                // Step transitions are skipped after onStop, so a delayed NEXT_STEP does not start
                // an action while the activity is stopped.
                case NEXT_STEP:
                    if (!isStop) {
                        executeStep();
                    }
                    break;
                case BEST_FACE:
                    getBestFace();
                    break;
                case DIALOG_RESULT_STREAM:
                    sndPool.play(currentStreamID, 1, 1, 0, 0, 1);
                    break;
                // Shared by the action timers, which count 5 down to 0 against a max of 5, and the
                // lips step, which sends the running score against a max of 100.
                case UPDATE_STEP_PROCRESS:
                    Integer curent_progress = (Integer) msg.obj;
                    face_step_procress.setProgress(curent_progress);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    // 保存最佳人脸图片
    private void getBestFace() {
        // Fetches the SDK's best images only while either path is still empty, so once both are
        // saved later calls do nothing. Index 0 goes to best_face.jpg and index 1 to
        // best_id_face.jpg under publicFilePath, at JPEG quality 90; a null entry leaves its path
        // unchanged.
        if (NullUtils.isEmpty(best_face_path) || NullUtils.isEmpty(best_idface_path)) {
            Bitmap[] bestimgs = lansatecFaceSDK.getBestFaceImgs();
            if (null != bestimgs[0]) {
                best_face_path = FaceRecognizeConfig.publicFilePath + "/best_face.jpg";
                ImgUtil.saveJPGE_After(bestimgs[0], best_face_path, 90);
            }
            if (null != bestimgs[1]) {
                best_idface_path = FaceRecognizeConfig.publicFilePath + "/best_id_face.jpg";
                ImgUtil.saveJPGE_After(bestimgs[1], best_idface_path, 90);
            }
        }
    }

    // 执行动作
    public void executeStep() {
        // Central step switch, entered through NEXT_STEP. mCurrentItem is set first so
        // executeLiving and step 4 bind widgets from the right page. Trace with discrete actions
        // and lips both off: step 0 sets nStep 3 and reposts, step 3 bumps it to 4 and reposts,
        // and step 4 runs the comparison on page 6. With both on, the order is three liveGroup
        // actions, lips, then comparison.
        mCurrentItem = nStep + 2;
        switch (nStep) {
            case 0:
                if (FaceRecognizeConfig.isDiscreteOpen) {
                    executeLiving(liveGroup[0]);
                } else {
                    nStep = 3;
                    mMainHandler.sendEmptyMessage(NEXT_STEP);
                }
                break;
            case 1:// 步骤2
                executeLiving(liveGroup[1]);
                break;
            case 2:// 步骤3
                executeLiving(liveGroup[2]);
                break;
            case 3:
                if (FaceRecognizeConfig.isLipsOpen) {
                    executeLiving(5);
                } else {
                    nStep++;
                    mMainHandler.sendEmptyMessage(NEXT_STEP);
                }
                break;
            case 4:// 进行人脸比对
                // Clears any remaining timer, then marks liveness passed; with no comparison type
                // the result is code 4 at once.
                mMainHandler.removeCallbacks(faceTimerRunnable);
                is_living = true;// 活体判断通过
                if (FaceRecognizeConfig.faceVerifyType == FACE_VERIFY_TYPE_NONE) {
                    mMainHandler.obtainMessage(SET_RESULT, 4).sendToTarget();
                } else {
                    // Local and remote types answer through OnFaceVerifyResult. The custom type
                    // hands best_idface_path to the configured callback; with none configured,
                    // setFaceResult reports a failed comparison straight away, with score 0 and an
                    // empty session id.
                    if (FACE_VERIFY_TYPE_LOCAL == FaceRecognizeConfig.faceVerifyType) {
                        FaceRecognizeActivity.lansatecFaceSDK.faceVerifyByImg(FaceRecognizeConfig.localPhotoPath);
                    } else if (FACE_VERIFY_TYPE_REMOTE == FaceRecognizeConfig.faceVerifyType) {
                        FaceRecognizeActivity.lansatecFaceSDK.faceVerifyByUrl(FaceRecognizeConfig.remotePhotoURL);
                    } else if (FaceRecognizeConfig.defineRecognizeCallBack != null) {
                        FaceRecognizeConfig.defineRecognizeCallBack.OnDefineFaceVerifyResult(best_idface_path);
                    } else {
                        setFaceResult(false, 0.0, "");
                    }
                    // Waiting page for the comparison: it hides the progress ring, shows the timer
                    // area with no text and runs an animation on its image, which SET_RESULT later
                    // clears.
                    View currentView = viewList.get(mCurrentItem);
                    face_step_procress = (RoundProgressBarWidthNumber) currentView.findViewById(R.id.face_step_procress);
                    face_step_tv = (TextView) currentView.findViewById(R.id.face_step_tv);
                    face_step_img = (ImageView) currentView.findViewById(R.id.face_step_img);

                    face_step_tv.setText("人证合一检测中");
                    face_step_img.setImageResource(com.zenlevex.uaf.client.R.drawable.abc_action_bar_item_background_material);
                    face_step_procress.setVisibility(View.GONE);
                    mViewPager.setCurrentItem(mCurrentItem, true);
                    face_timer_rl.setVisibility(View.VISIBLE);
                    face_timer_cycle_img.setImageResource(com.zenlevex.uaf.client.R.drawable.abc_btn_radio_material);
                    face_timer_tv.setText("");
                    Animation scaleAnim = AnimationUtils.loadAnimation(this, com.zenlevex.uaf.client.R.anim.abc_fade_in);
                    scaleAnim.setInterpolator(new LinearInterpolator());
                    face_timer_cycle_img.startAnimation(scaleAnim);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Serves the fixed view list. Each page object is the View itself, so isViewFromObject is an
     * identity check. Views are never re-created, so anything set on a page stays when the pager
     * comes back to it.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        // 界面列表
        private List<View> mListViews;

        public ViewPagerAdapter(List<View> lists) {
            mListViews = lists;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }
    }

    /**
     * Returns n distinct random ints from min inclusive to max exclusive, since Math.random() *
     * (max - min) stays below max - min; it returns null if n exceeds max - min + 1 or max < min.
     * A candidate equal to any slot is redrawn, so the loop runs until n distinct values are
     * found. With (1, 5, 3) the values come from 1 to 4, for example {3, 1, 4}.
     */
    public static int[] randomCommon(int min, int max, int n) {
        if (n > (max - min + 1) || max < min) {
            return null;
        }
        int[] result = new int[n];
        int count = 0;
        while (count < n) {
            int num = (int) (Math.random() * (max - min)) + min;
            boolean isNew = true;
            for (int j = 0; j < n; j++) {
                if (num == result[j]) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                result[count] = num;
                count++;
            }
        }
        return result;
    }

    /**
     * Registers this activity for detect, live and recognize callbacks; snapshot results arrive
     * through the listener passed to snapShot instead.
     */
    private void setAllCallBack() {
        LansatecFaceSDK.setDetectCallBack(this);
        LansatecFaceSDK.setLiveCallBack(this);
        LansatecFaceSDK.setRecognizeCallBack(this);
    }

    /**
     * Records the outcome code, then either opens the result page with request code 23 or builds
     * the return Intent and finishes. In the first case, onActivityResult builds the same Intent
     * when the page closes with RESULT_CODE.
     */
    private void setFaceResult(int type, boolean showResultPage) {
        resultType = type;
        if (showResultPage) {
            Intent intent = new Intent(FaceRecognizeActivity.this, FaceRecognizeResultActivity.class);
            intent.putExtra("facedect_result_type", type);
            startActivityForResult(intent, 23);
        } else {
            Intent intent = new Intent();
            intent.putExtra(RETURN_IS_LIVING, is_living);
            intent.putExtra(RETURN_IS_FACE_RECOGNIZE, is_face_pass);
            intent.putExtra(RETURN_TIP_MSG, resultType);
            intent.putExtra(RETURN_FACE_SESSION_ID, face_session_id);
            intent.putExtra(RETURN_FACE_SCORE, face_score);
            intent.putExtra(RETURN_BESTFACE_IMG_PATH, best_face_path);
            intent.putExtra(RETURN_BESTIDFACE_IMG_PATH, best_idface_path);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Builds a fresh runnable for one timer and posts its first run. Type 1 is the start
     * countdown; types 2, 3 and 4 (head or nod, mouth, blink) behave alike, counting from 5 to 0
     * and ending in timeout code 3. The runnable reposts itself through the faceTimerRunnable
     * field, so the field must point at the running timer for removeCallbacks to cancel it.
     */
    private void startTimerRunnable(final int timerType) {
        faceTimerCount = 6;
        actionTimerCount = 5;
        faceTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (timerType == 1) {

                    // Trace for type 1: the first run at 600 ms shows 5 and leaves the count at 5.
                    // Runs repeat every 600 ms while the count stays at 0 or above, seven runs in
                    // all, the last at 4200 ms. That last run hides the timer area and starts step
                    // 0.
                    String playTimeString = String.valueOf(faceTimerCount - 1);
                    faceTimerCount--;
                    mMainHandler.obtainMessage(UPDATE_FACE_TIMMER, playTimeString).sendToTarget();
                    if (faceTimerCount >= 0) {
                        mMainHandler.postDelayed(faceTimerRunnable, 600);
                    } else {
                        mMainHandler.removeCallbacks(faceTimerRunnable);
                        face_timer_rl.setVisibility(View.GONE);
                        nStep = 0;
                        mMainHandler.sendEmptyMessage(NEXT_STEP);
                    }
                }
                if (timerType == 2) {
                    // Trace for the action timers: the first run, 500 ms after start, shows 5, and
                    // each later run comes 1000 ms after the previous one and shows one less. The
                    // run that shows 0 drops the count to -1, takes the else branch at 5500 ms and
                    // reports code 3, unless doNextStep has removed the runnable first.
                    mMainHandler.obtainMessage(UPDATE_STEP_PROCRESS, Integer.valueOf(actionTimerCount)).sendToTarget();
                    actionTimerCount--;
                    if (actionTimerCount >= 0) {
                        mMainHandler.postDelayed(faceTimerRunnable, 1000);
                    } else {
                        mMainHandler.removeCallbacks(faceTimerRunnable);
                        face_timer_rl.setVisibility(View.GONE);
                        is_living = false;
                        mMainHandler.obtainMessage(SET_RESULT, 3).sendToTarget();
                    }
                }
                if (timerType == 3) {
                    mMainHandler.obtainMessage(UPDATE_STEP_PROCRESS, Integer.valueOf(actionTimerCount)).sendToTarget();
                    actionTimerCount--;
                    if (actionTimerCount >= 0) {
                        mMainHandler.postDelayed(faceTimerRunnable, 1000);
                    } else {
                        mMainHandler.removeCallbacks(faceTimerRunnable);
                        face_timer_rl.setVisibility(View.GONE);
                        is_living = false;
                        mMainHandler.obtainMessage(SET_RESULT, 3).sendToTarget();
                    }
                }
                if (timerType == 4) {
                    mMainHandler.obtainMessage(UPDATE_STEP_PROCRESS, Integer.valueOf(actionTimerCount)).sendToTarget();
                    actionTimerCount--;
                    if (actionTimerCount >= 0) {
                        mMainHandler.postDelayed(faceTimerRunnable, 1000);
                    } else {
                        mMainHandler.removeCallbacks(faceTimerRunnable);
                        face_timer_rl.setVisibility(View.GONE);
                        is_living = false;
                        mMainHandler.obtainMessage(SET_RESULT, 3).sendToTarget();
                    }
                }
            }
        };
        // Type 1 shows 6 at once, before the first tick replaces it with 5.
        if (timerType == 1) {
            faceTimerCount = 6;
            face_timer_tv.setText(String.valueOf(faceTimerCount));
            mMainHandler.postDelayed(faceTimerRunnable, 600);
        }
        // The ring starts full at 5 of 5. The post comes before the counter reset, but the run
        // cannot start until this method returns, since both happen on the UI thread.
        if (timerType == 2 || timerType == 3 || timerType == 4) {
            mMainHandler.postDelayed(faceTimerRunnable, 500);
            actionTimerCount = 5;
            face_step_procress.setMax(actionTimerCount);
            face_step_procress.setProgress(actionTimerCount);
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Halts the running flow: isStop blocks further steps, recording and detection stop, the timer
     * is cancelled and the prompt sound is stopped. The SDK and sound pool stay alive for onResume
     * and are released in onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
        lansatecFaceSDK.stopRecord();
        isFristDetectFace = false;
        if (faceTimerRunnable != null)
            mMainHandler.removeCallbacks(faceTimerRunnable);
        sndPool.stop(currentStreamID);
        lansatecFaceSDK.stopDetectFace();
    }
    /**
     * Releases the SDK singleton and the sound pool; this instance cannot use either afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        lansatecFaceSDK.destroy();
        sndPool.release();
    }

    /**
     * 设置人脸比对结果并返回
     *
     * @param is_recognizePass 人脸比对是否通过
     * @param score            比对分数
     * @param sessionID        比对会话ID
     */
    public void setFaceResult(boolean is_recognizePass, double score, String sessionID) {
        // Reports a comparison outcome directly, as executeStep does with false, 0.0 and an empty
        // session id when no custom callback is set. The pass flag becomes code 5 or 6, is_living
        // is left as it is, and the result is returned the same way as in setFaceResult(int,
        // boolean).
        face_score = score;
        face_session_id = sessionID;
        is_face_pass = is_recognizePass;
        if (is_recognizePass) {
            resultType = 5;
        } else {
            resultType = 6;
        }
        if (FaceRecognizeConfig.isResultPage) {
            Intent intent = new Intent(FaceRecognizeActivity.this, FaceRecognizeResultActivity.class);
            intent.putExtra("facedect_result_type", resultType);
            startActivityForResult(intent, 23);
        } else {
            Intent intent = new Intent();
            intent.putExtra(RETURN_IS_LIVING, is_living);
            intent.putExtra(RETURN_IS_FACE_RECOGNIZE, this.is_face_pass);
            intent.putExtra(RETURN_TIP_MSG, resultType);
            intent.putExtra(RETURN_FACE_SESSION_ID, face_session_id);
            intent.putExtra(RETURN_FACE_SCORE, face_score);
            intent.putExtra(RETURN_BESTFACE_IMG_PATH, best_face_path);
            intent.putExtra(RETURN_BESTIDFACE_IMG_PATH, best_idface_path);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void OnDetectFaceInfo(int x, int y, int width, int height,
                                 float fFaceYaw, float fFacePitch, float fFacePose, float fEulerX, float fEulerY,
                                 float fEulerZ, float fFaceQuality, float fTemplateQuality) {
        LogUtils.LOGV(TAG, "width=" + width);
        int[] outface = new int[4];
        if (width > 0) {
            outface[0] = x;
            outface[1] = y;
            outface[2] = width;
            outface[3] = height;
        }
    }
    /**
     * Repeated reports of the same shape are dropped so each prompt plays once per change; shape
     * '1' posts the open prompt and any other char the closed prompt.
     */
    @Override
    public void onLipsStart(int index,char shape) {
        // Callbacks with an index above lipsCount are ignored.
        if (index > FaceRecognizeConfig.lipsCount)
            return;
        if(prevShape!=shape){
            prevShape=shape;
        }else{
            return;
        }
        if('1'==shape){
            mMainHandler.obtainMessage(UPDATE_LIPS_OPEN).sendToTarget();
        }else{
            mMainHandler.obtainMessage(UPDATE_LIPS_CLOSED).sendToTarget();
        }
    }
    /**
     * score is a float added into an int with +=, so the sum is truncated after each add: scores
     * 30.6 then 40.7 give 30, then 70. Reaching the threshold saves best images and advances
     * through doNextStep; falling short reports code 1.
     */
    @Override
    public void onLipsResult(int index,float score) {
        lipsPbScore+=score;
        mMainHandler.obtainMessage(UPDATE_STEP_PROCRESS, Integer.valueOf(lipsPbScore)).sendToTarget();
        // A decision is made only on the callback where index equals lipsCount. The summed
        // score is then compared with lipsScoreThreshold.
        if (lipsPbScore >= FaceRecognizeConfig.lipsScoreThreshold && index == FaceRecognizeConfig.lipsCount) {
            mMainHandler.obtainMessage(BEST_FACE).sendToTarget();
            doNextStep();
        } else if (lipsPbScore < FaceRecognizeConfig.lipsScoreThreshold && index == FaceRecognizeConfig.lipsCount) {
            is_living = false;
            mMainHandler.obtainMessage(SET_RESULT, 1).sendToTarget();
        } 
    }

    /**
     * Best images are requested on any mouth result; only EnumLocalDetectMouthOpen stops the
     * detector and advances. Any other code leaves the action's timeout to end the step.
     */
    @Override
    public void OnMouthDetectResult(int errorCode) {
        mMainHandler.obtainMessage(BEST_FACE).sendToTarget();
        if (errorCode == FaceEnumResult.EnumLocalDetectMouthOpen) {
            FaceRecognizeActivity.lansatecFaceSDK.stopMouthOpenDetect();
            doNextStep();

        }
    }

    @Override
    public void OnSnapShot(int errorcode) {

    }


    /**
     * Only FaceRecognizeResultActivity.RESULT_CODE from the result page returns the stored fields
     * and finishes; any other result code leaves this activity open in its current state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == FaceRecognizeResultActivity.RESULT_CODE) {
            Intent intent = new Intent();
            intent.putExtra(RETURN_IS_LIVING, is_living);
            intent.putExtra(RETURN_IS_FACE_RECOGNIZE, is_face_pass);
            intent.putExtra(RETURN_TIP_MSG, resultType);
            intent.putExtra(RETURN_FACE_SESSION_ID, face_session_id);
            intent.putExtra(RETURN_FACE_SCORE, face_score);
            intent.putExtra(RETURN_BESTFACE_IMG_PATH, best_face_path);
            intent.putExtra(RETURN_BESTIDFACE_IMG_PATH, best_idface_path);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same pattern as the mouth result, with EnumLocalDetectBlinkEye as the passing code.
     */
    @Override
    public void OnEyeDetectResult(int errorCode) {
        mMainHandler.obtainMessage(BEST_FACE).sendToTarget();
        if (errorCode == FaceEnumResult.EnumLocalDetectBlinkEye) {
            FaceRecognizeActivity.lansatecFaceSDK.stopEyeDetect();
            doNextStep();
        }
    }
    
    /**
     * Any of the four direction codes stops the detector and advances; other codes are ignored,
     * leaving the timeout to end the step. Unlike the mouth and blink results, this one does not
     * request best images.
     */
    @Override
    public void OnHeadRotateDetectResult(int errorCode) {// 点头摇头
        if (errorCode == FaceEnumResult.EnumLocalHeadRotateDetectYawR) {
            FaceRecognizeActivity.lansatecFaceSDK.stopHeadRotateDetect();
            doNextStep();
        } else if (errorCode == FaceEnumResult.EnumLocalHeadRotateDetectYawL) {
            FaceRecognizeActivity.lansatecFaceSDK.stopHeadRotateDetect();
            doNextStep();
        } else if (errorCode == FaceEnumResult.EnumLocalHeadRotateDetectPitchU) {
            FaceRecognizeActivity.lansatecFaceSDK.stopHeadRotateDetect();
            doNextStep();
        } else if (errorCode == FaceEnumResult.EnumLocalHeadRotateDetectPitchD) {
            FaceRecognizeActivity.lansatecFaceSDK.stopHeadRotateDetect();
            doNextStep();
        }
    }

    @Override
    public void OnDetectFaceStatus(int errorCode) {
    }

    /**
     * Session id and score are stored before the checks, so they reach the caller whatever the
     * outcome.
     */
    @Override
    public void OnFaceVerifyResult(int errorCode, double score, String sessionID) {
        face_session_id = sessionID;
        face_score = score;
        mMainHandler.obtainMessage(BEST_FACE).sendToTarget();
        // The score must be strictly above scoreThreshold, so a score equal to it gives code 6;
        // EnumLocalNetErrorConSer gives code 7 instead.
        if (errorCode == 0 && score > FaceRecognizeConfig.scoreThreshold) {
            is_face_pass = true;// 人脸比对通过
            mMainHandler.obtainMessage(SET_RESULT, 5).sendToTarget();
        } else if (errorCode == FaceEnumResult.EnumLocalNetErrorConSer) {
            is_face_pass = false;
            mMainHandler.obtainMessage(SET_RESULT, 7).sendToTarget();
        } else {
            is_face_pass = false;
            mMainHandler.obtainMessage(SET_RESULT, 6).sendToTarget();
        }
    }

    /**
     * Ends the flow with outcome code 2 through the handler.
     */
    @Override
    public void OnActionNotStandard() {
        mMainHandler.obtainMessage(SET_RESULT, 2).sendToTarget();
    }
    @Override
    public void OnVerifyTwoImgResult(int errorCode, double score, String sessionID) {
    }

    /**
     * Returns the instance set by the latest onResume, or null before any resume.
     */
    public static FaceRecognizeActivity getFaceRecognize() {
        return faceRecognizeActivity;
    }

}
