package com.galvadex.cifrasoftauthenticator;

import android.content.Context;
import android.util.Log;

/**
 * Time source of the codes: the device clock, corrected by the difference to network time once a
 * background thread has read it. While that is pending, or when it fails, the device clock stands.
 */
public class TotpClock {
    private static final String TAG = "TotpClock";

    private volatile long offsetMillis = 0;

    public TotpClock(Context context) {
        // NetworkTimeProvider does blocking I/O, which Android refuses on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long networkTime = new NetworkTimeProvider().getNetworkTime();
                    offsetMillis = networkTime - System.currentTimeMillis();
                } catch (Exception e) {
                    Log.d(TAG, "network time unavailable: " + e);
                }
            }
        }, "TotpClock-network-time");
        thread.setDaemon(true);
        thread.start();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }
}
