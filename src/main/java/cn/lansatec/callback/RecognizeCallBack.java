package cn.lansatec.callback;

/** 人脸识别回调 */
public interface RecognizeCallBack {
    void OnFaceVerifyResult(int result, double score, String sessionId);

    void OnVerifyTwoImgResult(int result, double score, String sessionId);
}
