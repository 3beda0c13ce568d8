/*
 * Opens the Cloudentify SQLite database at schema version 4 and caches one TokenDao. A fresh
 * install only creates the CloudAuth table. An upgrade from version 3 creates that table, drops
 * applock, copies the first pin row into PinStore, then copies the OTP and FACE tables into
 * CloudAuth and drops them. An upgrade from below 3 is only logged, and a downgrade is logged and
 * otherwise ignored.
 */
package com.zenlevex.cloud.cloudauth.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.core.PinStore;

public class TokenDatabaseHelper extends SQLiteOpenHelper {

    static final String TAG = TokenDatabaseHelper.class.getSimpleName();
    /**
     * Created on the first getInstance call, using the application instance as its context, then
     * reused.
     */
    private static TokenDao instance;

    protected TokenDatabaseHelper(Context context) {
        super(context, "Cloudentify", null, 4);
    }

    public static TokenDao getInstance() {
        if (instance == null)
            instance = new TokenDao(CloudAuthApplication.getInstance());
        return instance;
    }

    private void createTable(SQLiteDatabase db) {
        // type and otpalg are declared text, so integers written to them are stored as text.
        db.execSQL(String.format("create table if not exists %s (%s number primary key, %s text, %s text, %s text, %s text, %s text," +
                        "%s text, %s text, %s text, %s text, %s text)", "CloudAuth", "id", "type", "tokensn", "account", "company",
                "server", "otpalg", "secret", "authid", "vid", "jsondata"));
    }

    private void migratePinTable(SQLiteDatabase db) {
        // Only the first pin row is copied; the pin table is then dropped whether a row existed or
        // not.
        Cursor cursor = db.query("pin", new String[]{"pin", "errortime", "limittime", "errorcount"}, null, null, null, null, null);
        if (!isCursorEmpty(cursor)) {
            cursor.moveToFirst();
            String appPin = cursor.getString(0);
            long errorTime = cursor.getLong(1);
            int limitTime = cursor.getInt(2);
            int errorCount = cursor.getInt(3);
            PinStore.savePin(CloudAuthApplication.getInstance(), appPin, errorTime, limitTime, errorCount);
        }
        db.execSQL(String.format("drop table if exists %s;", "pin"));
    }


    //导入OTP(type:1) 和 FACE（type:4）token数据至CloudAuth数据表中
    private void importOldTokens(SQLiteDatabase db) {
        // Values fill the format string in order: the target table, nine target columns, nine
        // select expressions, then the source table. %s turns the literal 1 into SQL 1 and each
        // null into SQL NULL.
        Object[] otpArgs = new Object[]{
                "CloudAuth", "type", "tokensn", "account", "company", "server", "otpalg", "secret", "authid", "vid", 1,
                "tokensn", "account", "company", "hostname", "alg", "secret", null, null, "otp"
        };
        // FACE rows put faceid into authid and leave otpalg and secret NULL. OTP rows copy alg and
        // secret instead and leave authid NULL; both map hostname to server.
        Object[] faceArgs = new Object[]{
                "CloudAuth", "type", "tokensn", "account", "company", "server", "otpalg", "secret", "authid", "vid", 4,
                "tokensn", "account", "company", "hostname", null, null, "faceid", null, "face"
        };
        // The copies and drops share one try block, so if the OTP insert fails, none of the later
        // statements run and the old tables remain.
        try {
            db.execSQL(String.format("insert into %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) select %s, %s, %s, %s, %s, %s, %s, %s, %s from %s;", otpArgs));
            db.execSQL(String.format("insert into %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) select %s, %s, %s, %s, %s, %s, %s, %s, %s from %s;", faceArgs));
            db.execSQL("DROP TABLE IF EXISTS OTP;");
            db.execSQL("DROP TABLE IF EXISTS FACE;");
        } catch (Exception e) {
            Log.e("", "exception when import old token data !" + e.getMessage());
        }
    }

    protected boolean isCursorEmpty(Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }

    protected void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("", ".........do not support downgrade!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onUpgrade runs only when the old version is below 4. Exactly 3 migrates; 1 and 2 reach
        // the default branch.
        switch (oldVersion) {
            case 3:
                createTable(db);
                db.execSQL(String.format("drop table if exists %s;", "applock"));
                migratePinTable(db);
                importOldTokens(db);
                break;
            default:
                if (oldVersion < 3) {
                    Log.e("", "do not support import data from old version below 3.5.0 !");
                    Log.e("", "please reactive you token !");
                }
                break;

        }
    }
}
