package com.galvadex.cifrasoftauthenticator;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton that, only in debug mode, mirrors log lines into a file on external storage and
 * installs itself as the default uncaught-exception handler.
 */
@SuppressWarnings("unused")
public class Logger implements Thread.UncaughtExceptionHandler {
    /**
     * Null until instance(Context, boolean) runs. The first value given is kept, and the logging
     * methods unbox it.
     */
    private static Boolean isDebug;
    private static String URL = "http://android.example/";
    private static final String EMPTY_STRING = "";
    private static final String CLASS_LOCATION_FORMAT = "%s.%s:%s";
    private static final String MESSAGE_FORMAT = "[%s; %s(%s)]: %s";
    private static final String THIS_NAME =
            "com.galvadex.cifrasoftauthenticator.Logger";
    /**
     * About 1 MB. Once the file grows past this, info deletes and recreates it.
     */
    private static final int SIZE_LIMIT = 1000000;

    /**
     * Set again whenever the file is recreated, so each new file starts with a device header.
     */
    private boolean needToHead = true;

    private Context context = null;
    private BufferedWriter bw = null;
    private File LOGFILE;

    private static Logger self;

    private  static String TAG;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);


    /**
     * With debug off nothing is set up: context, LOGFILE and the handler stay null.
     */
    private Logger(Context context) {
        if (isDebug) {
            this.context = context;
            TAG = this.context.getPackageName();
            LOGFILE = new File(Environment.getExternalStorageDirectory() + File.separator + TAG + ".log");
            try{
                if(!LOGFILE.exists())
                    LOGFILE.createNewFile();

            }
            catch(IOException e){
                Log.e("LOGGER", "Log file create error: " + e.getLocalizedMessage());
            }

            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (defaultExceptionHandler != null) info("current handler class = " + defaultExceptionHandler.getClass().getName());
            // Skips registration when a Logger is already the default handler, so the handler
            // never chains to itself.
            if (!(defaultExceptionHandler instanceof Logger)) {
                Thread.setDefaultUncaughtExceptionHandler(this);
                info("handler registered\n");
            }
        }
    }

    /**
     * Only the first call's IS_DEBUG and context take effect.
     */
    public synchronized static Logger instance(Context context, boolean IS_DEBUG) {
        if (isDebug == null)
            isDebug = IS_DEBUG;

        if (self == null)
            self = new Logger(context);
        if (isDebug)
            Log.d("LOGGER", "THIS_NAME " + THIS_NAME);
        return self;
    }

    /**
     * Returns null until the context-taking overload has run.
     */
    public static Logger instance() {
        if ((self == null || isDebug == null) && Boolean.TRUE.equals(isDebug))
            Log.d("LOGGER", "can not create Logger instance without context or isDebug flag");
        return self;
    }

    private synchronized void info(String message) {
        try {
            // A missing file and an oversized file both lead to closing the writer and recreating
            // an empty file.
            boolean canWrite = LOGFILE.exists() && LOGFILE.length() <= SIZE_LIMIT;
            if (canWrite == false) {
                if (bw != null) try { bw.close(); } catch (IOException e) {}
                bw = null;
                canWrite = (LOGFILE.exists()? LOGFILE.delete() : true) && LOGFILE.createNewFile();
                needToHead = canWrite;
            }

            if (bw == null && LOGFILE.exists()) {
                bw = new BufferedWriter(new FileWriter(LOGFILE, true));
            }

            if (!canWrite || bw == null)
                return;

            // The header is written once per file: a timestamp, then app and device details.
            if (needToHead) {
                try {
                    bw.write(String.format("%1$tF %1$tT --------------------------------------------------\n", Calendar.getInstance()));
                    PackageInfo pInfo;
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    bw.write("APP_VERSION: " + pInfo.versionName + "\n");
                    bw.write("APP_PACKAGE: " + pInfo.packageName + "\n");
                    bw.write("FILES_PATH: " + context.getFilesDir().getAbsolutePath() + "\n");

                    // Separate try, so a failing telephony lookup still lets the rest of the
                    // header be written.
                    try {
                        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                        bw.write("IMEI: " + tm.getDeviceId() +"\n");
                    } catch (Exception exc) {
                        bw.write("IMEI: not available\n");
                    }

                    bw.write("BOARD: " + Build.BOARD + "\n");
                    bw.write("BOOTLOADER: " + Build.BOOTLOADER + "\n");
                    bw.write("BRAND: " + Build.BRAND + "\n");
                    bw.write("CPU_ABI: " + Build.CPU_ABI + "\n");
                    bw.write("CPU_ABI2: " + Build.CPU_ABI2 + "\n");
                    bw.write("DEVICE: " + Build.DEVICE + "\n");
                    bw.write("DISPLAY: " + Build.DISPLAY + "\n");
                    bw.write("FINGERPRINT: " + Build.FINGERPRINT + "\n");
                    bw.write("HARDWARE: " + Build.HARDWARE + "\n");
                    bw.write("HOST: " + Build.HOST + "\n");
                    bw.write("ID: " + Build.ID + "\n");
                    bw.write("MANUFACTURER: " + Build.MANUFACTURER + "\n");
                    bw.write("MODEL: " + Build.MODEL + "\n");
                    bw.write("PRODUCT: " + Build.PRODUCT + "\n");
                    bw.write("SERIAL: " + Build.SERIAL + "\n");
                    bw.write("TAGS: " + Build.TAGS + "\n");
                    bw.write("TIME: " + Build.TIME + "\n");
                    bw.write("TYPE: " + Build.TYPE + "\n");
                    bw.write("USER: " + Build.USER + "\n");

                    bw.write("VERSOIN_CODENAME: " + Build.VERSION.CODENAME + "\n");
                    bw.write("VERSION_INCREMENTAL: " + Build.VERSION.INCREMENTAL + "\n");
                    bw.write("VERSION_RELEASE: " + Build.VERSION.RELEASE + "\n");
                    bw.write("VERSION_SDK_INT: " + Build.VERSION.SDK_INT + "\n");
                     bw.write("RADIO_VERSION: " + Build.getRadioVersion() + "\n");

                } catch (PackageManager.NameNotFoundException exc) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    exc.printStackTrace(pw);
                    bw.write("NameNotFoundException: " + sw.toString() + "\n");
                } catch (Exception exc) {
                    bw.write("Ups...\n");
                }

                bw.write("\n");
                needToHead = false;
            }
            bw.write(sdf.format(Calendar.getInstance().getTime()));
            bw.write(" ");
            bw.write(message);
            bw.write("\n");
            // Flushed after every line, so entries written just before a crash are on disk.
            bw.flush();
        } catch (IOException e) {}
    }

    /**
     * Each line goes both to the file and to logcat under the package-name tag.
     */
    private void printLine(int priority, String message) {
        String msg = String.format(MESSAGE_FORMAT, getLocation(), Thread.currentThread().getName(), Thread.currentThread().getId(), message);
        info(msg);
        Log.println(priority, TAG, msg);
    }

    private void printLine(int priority, Exception exception) {
        String msg = String.format(MESSAGE_FORMAT, getLocation(), Thread.currentThread().getName(), Thread.currentThread().getId(), Log.getStackTraceString(exception));
        info(msg);
        Log.println(priority, TAG, msg);
    }

    void printLine(int priority, String format, Object... args) {
        // String.format runs only in debug mode.
        if (isDebug) {
            String message = String.format(format, args);
            printLine(priority, message);
        }
    }

    /**
     * i logs at DEBUG priority, the same as d.
     */
    public void i(String message) {
        if (isDebug)
            printLine(Log.DEBUG, message);
    }

    public void i(String format, Object... args) {
        if (isDebug)
            printLine(Log.DEBUG, format, args);
    }

    public void d(String message) {
        if (isDebug)
            printLine(Log.DEBUG, message);
    }

    public void d(String tag, String message) {
        if (isDebug)
            printLine(Log.DEBUG, tag + ": " + message);
    }

    public void d(String format, Object... args) {
        if (isDebug)
            printLine(Log.DEBUG, format, args);
    }

    public void w(String message) {
        if (isDebug)
            printLine(Log.WARN, message);
    }

    public void w(String format, Object... args) {
        if (isDebug)
            printLine(Log.WARN, format, args);
    }

    public void e(String message) {
        if (isDebug)
            printLine(Log.ERROR, message);
    }

    public void e(Exception exception) {
        if (isDebug)
            printLine(Log.ERROR, exception);
    }

    public void e(String format, Object... args) {
        if (isDebug)
            printLine(Log.ERROR, format, args);
    }

    /**
     * Skips frames until a Logger frame is seen, then returns Class.method:line of the first frame
     * outside Logger. The prefix match also covers Logger's nested classes. Returns null if no
     * such frame exists.
     */
    private static String getLocation() {
        String callerClazzName;
        boolean found = false;

        for (StackTraceElement traceElement: Thread.currentThread().getStackTrace()) {
            try {
                if (found) {
                    callerClazzName = traceElement.getClassName();
                    if (!callerClazzName.startsWith(THIS_NAME)) {
                        // A frame whose class can't be loaded is skipped, and the walk continues.
                        Class<?> callerClazz = Class.forName(callerClazzName);

                        return String.format(CLASS_LOCATION_FORMAT, getClassName(callerClazz), traceElement.getMethodName(), traceElement.getLineNumber());
                    }
                } else {
                    found = traceElement.getClassName().startsWith(THIS_NAME);
                }
            } catch (ClassNotFoundException excpt) {}
        }
        return null;
    }

    private static String getClassName(Class<?> clazz) {
        if (clazz != null) {
            String simpleName = clazz.getSimpleName();
            // Anonymous classes have an empty simple name, so the enclosing class is used. The
            // recursion ends at a named class, or at null, which gives "".
            return TextUtils.isEmpty(simpleName)?getClassName(clazz.getEnclosingClass()):simpleName;
        }

        return EMPTY_STRING;
    }

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Logs the crash and renames the log so the next run starts a new file. It then passes the
     * throwable to the previous handler, so the usual crash handling still happens.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (isDebug) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            info("!!!!!!! uncaughtException");
            info(sw.toString());
            info("!!!!!!!!!!!!!!!!!!!!!!!!!");

            Log.e(TAG, "!!!!!!! uncaughtException\n" + sw.toString());

            // The timestamp is in UTC. The single "d" gives days 1–9 without a leading zero.
            File renamedLogfile = new File(
                    Environment.getExternalStorageDirectory() + File.separator + TAG + "_"
                            + new SimpleDateFormat("yyyyMMdHHmmss", Locale.US).format(Calendar.getInstance(TimeZone.getTimeZone("GMT+00")).getTime())
                            + ".log");
            if (LOGFILE.exists() && !renamedLogfile.equals(LOGFILE)) {
                LOGFILE.renameTo(renamedLogfile);
                // LOGFILE now points at the renamed file, so later info calls append to it.
                LOGFILE = renamedLogfile;
            }

            if (defaultExceptionHandler != null)
                defaultExceptionHandler.uncaughtException(thread, throwable);
        }

    }

    /**
     * Lists the renamed crash logs (TAG_ prefix, .log suffix) in the external storage root.
     * File.list returns null if the directory can't be read.
     */
    private static String[] searchLogs() {
        File path = new File(Environment.getExternalStorageDirectory() + File.separator);
        if (!path.exists()) {
            Log.e(TAG, "there is no directory " + File.separator);
            return new String[0];
        }

        return path.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.startsWith(TAG + "_") && name.endsWith(".log");
            }
        });
    }
}
