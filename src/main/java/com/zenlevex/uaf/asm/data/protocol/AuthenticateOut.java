package com.zenlevex.uaf.asm.data.protocol;

public class AuthenticateOut {
    public String assertionScheme;
    public String assertion;
}
