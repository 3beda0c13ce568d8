/*
 * Reads and writes the CloudAuth table created by TokenDatabaseHelper; instances come from its
 * static getInstance. Rows become Token objects by copying columns into JSON keys. saveToken
 * encrypts the plainseed bytes with SMS4Cipher, using the serial's bytes, and stores the result as
 * hex in secret; loadAllTokens decrypts it back into plainseed. Rows are matched on tokensn, and
 * saveToken updates before it inserts, so the serial acts as the row's key. Some methods close the
 * helper afterwards; the next get*Database call reopens it.
 */
package com.zenlevex.cloud.cloudauth.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.app.sdk.core.crypto.sm.SMS4Cipher;
import com.pridarix.token.sdk.util.ByteCodec;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.cloud.cloudauth.data.Token;

import java.util.ArrayList;
import java.util.List;

public class TokenDao extends TokenDatabaseHelper {

    /**
     * The constructor is protected, so instances come from TokenDatabaseHelper.getInstance, which
     * caches one in a static field.
     */
    protected TokenDao(Context context) {
        super(context);
    }

    /**
     * Matches account, company and type together, and queries a null company as an empty string.
     */
    public boolean hasToken(String accountName, String companyName, String typeName) {
        boolean found = false;
        Cursor cursor;
        SQLiteDatabase db = getReadableDatabase();
        cursor = db.query("CloudAuth", null,
                "account= ? and company =? and type=?"
                , new String[]{accountName, companyName == null ? "" : companyName, typeName}, null, null, null, null);
        if (!isCursorEmpty(cursor)) {
            closeCursor(cursor);
            found = true;
        }
        return found;
    }

    /**
     * Returns null for a null serial or when no row matches. The token holds type, serial, otpalg,
     * the still-encrypted secret, server, company, authid and vid, but not account or plainseed.
     */
    public Token findToken(String tokenSn) {
        Cursor cursor;
        Token token = null;
        if (tokenSn != null) {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("CloudAuth", null, "tokensn=?", new String[]{tokenSn}, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    token = new Token();
                    // The type column is text, so it is put as a String; Token.getInt still reads
                    // it as a number, because optInt converts numeric strings.
                    token.putValue("type", cursor.getString(cursor.getColumnIndex("type")));
                    token.putValue("tokensn", cursor.getString(cursor.getColumnIndex("tokensn")));
                    token.putValue("otpalg", cursor.getInt(cursor.getColumnIndex("otpalg")));
                    token.putValue("secret", cursor.getString(cursor.getColumnIndex("secret")));
                    token.putValue("server", cursor.getString(cursor.getColumnIndex("server")));
                    token.putValue("company", cursor.getString(cursor.getColumnIndex("company")));
                    token.putValue("authid", cursor.getString(cursor.getColumnIndex("authid")));
                    token.putValue("vid", cursor.getString(cursor.getColumnIndex("vid")));
                    cursor.close();
                }
                // Closes the helper's database; the next getReadableDatabase or
                // getWritableDatabase call reopens it.
                close();
            }
        }
        return token;
    }

    /**
     * Changes only rows with this serial; when none match, nothing is inserted.
     */
    public void updateAccount(String tokensn, String newAccount) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("account", newAccount);
        db.update("CloudAuth", values, "tokensn= ? ", new String[]{tokensn});
    }

    /**
     * Writes secret and otpalg only when the token carries plainseed. Saving a token without it
     * leaves those two columns of an existing row unchanged, and leaves them null on a new row.
     */
    public void saveToken(Token token) {
        if (token != null) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            try {
                values.put("tokensn", token.optString("tokensn"));
                values.put("type", token.getInt("type"));
                values.put("account", token.optString("account"));
                values.put("company", token.optString("company"));
                values.put("server", token.optString("server"));
                values.put("authid", token.getString("authid"));
                values.put("vid", token.getString("vid"));
                // The cast throws if plainseed holds anything other than a byte[]. The catch below
                // logs that, and the row is not written.
                byte[] plainSeed = (byte[]) token.opt("plainseed");
                if (plainSeed != null) {
                    byte[] cipherSeed = SMS4Cipher.encrypt(token.optString("tokensn").getBytes(), plainSeed);
                    values.put("secret", ByteCodec.toHex(cipherSeed));
                    values.put("otpalg", token.optString("otpalg"));
                }
                // Updates first and inserts only when no row matched, so repeated saves of one
                // serial keep a single row.
                if (db.update("CloudAuth", values, "tokensn = ?", new String[]{token.optString("tokensn")}) == 0)
                    db.insert("CloudAuth", null, values);

                // AppUtils.removeFlag is called with the serial only after the write; an exception
                // thrown earlier skips it.
                AppUtils.removeFlag(token.optString("tokensn"));
            } catch (Exception e) {
                Log.e(TAG, "data encrypt failure !" + e.getMessage());
            }
        }
    }

    /**
     * Returns every row with its secret decrypted into plainseed. An empty table gives an empty
     * list, not null, and a row whose decrypt fails is still added, without plainseed.
     */
    public List<Token> loadAllTokens() {
        SQLiteDatabase db = getReadableDatabase();
        List<Token> list = new ArrayList<>();
        Cursor cursor = db.query("CloudAuth", null, null, null, null, null, null);
        if (!isCursorEmpty(cursor)) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                Token token = new Token();
                token.putValue("type", cursor.getString(cursor.getColumnIndex("type")));
                token.putValue("tokensn", cursor.getString(cursor.getColumnIndex("tokensn")));
                token.putValue("account", cursor.getString(cursor.getColumnIndex("account")));
                token.putValue("otpalg", cursor.getInt(cursor.getColumnIndex("otpalg")));
                token.putValue("company", cursor.getString(cursor.getColumnIndex("company")));
                token.putValue("secret", cursor.getString(cursor.getColumnIndex("secret")));
                token.putValue("server", cursor.getString(cursor.getColumnIndex("server")));
                token.putValue("authid", cursor.getString(cursor.getColumnIndex("authid")));
                token.putValue("vid", cursor.getString(cursor.getColumnIndex("vid")));
                byte[] cipherSeed = ByteCodec.fromHex(token.getStringOrEmpty("secret"));
                try {
                    byte[] plainSeed = SMS4Cipher.decrypt(token.getStringOrEmpty("tokensn").getBytes(), cipherSeed);
                    token.putValue("plainseed", plainSeed);
                } catch (Exception e) {
                    Log.e("", "【Error】 token cipher seeds decrypt failure !" + e.getMessage());
                }
                list.add(token);
            }
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * True when at least one row has this serial.
     */
    public boolean containsToken(String tokenSn) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("CloudAuth", null, "tokensn= ? ", new String[]{tokenSn}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        return false;
    }

    /**
     * Removes every row and keeps the table.
     */
    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("CloudAuth", null, null);
    }

    /**
     * Returns the account of the first matching row, or an empty string when none matches.
     */
    public String getAccount(String tokensn) {
        SQLiteDatabase db = getReadableDatabase();
        String account = "";
        // a null serial matches no row, as a bound null is not allowed
        String selection = tokensn == null ? "tokensn=null" : "tokensn=?";
        String[] selectionArgs = tokensn == null ? null : new String[]{tokensn};
        Cursor cursor = db.query("CloudAuth", new String[]{"account"}, selection, selectionArgs, null, null, null);
        if (isCursorEmpty(cursor))
            return account;
        cursor.moveToFirst();
        account = cursor.getString(cursor.getColumnIndex("account"));
        closeCursor(cursor);
        return account;
    }

    /**
     * Collects authid from every row of type 6, which Token.getTypeName labels UAF, in cursor
     * order. Returns null instead of an empty array when there are none.
     */
    public String[] getAuthIds() {
        SQLiteDatabase db = getReadableDatabase();
        String[] strings = null;
        String columns[] = new String[]{"authid"};
        Cursor cursor = db.query("CloudAuth", columns, "type=6", null, null, null, null);
        if (cursor == null || cursor.getCount() == 0)
            return null;
        int n = cursor.getCount();
        strings = new String[n];
        cursor.moveToFirst();
        for (int i = 0; i < n; i++) {
            strings[i] = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return strings;
    }


    public void deleteToken(String tokensn) {
        getWritableDatabase().delete("CloudAuth", "tokensn = ?", new String[]{tokensn});
        close();
    }

    /**
     * Returns the server of the first matching row, or null when none matches; getAccount returns
     * an empty string in that case.
     */
    public String getServer(String tokensn) {
        String server = null;
        SQLiteDatabase db = getReadableDatabase();
        // a null serial matches no row, as a bound null is not allowed
        String selection = tokensn == null ? "tokensn=null" : "tokensn=?";
        String[] selectionArgs = tokensn == null ? null : new String[]{tokensn};
        Cursor cursor = db.query("CloudAuth", new String[]{"server"}, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                server = cursor.getString(0);
            cursor.close();
        }
        return server;
    }
}
