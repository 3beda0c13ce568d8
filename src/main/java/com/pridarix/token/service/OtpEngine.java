package com.pridarix.token.service;

import com.pridarix.token.service.model.TokenInfo;

/**
 * 负责协议解析以及OTP值的生成
 */
public interface OtpEngine {

    /**
     * 解析TokenInfo
     * 
     * @param jsonString
     *            json 串，包含token基本信息的
     * @return TokenInfo
     */
    TokenInfo parseTokenInfo(String jsonString);

    /**
     * 生成随机码Otp
     * @param preset
     *            算法预设，取值0-7
     * @param key
     *            密钥
     * @param eventtime
     *            时间值，小于等于0时取当前时间
     * @param timeoffset
     *            时间偏移，单位：分钟
     * @return String
     */
    String generateOtp(int preset, byte[] key, long eventtime, long timeoffset);

    /**
     * 返回一个带有挑战值的OTP
     * @param preset 算法预设，取值0-7
     * @param key
     *            密钥
     * @param eventtime
     *            时间值，小于等于0时取当前时间
     * @param challenge
     *            挑战值
     * @param timeoffset
     *            时间偏移，单位：分钟
     * @return String
     */
    String generateOtpWithChallenge(int preset, byte[] key, long eventtime,
                                    String challenge, long timeoffset);
}
