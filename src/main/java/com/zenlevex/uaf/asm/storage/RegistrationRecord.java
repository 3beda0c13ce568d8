/*
 * Holds one regrecord row. Chained setters return this, so a record is built in one expression, as
 * the register handler and getRecords do; toString renders the record as JSON through Gson.
 */
package com.zenlevex.uaf.asm.storage;

import com.google.gson.Gson;

/**
 * 注册记录
 */

public class RegistrationRecord {
    /**
     * Filled only when a record is read back; saveRecord does not write it, so SQLite assigns
     * regid on insert.
     */
    public int regId;
    public String fingerId;
    public String aaid;
    public String keyId;
    public String appId;
    public String username;

    public RegistrationRecord setRegId(int regId) {
        this.regId = regId;
        return this;
    }

    public RegistrationRecord setFingerId(String fingerId) {
        this.fingerId = fingerId;
        return this;
    }

    public RegistrationRecord setAaid(String aaid) {
        this.aaid = aaid;
        return this;
    }

    public RegistrationRecord setKeyId(String keyId) {
        this.keyId = keyId;
        return this;
    }

    public RegistrationRecord setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public RegistrationRecord setUsername(String username) {
        this.username = username;
        return this;
    }

    @Override
    public String toString() {
        // Gson writes the public fields by name and by default leaves out any that are null.
        return new Gson().toJson(this);
    }
}
