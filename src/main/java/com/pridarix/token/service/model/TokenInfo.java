/*
 * Holds token fields parsed from JSON and the algorithm settings a preset fills in, as plain
 * getters and setters with no checks. Arrays and strings are stored and returned as the same
 * references.
 */
package com.pridarix.token.service.model;

/**
 * 解码后的TokenInfo信息实体类
 */
public class TokenInfo {
    /**
     * Stays 0 unless parsing failed, in which case OtpEngineImpl sets it to 2.
     */
    private int errorCode = 0; // 解析错误码
    private int digits; // OTP码长
    private String token;
    /**
     * Passed to EngineFactory.create to choose the hashing engine.
     */
    private int version; // 用于选择算法引擎
    private int algId; // algid
    private String suite;
    private int timeStep;
    /**
     * Has only a getter here, so it keeps its default of 0 and reaches both hash calls as 0.
     */
    private long startTime;
    /**
     * Read by generateOtpWithChallenge. It stays null for presets that set no suite.
     */
    private String challengeSuite;
    private String username;// 用户名
    private String companyName; //公司名称
    /**
     * The parsed factor bytes from parseTokenInfo; the generators take their key as an argument
     * instead.
     */
    private byte[] key;

    public int getVersion() {
        return version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setKey(final byte[] key) {
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public void setAlgId(final int algId) {
        this.algId = algId;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setDigits(final int digits) {
        this.digits = digits;
    }

    public void setCompanyName(final String companyName) {
        this.companyName = companyName;
    }

    public byte[] getKey() {
        return key;
    }

    public int getAlgId() {
        return algId;
    }

    public void setTimeStep(final int timeStep) {
        this.timeStep = timeStep;
    }

    public void setSuite(final String suite) {
        this.suite = suite;
    }

    public int getDigits() {
        return digits;
    }

    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setChallengeSuite(final String challengeSuite) {
        this.challengeSuite = challengeSuite;
    }

    public int getTimeStep() {
        return timeStep;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUsername() {
        return username;
    }

    public String getSuite() {
        return suite;
    }

    public String getChallengeSuite() {
        return challengeSuite;
    }

}
