package com.galvadex.cifrasoftauthenticator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * The tests' network time: none (as on these machines) unless a test sets one. With {@code late}
 * set, the answer waits (up to five seconds) for the time, so a page opened first gets it the way
 * a slow network gives it: after the page shows its first codes.
 */
@Implements(NetworkTimeProvider.class)
public class NetworkTimeShadow {
    public static volatile Long time;
    public static volatile boolean late;

    @Implementation
    public long getNetworkTime() throws Exception {
        for (int i = 0; late && time == null && i < 250; i++) {
            Thread.sleep(20);
        }
        if (time == null) throw new IOException("no network");
        return time;
    }
}
