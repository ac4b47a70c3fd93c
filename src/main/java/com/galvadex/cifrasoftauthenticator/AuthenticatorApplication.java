package com.galvadex.cifrasoftauthenticator;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;

/**
 * Creates the process-wide singletons once, before any activity, service or receiver runs. After
 * boot only BootReceiver and SmsService run, and they rely on these instances.
 */
public class AuthenticatorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Logger.instance(this, debuggable);
        Settings.instance(this);
        AccountDb.instance(this);
        AudioCore.instance(this);
    }
}
