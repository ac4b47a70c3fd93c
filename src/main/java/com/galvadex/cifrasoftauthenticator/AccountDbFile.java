package com.galvadex.cifrasoftauthenticator;

import android.content.Context;
import android.util.Log;

import com.galvadex.cifrasoftauthenticator.model.Account;
import com.galvadex.cifrasoftauthenticator.security.AES256;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File layout: 4-byte "SLAD" tag, 4-byte CRC32 of the ciphertext, 16-byte IV, then the AES
 * ciphertext of the JSON account list.
 */
public class AccountDbFile {
    private final static String TAG = "AuthenticatorAccDBFile";
    private static final String FILE_TYPE = "SLAD";
    private static final int IV_SIZE = 16;
    private static final int CRC_SIZE = 4;
    private static final int TYPE_SIZE = 4;

    /**
     * A missing file also reports length 0, so it counts as empty.
     */
    public static boolean fileIsEmpty(String path) {
        return (new File(path).length() == 0);
    }

    /**
     * Returns false for an empty or unreadable file as well as for a different tag.
     */
    public static boolean fileTypeIsRight(String path) {
        byte[] tbuffer = new byte[TYPE_SIZE];

        boolean type = false;
        try {
            FileInputStream ifStream = new FileInputStream(path);
            int available = ifStream.available();

            if (available > 0) {
                ifStream.read(tbuffer);
                type = (new String(tbuffer)).equals(FILE_TYPE);
            }

            ifStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return type;
    }

    public static byte[] crc(byte[] buffer) {
        Checksum checksum = new CRC32();
        checksum.update(buffer,0, buffer.length);
        long crcLong = checksum.getValue();
        checksum.reset();
        // Big-endian: CRC value 0x1A2B3C4D becomes bytes 1A 2B 3C 4D. exportDb writes this order
        // and crcIsRight compares it.
        return new byte[]{(byte) (crcLong >>>24), (byte)(crcLong >>>16),(byte)(crcLong >>>8),(byte)crcLong};
    }

    public static boolean crcIsRight(byte[] json, byte[] crc) {
        return Arrays.equals(crc(json), crc);
    }

    /**
     * Returns a status string for display. It is empty when there are no accounts, holds the
     * exported count on success, and holds the exception message on failure.
     */
    public static String exportDb(String path, String passphrase, Context context) {
        String error = "";
        ArrayList<Account> accounts = AccountDb.instance().getAllAccounts();
        if (accounts.size() > 0) {
            JSONObject dbJSON = new JSONObject();
            try {
                long timestamp = System.currentTimeMillis() / 1000L;
                dbJSON.put("timestamp", timestamp);
                dbJSON.put("size", accounts.size());
                JSONArray jsonArr = new JSONArray();
                for (Account a : accounts) {
                    JSONObject accountJSON = new JSONObject();
                    accountJSON.put(AccountDb.ACC_NAME_COLUMN, a.getName());
                    accountJSON.put(AccountDb.SECRET_COLUMN, a.getSecret());
                    accountJSON.put(AccountDb.LENGTH_COLUMN, AccountDb.instance().getCodeLength(a));
                    jsonArr.put(accountJSON);
                }
                dbJSON.put("accounts", jsonArr);
            } catch (JSONException e) {
                return e.getMessage();
            }

            byte[] json = dbJSON.toString().getBytes();
            byte[] secret = AES256.generateKey(passphrase);
            byte[] iv = AES256.generateIV();
            try {
                byte[] encrDB = AES256.encrypt(iv, secret, json);

                // The CRC covers the ciphertext, so importDb can reject a damaged file before
                // decrypting.
                byte[] crc = crc(encrDB);

                FileOutputStream ofStream = new FileOutputStream(path);
                // This write order must match the read order in importDb: tag, CRC, IV,
                // ciphertext.
                ofStream.write(FILE_TYPE.getBytes());
                ofStream.write(crc);
                ofStream.write(iv);
                ofStream.write(encrDB);
                ofStream.close();
                error = context.getString(R.string.acc_exported) + accounts.size();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                return ex.getMessage();
            }
        }
        return error;
    }


    /**
     * Returns a status string. Accounts whose secret is already stored are skipped, and the result
     * shows imported/total, e.g. "3/5".
     */
    public static String importDb(String path, String passphrase, Context context) {

        String error = "";

        byte[] decryptedBytes = null;
        byte[] key = AES256.generateKey(passphrase);
        byte[] ivBuffer = new byte[IV_SIZE];
        byte[] crcBuffer = new byte[CRC_SIZE];
        byte[] tbuffer = new byte[TYPE_SIZE];



        try {
            FileInputStream ifStream = new FileInputStream(path);
            int available = ifStream.available();

            if (available > 0) {
                ifStream.read(tbuffer);

                if ((new String(tbuffer)).equals(FILE_TYPE)) {

                    // available was taken before any read, so subtracting the 24 header bytes
                    // leaves the ciphertext length. An 88-byte file gives 64.
                    available -= IV_SIZE + CRC_SIZE + TYPE_SIZE;
                    if (available > 0) {
                        byte[] encrDatabuffer = new byte[available];
                        ifStream.read(crcBuffer);
                        ifStream.read(ivBuffer);
                        ifStream.read(encrDatabuffer);

                        // A wrong passphrase still passes this check. It surfaces below as
                        // decode_error.
                        if (crcIsRight(encrDatabuffer, crcBuffer)) {
                            try {
                                decryptedBytes = AES256.decrypt(ivBuffer, key, encrDatabuffer);

                                JSONObject dbJSON = new JSONObject(new String(decryptedBytes));

                                JSONArray accountsJSON = dbJSON.getJSONArray("accounts");

                                int impCounter = 0;
                                for (int i = 0; i < accountsJSON.length(); i++) {
                                    JSONObject accountJSON = (JSONObject) accountsJSON.get(i);

                                    String accName = (String) accountJSON.get(AccountDb.ACC_NAME_COLUMN);
                                    String secret = (String) accountJSON.get(AccountDb.SECRET_COLUMN);
                                    // toString lets the length arrive either as a JSON number or
                                    // as a string.
                                    int length = Integer.parseInt(accountJSON.get(AccountDb.LENGTH_COLUMN).toString());

                                    boolean cont = true;
                                    // Only secrets are compared, against the table re-read for
                                    // each entry. Duplicates inside the file are therefore skipped
                                    // after the first one is added.
                                    for (Account a : AccountDb.instance().getAllAccounts())
                                        if (a.getSecret().equals(secret)) cont = false;

                                    if (cont) {
                                        AccountDb.instance().addAccount(accName, secret, length);
                                        impCounter++;
                                    }
                                }
                                error = context.getString(R.string.acc_imported) + impCounter + "/" + accountsJSON.length();
                            } catch (Exception ex) {
                                // Any decryption or parsing failure ends the import here. Entries
                                // added before it stay in the table.
                                error = context.getString(R.string.decode_error);
                            }
                        } else {
                            error = context.getString(R.string.crc_error);
                        }
                    } else {
                        error = context.getString(R.string.no_data);
                    }
                } else {
                    error = context.getString(R.string.file_wrong_format);
                }
            } else {
                error = context.getString(R.string.file_is_empty);
            }
            ifStream.close();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return ex.getMessage();
        }
        return error;
    }

}
