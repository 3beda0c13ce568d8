/*
 * Stores registrations in a single SQLite table, regrecord, through SQLiteOpenHelper, using the
 * database name "registrationData" at version 1. One shared instance is created by
 * initialize(Context) and read through getInstance. initialize must run first, because getInstance
 * only logs and returns null otherwise. The handlers use it to find key IDs for an app, list all
 * records, save a record after registration and delete by key ID on deregistration. Each write
 * runs inside a transaction, and errors are logged rather than thrown.
 */
package com.zenlevex.uaf.asm.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据存储库，这里使用了sqlite存储
 * 表设计如下
 *
 * regrecord，保存用户注册过的相关记录。
 *
 *
 * 表定义
 *
 * CREATE TABLE regrecord (regid INTEGER PRIMARY KEY, fingerid VARCHAR, aaid VARCHAR, keyid VARCHAR, appid VARCHAR, username VARCHAR, time VARCHAR)
 *
 *
 *
 * */

public class RegistrationDatabase extends SQLiteOpenHelper {
    /**
     * Shared instance; set once by initialize and never replaced.
     */
    private static RegistrationDatabase instance = null;
    /**
     * SQLiteOpenHelper
     * 初始化
     * */
    public RegistrationDatabase(Context context) {
        super(context, "registrationData", null, 1);
    }

    /**
     * 获取当前实例
     * */
    public static RegistrationDatabase getInstance() {
        // This does not create the instance; before initialize it returns null after logging.
        if (instance == null) {
            Log.e("AsmDatabase", "database not initialize");
        }
        return instance;
    }

    /**
     * 初始化实例
     * */
    public static synchronized void initialize(Context context) {
        // Synchronized, so concurrent first calls create only one instance; later calls keep the
        // first context and ignore theirs.
        if (instance == null) {
            instance = new RegistrationDatabase(context);
        }
    }

    /**
     * Returns every key ID stored for the app ID, in cursor order, or null (not an empty list)
     * when no row matches.
     */
    public List<String> getKeyIdsByAppId(String appId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The app ID is bound as a parameter to appid=?, not concatenated into the SQL.
        Cursor cursor = db.query("regrecord", new String[]{"keyid"},
                "appid=?", new String[]{appId}, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        List<String> keyids = new ArrayList<>();
        cursor.moveToFirst();
        cursor.moveToFirst();
        // Reads column 0, the only selected column, until the cursor passes the last row.
        while (!cursor.isAfterLast()) {
            String keyid = cursor.getString(0);
            keyids.add(keyid);
            cursor.moveToNext();
        }
        cursor.close();
        return keyids;
    }

    /**
     * 保存注册记录
     *
     * @param record 记录
     */
    public boolean saveRecord(RegistrationRecord record) {
        boolean result = true;
        SQLiteDatabase db = this.getWritableDatabase();
        // The insert is committed only if setTransactionSuccessful is reached; an exception skips
        // it, so endTransaction rolls back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("fingerid", record.fingerId);
            values.put("aaid", record.aaid);
            values.put("keyid", record.keyId);
            values.put("appid", record.appId);
            values.put("username", record.username);
            // time holds milliseconds since the epoch; getRecords sorts by this column.
            values.put("time", System.currentTimeMillis());
            db.insert("regrecord", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Asm", "save register data error," + e.getMessage());
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Removes every row with this key ID; an ID with no rows changes nothing.
     */
    public void deleteByKeyId(String keyid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("regrecord", "keyid=?", new String[]{keyid});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Database", "remove data error!" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取所有注册记录
     *
     * @return 注册记录
     */
    public RegistrationRecord[] getRecords() {
        // Stays null when the table is empty or the query throws.
        RegistrationRecord[] records = null;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query("regrecord",
                    new String[]{"regid", "aaid", "keyid", "appid", "username", "time"},
                    null, null, null, null, "time ASC");
            if (cursor != null && cursor.getCount() > 0) {
                records = new RegistrationRecord[cursor.getCount()];
                cursor.moveToFirst();
                int index = 0;
                while (!cursor.isAfterLast()) {
                    // fingerid is not selected, so records returned here have a null fingerId.
                    int regid = cursor.getInt(cursor.getColumnIndex("regid"));
                    String aaid = cursor.getString(cursor.getColumnIndex("aaid"));
                    String keyid = cursor.getString(cursor.getColumnIndex("keyid"));
                    String appid = cursor.getString(cursor.getColumnIndex("appid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    cursor.getLong(cursor.getColumnIndex("time"));
                    records[index] = new RegistrationRecord()
                            .setRegId(regid)
                            .setAaid(aaid)
                            .setKeyId(keyid)
                            .setAppId(appid)
                            .setUsername(username);
                    cursor.moveToNext();
                    index++;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return records;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS regrecord " +
                    "(regid INTEGER PRIMARY KEY," +
                    "fingerid VARCHAR," +
                    "aaid VARCHAR," +
                    "keyid VARCHAR," +
                    "appid VARCHAR," +
                    "username VARCHAR," +
                    "time VARCHAR)");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
