package cn.lansatec.callback;

/** 人证比对回调 */
public interface UserVerifyCallBack {
    void OnLoginFaceResult(int result, double score);

    void OnRegistFaceResult(int result);
}
