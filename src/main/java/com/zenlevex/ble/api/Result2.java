/*
 * Mutable result holder that pairs an int code and a message with a typed payload; set overwrites
 * all three and returns the same instance so calls can be chained.
 */
package com.zenlevex.ble.api;

public class Result2<T> {
    public int code;
    public String message;
    public T data;

    public Result2() {
    }

    public Result2(int code, T data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
    }

    public Result2 set(int code, T data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
        return this;
    }
}
