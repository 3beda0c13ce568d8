/*
 * Integer tag constants, one per named assertion element, grouped by their upper byte. The
 * AsmRequest sample passes TAG_ATTESTATION_BASIC_FULL as the last RegisterIn constructor argument.
 */
package com.zenlevex.uaf.asm.data.asm;

public class TagContants {

    /**
     * Every value in this group has upper byte 0x3E, and the values skip (0x3E04 jumps to 0x3E07),
     * so they cannot serve as array indexes.
     */
    public static final int TAG_REG_ASSERTION						= 0x3E01;
    public static final int TAG_AUTH_ASSERTION						= 0x3E02;
    public static final int TAG_KRD									= 0x3E03;
    public static final int TAG_SIGNED_DATA							= 0x3E04;
    public static final int TAG_ATTESTATION_BASIC_FULL				= 0x3E07;
    public static final int TAG_ATTESTATION_BASIC_SURROGATE			= 0x3E08;
    public static final int TAG_EXTENSION							= 0x3E11;
    public static final int TAG_EXTENSION_NON_CRITICAL				= 0x3E12;

    /**
     * Every value in this group has upper byte 0x2E; they run from 0x2E05 to 0x2E14 with gaps at
     * 0x2E07, 0x2E08, 0x2E11 and 0x2E12.
     */
    public static final int TAG_ATTESTATION_CERT     				= 0x2E05;
    public static final int TAG_SIGNATURE            				= 0x2E06;
    public static final int TAG_KEYID                				= 0x2E09;
    public static final int TAG_FINAL_CHALLENGE      				= 0x2E0A;
    public static final int TAG_AAID                 				= 0x2E0B;
    public static final int TAG_PUB_KEY              				= 0x2E0C;
    public static final int TAG_COUNTERS             				= 0x2E0D;
    public static final int TAG_ASSERTION_INFO       				= 0x2E0E;
    public static final int TAG_AUTHENTICATOR_NONCE  				= 0x2E0F;
    public static final int TAG_TRANSACTION_CONTENT_HASH 			= 0x2E10;
    public static final int TAG_EXTENSION_ID						= 0x2E13;
    public static final int TAG_EXTENSION_DATA						= 0x2E14;

}
