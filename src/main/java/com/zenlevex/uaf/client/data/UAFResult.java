package com.zenlevex.uaf.client.data;

/**
 * Outcome of a client task: a UAFClientError code, its message and, on success, the ASM input.
 */
public class UAFResult {
    public int result;
    public String message;
    public Object data;

    /**
     * Leaves data null; only a successful result carries the ASM input.
     */
    public UAFResult(int result, String message) {
        this(result, message, null);
    }

    public UAFResult(int result, String message, Object data) {
        this.result = result;
        this.message = message;
        this.data = data;
    }
}
