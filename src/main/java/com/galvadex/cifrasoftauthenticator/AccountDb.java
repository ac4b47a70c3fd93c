package com.galvadex.cifrasoftauthenticator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galvadex.cifrasoftauthenticator.model.Account;
import com.galvadex.cifrasoftauthenticator.security.Base32String;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide holder of the SQLite accounts table. Every method opens the database itself, and
 * most close it before returning.
 */
public class AccountDb {
    private final static String TAG = "AuthenticatorAccDB";
    private final static String DB_NAME = "GalvadexAccounts";
    private final static String TABLE_NAME = "accounts";
    private final static int DB_VERSION = 2;

    public static final String ACC_NAME_COLUMN = "account_name";
    public static final String COUNTER_COLUMN = "counter";
    public static final String ID_COLUMN = "id";
    public static final String SECRET_COLUMN = "secret";
    public static final String LENGTH_COLUMN = "length";

    private AccountDbHelper accountDbHelper;

    private static AccountDb self;

    private AccountDb(Context context) {
        accountDbHelper = new AccountDbHelper(context);
    }

    /**
     * Only the first call's context is used. Later calls return the same instance and ignore their
     * argument.
     */
    public static AccountDb instance(Context context){
        if (self == null)
            self = new AccountDb(context);
        return self;
    }

    /**
     * Returns null until instance(Context) has run once. The export path calls this overload, so
     * the database must already have been created with a context.
     */
    public static AccountDb instance() {
        if (self == null) Logger.instance().d(TAG, "can't create instance without context");
        return self;
    }

    private class AccountDbHelper extends SQLiteOpenHelper {
        public AccountDbHelper (Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_NAME + " ("
                    + "id integer primary key autoincrement,"
                    + ACC_NAME_COLUMN +" text," // user account name
                    + COUNTER_COLUMN +" integer," // user counter
                    + SECRET_COLUMN + " text,"
                    + LENGTH_COLUMN + " integer default 6"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Rows created at version 1 get the length column here. The default fills them with 6,
            // the same as onCreate.
            if (oldVersion < 2) {
                db.execSQL("alter table " + TABLE_NAME + " add column " + LENGTH_COLUMN + " integer default 6;");
            }
        }
    }

    /**
     * Reads only id, name and secret. Length and counter are fetched per account with
     * getCodeLength and getCounter. An empty table yields an empty list.
     */
    public ArrayList<Account> getAllAccounts() {
        Cursor cursor;
        String name, secret;
        boolean moveFlag;
        int id;
        ArrayList<Account> list = new ArrayList<>();

        SQLiteDatabase db = accountDbHelper.getWritableDatabase();
        cursor = db.query(TABLE_NAME,null, null,null,null, null,null);

        //если курсор не пуст, то..
        if (cursor == null) Logger.instance().d(TAG, "query error");
        else if (!cursor.moveToFirst()) Logger.instance().d(TAG, "no data");
        else {
            do{
                id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
                name = cursor.getString(cursor.getColumnIndex(ACC_NAME_COLUMN));
                secret = cursor.getString(cursor.getColumnIndex(SECRET_COLUMN));
                //вытаскиваем значения из курсора
                moveFlag = cursor.moveToNext();
                list.add(new Account(id, name, secret));
            } while (moveFlag);
        }
        if (cursor != null) cursor.close();
        db.close();
        return list;
    }

    public void addAccount (String accName, String secret, int length) {
        SQLiteDatabase db = accountDbHelper.getWritableDatabase();
        ContentValues con = new ContentValues();
        con.put(ACC_NAME_COLUMN, accName);
        con.put(SECRET_COLUMN, secret);
        con.put(LENGTH_COLUMN, length);
        db.insert(TABLE_NAME, null, con);
        db.close();
    }

    public void deleteAccount (int id) {
        SQLiteDatabase db = accountDbHelper.getWritableDatabase();
        // The where clause holds only the digits of an int id.
        db.delete(TABLE_NAME, ID_COLUMN +" = " + String.valueOf(id), null);
        db.close();
    }

    public void updateAccount (int id, String name) {
        SQLiteDatabase db = accountDbHelper.getWritableDatabase();
        ContentValues con = new ContentValues();
        con.put(ACC_NAME_COLUMN, name);
        db.update(TABLE_NAME, con, ID_COLUMN +" = " + String.valueOf(id), null);
    }

    public int getCodeLength (Account a) {
        Cursor cursor;
        SQLiteDatabase db = accountDbHelper.getWritableDatabase();
        String query = "id = " + String.valueOf(a.getId());
        cursor = db.query(TABLE_NAME, new String[]{LENGTH_COLUMN}, query, null, null, null, null);


        // Falls back to 6, the column default, when no row has the account's id.
        int length = 6;

        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(LENGTH_COLUMN);
            length = cursor.getInt(index);
        }
        if (cursor != null) cursor.close();
        db.close();
        return length;
    }

    /**
     * Builds an HMAC-SHA1 signer from a Base32 secret. Returns null when decoding fails or the key
     * is rejected, so callers must check for null.
     */
    static PasscodeGenerator.Signer getSigningOracle(String secret) {
        try {
            byte[] keyBytes = decodeKey(secret);
            final Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(keyBytes, ""));

            // Create a signer object out of the standard Java MAC implementation.
            return new PasscodeGenerator.Signer() {
                @Override
                public byte[] sign(byte[] data) {
                    // The same Mac instance is reused for every call. doFinal resets it, so each
                    // signature starts fresh.
                    return mac.doFinal(data);
                }
            };

        } catch (Base32String.DecodingException exc) {
            Log.e(TAG, exc.getMessage());
            return null;
        } catch (NoSuchAlgorithmException exc) {
            Log.e(TAG,exc.getMessage());
            return null;
        } catch (InvalidKeyException exc) {
            Log.e(TAG,exc.getMessage());
            return null;
        }
    }

    private static byte[] decodeKey (String secret) throws Base32String.DecodingException {
        return Base32String.decode(secret);
    }

    /**
     * Returns null when no row has the account's id.
     */
    public Integer getCounter (Account a) {
        Cursor cursor;
        SQLiteDatabase db = accountDbHelper.getWritableDatabase();
        String query = "id = " + String.valueOf(a.getId());
        cursor = db.query(TABLE_NAME, new String[]{COUNTER_COLUMN}, query, null, null, null, null);

        Integer c = null;

        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(COUNTER_COLUMN);
            c = cursor.getInt(index);
        }
        if (cursor != null) cursor.close();
        db.close();
        return c;
    }

    void incrementCounter (Account a) {
        ContentValues con = new ContentValues();
        // Read and write are separate steps. If the row is missing, the null from getCounter fails
        // here on unboxing. getCounter closes the database, so it is opened for the update after.
        con.put(COUNTER_COLUMN, getCounter(a) + 1);
        SQLiteDatabase db = accountDbHelper.getWritableDatabase();
        db.update(TABLE_NAME, con, ID_COLUMN +" = " + String.valueOf(a.getId()), null);
    }


}
