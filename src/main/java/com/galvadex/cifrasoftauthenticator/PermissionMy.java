/*
 * Holds three Android permission names and a helper that asks the user for one of them when it is
 * not yet granted.
 */
package com.galvadex.cifrasoftauthenticator;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

class PermissionMy {
    public static String PHONE = Manifest.permission.READ_PHONE_STATE;
    public static String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static String SMS = Manifest.permission.READ_SMS;

    /**
     * Does nothing when the permission is already granted; otherwise it starts an asynchronous
     * request whose result arrives in the activity's permission callback, not as a return value.
     */
    public static void check(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Either branch sends the same request with request code 0, so the callback must tell
            // permissions apart by name.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission}, 0);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission}, 0);
            }
        }
    }


}
