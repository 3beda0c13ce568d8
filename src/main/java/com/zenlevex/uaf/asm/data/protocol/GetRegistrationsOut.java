package com.zenlevex.uaf.asm.data.protocol;

public class GetRegistrationsOut {
    public AppRegistration[] appRegs;
}
