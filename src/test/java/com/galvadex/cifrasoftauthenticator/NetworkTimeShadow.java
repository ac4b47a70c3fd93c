package com.galvadex.cifrasoftauthenticator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/** The tests' network time: none (as on these machines) unless a test sets one. */
@Implements(NetworkTimeProvider.class)
public class NetworkTimeShadow {
    public static volatile Long time;

    @Implementation
    public long getNetworkTime() throws Exception {
        if (time == null) throw new IOException("no network");
        return time;
    }
}
