/*
 * String constants that name request types. AsmRequest.getAsmRequest switches on the first three
 * to choose the input class for the args text.
 */
package com.zenlevex.uaf.asm.data.asm;

public class RequestEnum {
    public static final String REGISTER="Register";
    public static final String AUTHENTICATE="Authenticate";
    public static final String DEREGISTER="Deregister";
    public static final String GETINFO="GetInfo";
    public static final String GETREGISTRATIONS="GetRegistrations";
    public static final String OPENSETTINGS="OpenSettings";
}
