/*
 * Short status codes carried in AsmResponse.statusCode. Zero is the OK value, and
 * AsmResponse.loadFromJson falls back to UAF_ASM_STATUS_ERROR when a response cannot be parsed at
 * all.
 */
package com.zenlevex.uaf.asm.data.asm;

public class AsmStatusCode {
    public static final short UAF_ASM_STATUS_OK = 0x00;
    public static final short UAF_ASM_STATUS_ERROR = 0x01;
    public static final short UAF_ASM_STATUS_ACCESS_DENIED = 0x02;
    public static final short UAF_ASM_STATUS_USER_CANCELLED = 0x03;
    public static final short UAF_ASM_NOFINGER = 0x04;
    public static final short UAF_ASM_TIMEOUT = 0x05;
    public static final short UAF_ASM_LOCKED = 0x06;
    public static final short UAF_ASM_FINGERERROR = 0x07;

}
