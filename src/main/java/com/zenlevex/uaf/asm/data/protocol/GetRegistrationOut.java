package com.zenlevex.uaf.asm.data.protocol;

/**
 * Same shape as GetRegistrationsOut; only GetRegistrationsOut is used by AsmResponse.
 */
public class GetRegistrationOut {
    public AppRegistration[] appRegs;
}
