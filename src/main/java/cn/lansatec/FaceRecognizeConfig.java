/*
 * Process-wide recognition settings kept in mutable static fields, which any code may overwrite
 * and every later read sees, while the callback and the path, URL and server strings stay null
 * until assigned.
 */
package cn.lansatec;

import cn.lansatec.callback.DefineRecognizeCallBack;

public class FaceRecognizeConfig {
    public static DefineRecognizeCallBack defineRecognizeCallBack;
    public static String localPhotoPath;
    public static String publicFilePath;
    public static String recordPath;
    public static String remotePhotoURL;
    public static int faceVerifyType = 0;
    public static int faceVerifyTimeout = 10;
    public static String faceServer;
    public static String apiKey = "YOUR_API_KEY";
    public static String apiSecret = "YOUR_API_SECRET";
    public static boolean isDiscreteOpen = true;
    public static boolean isLipsOpen = true;
    public static boolean isResultPage = true;
    public static int lipsScoreThreshold = 70;
    public static int lipsCount = 5;
    public static double scoreThreshold = 0.5;
}
