package cn.lansatec.callback;

import java.util.Map;

/** OCR识别回调 */
public interface OCRCallBack {
    void onIDCardFrontOCRResult(int result, Map<String, String> info);

    void onIDCardBackOCRResult(int result, Map<String, String> info);
}
