package com.zenlevex.uaf.asm.data.protocol;

public class GetInfoOut {
    public AuthenticatorInfo[] Authenticators;
}
