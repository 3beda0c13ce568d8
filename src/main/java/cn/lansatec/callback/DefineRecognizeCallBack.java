package cn.lansatec.callback;

/** 自定义比对回调：收到最佳人脸图片路径，由调用方比对后调用 FaceRecognizeActivity.setFaceResult */
public interface DefineRecognizeCallBack {
    void OnDefineFaceVerifyResult(String bestIdFacePath);
}
