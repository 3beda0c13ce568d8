package cn.lansatec.callback;

/** 抓拍回调 */
public interface SnapShotCallBack {
    void OnSnapShot(int result);
}
