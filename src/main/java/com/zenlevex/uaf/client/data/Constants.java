package com.zenlevex.uaf.client.data;

/**
 * FIDO intent action and MIME types of the client and ASM.
 */
public class Constants {
    /**
     * These values follow the FIDO UAF Android intent binding, so requests can be matched to the
     * client and the ASM.
     */
    public static final String ACTION_OPERATION = "org.fidoalliance.intent.FIDO_OPERATION";
    public static final String INTENT_MIME_CLIENT = "application/fido.uaf_client+json";
    public static final String INTENT_MIME_ASM = "application/fido.uaf_asm+json";
}
