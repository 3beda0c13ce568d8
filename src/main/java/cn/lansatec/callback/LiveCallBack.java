package cn.lansatec.callback;

/** 活体检测回调 */
public interface LiveCallBack {
    void OnEyeDetectResult(int result);

    void OnHeadRotateDetectResult(int result);

    void OnMouthDetectResult(int result);

    void onLipsResult(int index, float score);

    void onLipsStart(int index, char shape);
}
