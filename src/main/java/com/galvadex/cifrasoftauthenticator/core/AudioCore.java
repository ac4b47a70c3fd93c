/*
 * Singleton that plays a numeric code, or a bundled melody, as sound and tracks whether a
 * transmission is running. repeatTransmit reads the output, repeat count and encryption settings
 * from Settings. When encryption is on, it encrypts the code with KeeLoq under a key taken from
 * the MD5 of the stored key. It then hands a 32-character bit string to transmitSignal. Both
 * transmit methods stop any playback, initialise and start AudioPlayer, notify observers with
 * "start" and schedule stopTransmission. stopTransmission stops the player, broadcasts
 * TRANSMISSION_STOP, clears the flags, notifies "stop" and resets TransmitterWrapper.
 */
package com.galvadex.cifrasoftauthenticator.core;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galvadex.cifrasoftauthenticator.IntentFields;
import com.galvadex.cifrasoftauthenticator.Logger;
import com.galvadex.cifrasoftauthenticator.Settings;
import com.galvadex.cifrasoftauthenticator.security.KeeLoq;
import com.galvadex.cifrasoftauthenticator.security.MD5;

import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Observers receive the strings "start" and "stop" as the argument. setChanged is called before
 * each notifyObservers because Observable ignores the call otherwise.
 */
public final class AudioCore extends Observable {
    private final static int    PLAYBACK_OUTPUT_VOICE_SPEAKER = AudioManager.STREAM_VOICE_CALL;  //  для вызовов
    private final static int    PLAYBACK_OUTPUT_MEDIA_SPEAKER = AudioManager.STREAM_MUSIC;

    private final static int    SIGNAL_STRENGTH_MINIMUM = 1;
    private final static int    SIGNAL_STRENGTH_DEFAULT = 70;
    private final static int    SIGNAL_STRENGTH_MAXIMUM = 100;

    public static final int     SIGNAL_TYPE_WIFI_DIRECT_CONNECT = 1,
            SIGNAL_TYPE_WIFI_DIRECT_SEND = 2,
            SIGNAL_TYPE_WIFI_PARAMETERS_SEND = 3,
            SIGNAL_TYPE_BLUETOOTH_CONNECT = 4,
            SIGNAL_TYPE_BLUETOOTH_SEND = 5;

    public static final int DEFAULT_REPEAT_COUNT = 3;
    private static final int SIGNAL_TYPE_NO_SIGNAL = 0;

    private static final String TAG = "AuthenticatorAudioCore";

    /**
     * Created only by instance(Context). The no-argument instance() returns null until that has
     * happened.
     */
    private static AudioCore self;

    private SoundPool sp;
    private final Context context;

    private int signalStrength = SIGNAL_STRENGTH_DEFAULT;

    private int currentSignalType = SIGNAL_TYPE_NO_SIGNAL;

    /**
     * Stream type given to AudioPlayer.init and changed by setPlaybackOutput. The SoundPool keeps
     * the stream that was current when it was built.
     */
    private volatile int playbackOutput = PLAYBACK_OUTPUT_MEDIA_SPEAKER;

    /**
     * Set only after AudioPlayer.init succeeded and playback started, and cleared by
     * stopTransmission. isPlaying reports this flag, not the player's own state.
     */
    private boolean transmissionInProgress = false;
    private boolean transmissionOnPause = false;
    private boolean soundNotificationEnabled = false;

    private int repeatCount = DEFAULT_REPEAT_COUNT;
    public enum PlayingState {
        OTP, SMS, MANUAL, NONE
    }

    private int notificationSoundId = 0;

    /**
     * Rebuilt on every repeatTransmit from the caller's decimal string. It is replaced by the
     * encrypted ID when encryption is on.
     */
    private SoundNfcID myID = new SoundNfcID(-1);

    /**
     * Holds the pending auto-stop timer. A new scheduled transmission shuts the previous executor
     * down so that an older timer cannot stop the newer transmission.
     */
    private ScheduledExecutorService scheduledExecutorService = null;
    private PlayingState playingState = PlayingState.NONE;

    /**
     * ctx is used only on first creation. Later calls ignore it and return the same instance.
     */
    public static AudioCore instance(Context ctx) {
        if ( self == null ) {
            self = new AudioCore(ctx);
        }

        return self;
    }

    public static AudioCore instance() {
        if ( self == null ) {
            Logger.instance().d(TAG, "can't create instance without context");
        }

        return self;
    }

    public Context getContext() {
        return context;
    }

    public PlayingState getPlayingState() {
        return playingState;
    }

    public void setPlayingState(PlayingState state) {
        this.playingState = state;
    }

    private AudioCore(Context context) {

        // Keeps the application context, so the singleton does not hold an Activity. It is used
        // for AudioPlayer.init and the local broadcast.
        this.context = context.getApplicationContext();

        sp = new SoundPool(
                4, //   max of streams-playing-counter
                playbackOutput,     //  audio-stream
                0);
    }

    /**
     * Plays one repeat of melody idSong carrying the code "0". The stop timer still multiplies by
     * the Settings repeat count: a 2000 ms clip with count 3 stops after 6000 ms.
     */
    public void transmitMelody(int idSong) {

        //      если в данный момент ещё воспроизведение не закончилось
        if ( isPlaying() ) {
            AudioPlayer.stop();
        }

        // A Settings volume outside 1..100 is rejected by setSignalStrength, and the previous
        // strength is kept.
        int volume = Settings.instance().getDefVolume();
        setSignalStrength( volume );

        boolean initIsOk = AudioPlayer.init(
                this.context,
                "0",
                playbackOutput,
                signalStrength,
                idSong
        );

        setChanged();
        notifyObservers("start");

        // init returns false when an earlier start has not been stopped or the context is null.
        // Nothing plays then, although observers were already told "start".
        if ( initIsOk )  {
            AudioPlayer.start(1);
            transmissionInProgress = true;
        }

        if ( isSoundNotificationEnabled() ) {
            sp.play(notificationSoundId, 1, 1, 1, 0, 1);

        }

        if(scheduledExecutorService != null)
            scheduledExecutorService.shutdownNow();

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Delay in ms is the clip length set by init times the repeat count.
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                Log.e("ololo", "stopping dat shit");
                stopTransmission();
            }
        }, AudioPlayer.getAudioLength() * Settings.instance().getRepeatCount(), TimeUnit.MILLISECONDS);

        Log.e("ololo", "" + AudioPlayer.getAudioLength()  + "ms * " + Settings.instance().getRepeatCount());



    }

    /**
     * Plays the bit string over the Settings melody (index -1) for the Settings repeat count. With
     * scheduleStop false, no timer is created and any earlier timer keeps running.
     */
    void transmitSignal(String signalBits, boolean scheduleStop) {

        //      если в данный момент ещё воспроизведение не закончилось
        if ( isPlaying() ) {
            AudioPlayer.stop();
        }

        int volume = Settings.instance().getDefVolume();
        setSignalStrength( volume );

        boolean initIsOk = AudioPlayer.init(
                this.context,
                signalBits,
                playbackOutput,
                signalStrength,
                -1
        );

        setChanged();
        notifyObservers("start");

        if ( initIsOk )  {

            AudioPlayer.start(Settings.instance().getRepeatCount());
            transmissionInProgress = true;
        }

        if ( isSoundNotificationEnabled() ) {
            sp.play(notificationSoundId, 1, 1, 1, 0, 1);

        }

        if(scheduledExecutorService != null && scheduleStop)
            scheduledExecutorService.shutdownNow();
        if(scheduleStop) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    Log.e("ololo", "stopping dat shit");
                    stopTransmission();
                }
            }, AudioPlayer.getAudioLength() * Settings.instance().getRepeatCount(), TimeUnit.MILLISECONDS);
            Log.e("ololo", "" + AudioPlayer.getAudioLength()  + "ms * " + Settings.instance().getRepeatCount());
        }
    }

    public boolean isPlaying() {
        return transmissionInProgress;
    }

    boolean isSoundNotificationEnabled() {
        return soundNotificationEnabled;
    }

    /**
     * Runs on the timer thread or on a caller's thread. AudioPlayer.stop blocks until playback
     * ends and restores the stream volume. The closing reinit interrupts the progress thread and
     * resets the playing state.
     */
    public void stopTransmission() {
        AudioPlayer.stop();
        LocalBroadcastManager
                .getInstance(this.context)
                .sendBroadcast(new Intent(IntentFields.TRANSMISSION_STOP));

        transmissionInProgress = false;
        transmissionOnPause = false;
        currentSignalType = SIGNAL_TYPE_NO_SIGNAL;
        setPlayingState(PlayingState.NONE);

        setChanged();
        notifyObservers("stop");
        TransmitterWrapper.instance().reinit();
    }

    boolean setSignalStrength(int signalStrength) {
    // установка значения силы сигнала: возвращает истину, если силу выставили
    // и ложь, если значение невозможно
        if ( signalStrength < SIGNAL_STRENGTH_MINIMUM  ||  signalStrength > SIGNAL_STRENGTH_MAXIMUM )  {
                return false;
        }

        this.signalStrength = signalStrength;

        return true;
    }

    void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * signalBits must be a decimal int string, or SoundNfcID throws NumberFormatException. Leading
     * zeros are kept in the top bits, and the 32-bit result is sent as 32 '0'/'1' characters.
     */
    public void repeatTransmit(String signalBits, boolean scheduleStop) {
        myID = new SoundNfcID(signalBits);

        setRepeatCount(Settings.instance().getRepeatCount());

        // Must come before transmitSignal so that init gets the stream chosen in Settings.
        setPlaybackOutput(Settings.instance().getAudioOutput());

        if ( Settings.instance().getUseEncryption()) {

            byte[]  keyDigest;
            long    hashedKey;

            keyDigest = MD5.computeMD5(Settings.instance().getEncryptionKey().getBytes());

            // Packs digest bytes 0..7 big-endian into one 64-bit key. The & 255 stops sign
            // extension, so byte -1 adds 0xFF rather than all ones.
            hashedKey =        (long)(keyDigest[0] & 255) << 56 |
                    (long)(keyDigest[1] & 255) << 48 |
                    (long)(keyDigest[2] & 255) << 40 |
                    (long)(keyDigest[3] & 255) << 32 |
                    (long)(keyDigest[4] & 255) << 24 |
                    (long)(keyDigest[5] & 255) << 16 |
                    (long)(keyDigest[6] & 255) << 8 |
                    (long)(keyDigest[7] & 255);

            // The 32-bit cipher output replaces the plain ID and is what gets transmitted.
            myID = new SoundNfcID(KeeLoq.KeeLoq_Encrypt(myID.getID(), hashedKey));
        }
        transmitSignal(myID.getIdBinaryString(), scheduleStop);
    }

    /**
     * Values other than "media" and "voice" leave the output unchanged. A null string throws
     * NullPointerException.
     */
    void setPlaybackOutput(String audioOutput) {
        if ( audioOutput.equals("media") ) {
            this.playbackOutput = PLAYBACK_OUTPUT_MEDIA_SPEAKER;
        }
        if ( audioOutput.equals("voice") ) {
            this.playbackOutput = PLAYBACK_OUTPUT_VOICE_SPEAKER;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // для того, чтобы нельзя было клонировать синглтон
        throw  new CloneNotSupportedException();
    }
}
