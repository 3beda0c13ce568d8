package cn.lansatec.callback;

/** 人脸检测回调 */
public interface DetectCallBack {
    void OnDetectFaceInfo(int x, int y, int width, int height, float f1, float f2, float f3, float f4,
                          float f5, float f6, float f7, float f8);

    void OnDetectFaceStatus(int status);

    void OnActionNotStandard();
}
