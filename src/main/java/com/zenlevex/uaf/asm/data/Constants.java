/*
 * Holds a single public string constant, shared by static access.
 */
package com.zenlevex.uaf.asm.data;

public class Constants
{
    public static final String MESSAGE="message";
}
