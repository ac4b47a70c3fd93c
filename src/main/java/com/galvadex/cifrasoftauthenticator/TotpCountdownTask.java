package com.galvadex.cifrasoftauthenticator;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks on the main thread: every period it reports the time left in the current TOTP step, and
 * it reports each change of the counter value. A stopped task cannot be started again.
 */
public class TotpCountdownTask {
    private final TotpCounter counter;
    private final TotpClock clock;
    private final long periodMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean counterValueSeen;
    private long lastCounterValue;
    private boolean stopped;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            long now = clock.currentTimeMillis();
            long value = counter.getValueAtTime(now / 1000);
            // The first tick only records the value.
            boolean changed = counterValueSeen && value != lastCounterValue;
            counterValueSeen = true;
            lastCounterValue = value;

            long millisRemaining =
                    Utilities.secondsToMillis(counter.getValueStartTime(value + 1)) - now;
            if (changed && listener != null) {
                listener.onTotpCounterValueChanged();
            }
            if (!stopped && listener != null) {
                listener.onTotpCountdown(millisRemaining);
            }
            // The next tick comes after one period, or right at the step change if that is sooner.
            if (!stopped) {
                handler.postDelayed(this, Math.min(periodMillis, millisRemaining));
            }
        }
    };

    public TotpCountdownTask(TotpCounter counter, TotpClock clock, long periodMillis) {
        this.counter = counter;
        this.clock = clock;
        this.periodMillis = periodMillis;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs the first tick at once, so the listener hears the countdown before this returns.
     */
    public void startAndNotifyListener() {
        if (stopped) {
            throw new IllegalStateException("Task already stopped");
        }
        tick.run();
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(tick);
    }

    public interface Listener {
        /**
         * Called every period with the milliseconds left until the counter's next value.
         */
        void onTotpCountdown(long millisRemaining);

        /**
         * Called when the counter value differs from the one seen on the previous tick.
         */
        void onTotpCounterValueChanged();
    }
}
