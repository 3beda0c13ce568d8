/*
 * Plain field holder for one extension entry, filled by Gson through AsmRequest's and
 * AsmResponse's exts arrays.
 */
package com.zenlevex.uaf.asm.data;

public class Extension {
    public String id;
    public boolean fail_if_unknown;
    public String data;
}
