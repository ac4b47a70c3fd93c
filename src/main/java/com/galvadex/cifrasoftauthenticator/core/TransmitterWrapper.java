/*
 * Singleton front end for one code transmission with a progress counter. transmitSignal resets
 * state, records the code, user and playing state, and starts audio through AudioCore with an
 * automatic stop. It then starts a PercentageThread that raises percents from 0 to 100 over the
 * melody length times the repeat count. reinit, also called by AudioCore.stopTransmission,
 * interrupts that thread, clears the fields and makes a fresh unstarted thread, since a Java
 * Thread can be started only once.
 */
package com.galvadex.cifrasoftauthenticator.core;

import com.galvadex.cifrasoftauthenticator.Settings;

public final class TransmitterWrapper {

    private static TransmitterWrapper self;

    private String currentCode = "";
    private String currentUser = "";
    private AudioCore.PlayingState currentState = AudioCore.PlayingState.NONE;
    private volatile int percents = 0;
    private Thread percentageThread = new PercentageThread();
    private long startTime = 0;
    private volatile boolean interrupted = false;

    /**
     * reinit uses AudioCore.instance(), so AudioCore must already exist with a context.
     */
    protected TransmitterWrapper() {
        reinit();
    }

    public static TransmitterWrapper instance() {
        if ( self == null ) {
            self = new TransmitterWrapper();
        }

        return self;
    }

    public void transmitSignal(String signalBits, String userName, AudioCore.PlayingState playingState ) {

        reinit();

        startTime = System.currentTimeMillis();
        currentCode = signalBits;
        currentUser = userName;
        currentState = playingState;

        // The scheduled stop calls stopTransmission, which calls reinit and so ends this progress
        // thread.
        AudioCore.instance().repeatTransmit(signalBits, true);
        AudioCore.instance().setPlayingState(playingState);
        percentageThread.start();
    }

    public void reinit() {
        interrupted = true;
        if ( percentageThread != null ) {
            percentageThread.interrupt();
        }
        currentCode = "";
        currentUser = "";
        currentState = AudioCore.PlayingState.NONE;
        percents = 0;
        AudioCore.instance().setPlayingState(AudioCore.PlayingState.NONE);
        percentageThread = new PercentageThread();
        startTime = 0;
        interrupted = false;
    }

    private class PercentageThread extends Thread {
        @Override
        public void run() {
            percents = 0;

            // Each step sleeps one hundredth of the total. A 2000 ms melody repeated 3 times gives
            // 6000 / 100 = 60 ms per step, about 6 s to reach 100.
            while(percents < 100 && !interrupted) {
                percents++;
                try {
                    Thread.sleep((AudioPlayer.getAudioLength() * Settings.instance().getRepeatCount()/100));
                } catch (InterruptedException e) {
                    // reinit clears the flag again at once: the interrupt alone ends a replaced thread
                    return;
                }
            }
            percents = 0;
        }
    }

    public int getPercents() {
        return percents;
    }

    public String getCurrentCode() {
        return currentCode;
    }

    public String getCurrentUser() {
        return currentUser;
    }
}
