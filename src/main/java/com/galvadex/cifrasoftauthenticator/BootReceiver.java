package com.galvadex.cifrasoftauthenticator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After boot, starts SmsService, but only when SMS handling is enabled in Settings.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = Settings.instance(context);
        if (settings.getSmsEnabled()){
            Intent serv = new Intent(context, SmsService.class);
            context.startService(serv);
        }
    }
}
