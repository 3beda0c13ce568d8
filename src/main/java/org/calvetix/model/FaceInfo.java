/*
 * Plain data holder for one face result, returned by the native methods GetBestImg,
 * StartFaceVerifySyn, VerifyByImgsSyn and getIDFaceImg in FaceRecognize; it has no behavior of its
 * own.
 */
package org.calvetix.model;

public class FaceInfo { // 人脸信息类
    public int result ;      // 返回结果
    public double faceYaw ;  // 人脸朝向左右的角度
    public double facePitch; // 人脸朝向上下的角度
    public double faceRoll ; // 人脸旋转角度
    public int facePosCol ; // 人脸的位置（在图中从左到右）
    public int facePosRow ; // 人脸的位置（在图中从上到下）
    public int faceWidth ;   // 人脸的宽度
    public int faceHeight ;  // 人脸的高度
    public double faceBrightness; // 人脸亮度
    public double faceBlueMetric ; // 人脸模糊程度
    public double faceQuality ;  // 人脸质量
    public double dWearGlasses ; // 是否带眼镜
    public double dEyeClosed ;   // 是否闭眼
    public double dMouthOpened ; // 是否张嘴
    public double FaceVerifyScore ; // 验证分数
    public int imgHeight ;
    public byte[] sessionID ;
    public int imgWidth ;
    public int imgLen ;
    /**
     * GetBestImg delivers its image data here and in outBestFaceBuf, each paired with its own
     * length field.
     */
    public byte[] outBestImgBuf ;
    public int outBestImgBufLen ;
    public byte[] outBestFaceBuf ;
    public int outBestFaceBufLen ;

    /**告诉客户端，当前的帧是哪一帧**/
    public int contextType = 0;
    public int imgType;
    /**身份证照片**/
    public byte[] idPicBuf;
    public int idPicLen;

    /**
     * Static and not final, so any code can reassign this shared path for every caller.
     */
    public static String iDFaceImg = "/storage/emulated/0/LansaTec/IDFaceImg_out.jpg";

}
