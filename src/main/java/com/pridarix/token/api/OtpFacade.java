package com.pridarix.token.api;

import com.pridarix.token.service.OtpEngine;
import com.pridarix.token.service.model.TokenInfo;
import com.pridarix.token.service.impl.OtpEngineImpl;

/**
 * 用此OtpFacade类访问密码功能
 */
public class OtpFacade {
    /**
     * 解析TokenInfo
     * 
     * @param jsonString
     *            包含基本信息的json串，
     * @return TokenInfo，输入无效时为null
     */
    public static TokenInfo parseTokenInfo(String jsonString) {
        // A new engine is created per call, so the facade holds no state between calls.
        OtpEngine engine = new OtpEngineImpl();
        return engine.parseTokenInfo(jsonString);
    }

    /**
     * 生成OTP
     * @param preset 算法预设，取值0-7，其他值返回空串
     * @param secret
     *            密钥（字节数组形式）
     * @param eventtime
     *            时间值，小于等于0时取当前时间
     * @param timeoffset
     *            时间偏移，单位：分钟
     * @return String
     */
    public static String generateOtp(int preset, byte[] secret, long eventtime, long timeoffset) {
        // The time shift is in minutes and becomes seconds inside the engine; eventtime at or
        // below zero means the current time.
        OtpEngine engine = new OtpEngineImpl();
        return engine.generateOtp(preset, secret, eventtime, timeoffset);
    }

    /**
     * 生成带有挑战值的OTP
     * @param preset 算法预设，取值0-7，其他值返回空串
     * @param key
     *            密钥原文
     * @param eventtime
     *            时间值，小于等于0时取当前时间
     * @param challenge
     *            挑战值
     * @param timeoffset
     *            时间偏移，单位：分钟
     * @return String 随机密码
     */
    public static String generateOtpWithChallenge(int preset, byte[] key, long eventtime, String challenge, long timeoffset) {
        // Unlike generateOtp, this path hashes with the preset's challenge suite and the challenge,
        // so presets 2, 3, 5 and 6, which set no suite, pass a null suite.
        OtpEngine engine = new OtpEngineImpl();
        return engine.generateOtpWithChallenge(preset, key, eventtime, challenge, timeoffset);
    }
}
