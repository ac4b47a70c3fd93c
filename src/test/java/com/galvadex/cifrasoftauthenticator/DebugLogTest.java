package com.galvadex.cifrasoftauthenticator;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** The debug log: only a debuggable app writes its log lines to the file on external storage. */
public class DebugLogTest extends AppTest {
    @Test
    public void aDebuggableAppWritesLogLinesToTheFile() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + ".log");
        log.getParentFile().mkdirs(); // external storage, as a device has it
        Logger.instance().d("quiet");
        assertFalse(log.exists());
        setField(Logger.class, null, "self", null);
        setField(Logger.class, null, "isDebug", null);
        assertNull(Logger.instance()); // before instance(Context, boolean) has run
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            freshApp();
            Logger.instance().d("logged line");
            AccountDb.instance().getAllAccounts(); // logs "no data" in the form d(tag, message)
            String lines = new String(Files.readAllBytes(log.toPath()));
            assertTrue(lines.contains("logged line"));
            assertTrue(lines.contains("no data"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }
}
