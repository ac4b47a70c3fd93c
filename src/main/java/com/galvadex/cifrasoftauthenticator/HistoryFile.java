package com.galvadex.cifrasoftauthenticator;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The SMS history: one text file in the app's files folder, one entry per line, each line
 * "unixtime sender code" with the time in seconds.
 */
public class HistoryFile {
    private static final String TAG = "HistoryFile";
    private static final String FILE_NAME = "sms_history.txt";
    private static final String CHARSET = "UTF-8";

    private HistoryFile() {
    }

    /**
     * Lines in file order. A missing or unreadable file gives an empty list.
     */
    public static synchronized List<String> readFromFile(Context context) {
        List<String> lines = new ArrayList<>();
        File file = getFile(context);
        if (!file.exists()) {
            return lines;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), CHARSET));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "read failed: " + e);
        } finally {
            close(reader);
        }
        return lines;
    }

    /**
     * Replaces the whole file with the given lines.
     */
    public static synchronized void writeToFile(Context context, String[] lines) {
        write(context, lines, false);
    }

    /**
     * Appends one line: the current time in seconds, a space, then the given text ("sender code").
     */
    public static synchronized void addStringToFile(Context context, String s) {
        write(context, new String[]{System.currentTimeMillis() / 1000 + " " + s}, true);
    }

    private static void write(Context context, String[] lines, boolean append) {
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(getFile(context), append), CHARSET);
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e);
        } finally {
            close(writer);
        }
    }

    private static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
