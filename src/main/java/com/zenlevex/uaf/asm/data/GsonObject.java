/*
 * Base class that gives subclasses JSON serialization through one static Gson instance shared by
 * all of them.
 */
package com.zenlevex.uaf.asm.data;

import com.google.gson.Gson;

public abstract  class GsonObject
{
    protected static Gson gson = new Gson();
    public String toJson(){
        return gson.toJson(this);
    }
}
