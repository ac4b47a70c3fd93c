package com.galvadex.cifrasoftauthenticator;

/**
 * Maps time (seconds since the epoch) to RFC 6238 counter values: 30-second steps from T0 = 0.
 */
public class TotpCounter {
    private static final long TIME_STEP = 30;

    /**
     * Length of one step in seconds.
     */
    public long getTimeStep() {
        return TIME_STEP;
    }

    public long getValueAtTime(long time) {
        return time / TIME_STEP;
    }

    /**
     * Time in seconds when the given counter value begins.
     */
    public long getValueStartTime(long value) {
        return value * TIME_STEP;
    }
}
