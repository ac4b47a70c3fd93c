/*
 * Static audio engine that mixes code samples from the native generator into a melody and plays
 * the result through AudioTrack on a background thread. init loads a 16-bit melody resource,
 * derives its length and a normalised loudness envelope, saves the stream volume and sets a new
 * one. start() streams repeats until stopped, while start(int) plays a fixed number of
 * static-buffer repeats. Both scale fresh generator data by signalAmplitude and pass it through
 * mixSound. hasFinished is false from a start until the next stop: init and start refuse inside
 * that window, and stop and setPaused refuse outside it.
 */
package com.galvadex.cifrasoftauthenticator.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.galvadex.cifrasoftauthenticator.Logger;
import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.Settings;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class AudioPlayer {

    //  амплитуда последовательности-мелодии, играемой колокольчиком
    public final static int     SIGNAL_AMPLITUDE_MINIMUM = 0,
            SIGNAL_AMPLITUDE_MAXIMUM = 100;
    private final static int    SIGNAL_AMPLITUDE_DEFAULT = 100;
    /**
     * Percent applied to generator samples before mixing. The value 100 leaves them unchanged.
     */
    private static int signalAmplitude = SIGNAL_AMPLITUDE_DEFAULT;

    //      частота дискретизации
    private final static int    SAMPLING_FREQUENCY = 44100;
    public final static int     SIGNAL_STRENGTH_MINIMUM = 1,
            SIGNAL_STRENGTH_MAXIMUM = 100;
    private final static int    SIGNAL_STRENGTH_DEFAULT = 70;

    //      размер буфера аудио-дорожки
    private final static int    AUDIO_TRACK_BUFFER_SIZE_IN_BYTES = SAMPLING_FREQUENCY * 2 * 2;
    //      номер аудио-потока для воспроизведения
    private static int      outputStream = AudioManager.STREAM_MUSIC;
    /**
     * Shared between the caller and pbThread, hence volatile. hasFinished starts true so the first
     * init and start are allowed.
     */
    private static volatile boolean isStopped;
    private static volatile boolean isPaused;
    private static volatile boolean hasFinished = true;

    //      отсчёты мелодии
    private static short[] audioBuffer;
    //      длина аудио-дорожки в мс
    private static int     audioLength;

    //  громкость потока до начала воспроизведения
    private static int defaultMusicStreamVolume;
    /**
     * Set by init and read by calculateStreamVolume and stop. stop skips the volume restore while
     * it is null.
     */
    private static AudioManager audioManager;

    //      скользящее среднеквадратичное мелодии по окну rmsStep, нормированное на максимум
    private static double[] rmsProfile = new double[0];
    /**
     * Window length in samples for the RMS envelope. At 44100 Hz, 256 samples is about 5.8 ms.
     */
    private static int rmsStep = 256;
    /**
     * After init, holds the peak of the raw RMS envelope. mixSound scales the code's positive peak
     * to this value.
     */
    private static double maxRms = 32768.0;

    private int signalStrength = SIGNAL_STRENGTH_DEFAULT;

    private static volatile Thread pbThread;

    private AudioPlayer() {}

        /**
         * Returns false with no changes when a started playback has not been stopped or ctx is
         * null. Otherwise it returns true even when the melody could not be read.
         */
        public static boolean init( Context ctx,
                                    String playcode,    //      код, который нужно зашить в колокольчик
                                    int selectedAudioStream,    //      номер аудио-потока
                                    int signalStrength,
                                    int melodyNumber

    ) {
        if (!hasFinished || ctx == null) {
            return false;
        }

        AudioPlayer.outputStream = selectedAudioStream;

        // Sets up the native generator with the code. start later draws samples from it through
        // generateData.
        Receiver.initGenerator(playcode);

            InputStream inputStream = null;
            int songNumber;

            // A non-negative melodyNumber overrides the Settings index. Any index outside 0..4
            // falls back to the first melody.
            if(melodyNumber >= 0) {
                songNumber = melodyNumber;
            } else {
                songNumber = Settings.instance().getMelodyIndex();
            }
            switch (songNumber) {
                case 0:
                    inputStream = ctx.getResources().openRawResource(R.raw.alarm0);
                    break;
                case 1:
                    inputStream = ctx.getResources().openRawResource(R.raw.alarm1);
                    break;
                case 2:
                    inputStream = ctx.getResources().openRawResource(R.raw.alarm2);
                    break;
                case 3:
                    inputStream = ctx.getResources().openRawResource(R.raw.alarm3);
                    break;
                case 4:
                    inputStream = ctx.getResources().openRawResource(R.raw.alarm4);
                    break;
                default:
                    inputStream = ctx.getResources().openRawResource(R.raw.alarm0);
                    break;
            }
            BufferedInputStream     bufferedAudio;
            DataInputStream         dataAudio;

            bufferedAudio = new BufferedInputStream(inputStream, 4000 * 2);

            dataAudio = new DataInputStream(bufferedAudio);


            try {
                // Sized once from available(). readShort reads big-endian signed pairs, so the
                // resource is treated as raw PCM with no header. audioLength below is samples ×
                // 1000 / 44100, so 88200 samples give 2000 ms.
                audioBuffer = new short[dataAudio.available() / 2];

                int i = 0;
                while (dataAudio.available() > 0 ) {
                    audioBuffer[i] = dataAudio.readShort();
                    i++;
                }

                dataAudio.close();

                //      В ms
                audioLength = audioBuffer.length * 1000 / SAMPLING_FREQUENCY;

                // Each entry is the RMS of the last rmsStep samples, kept with a running sum of
                // squares: add the new square, remove the one leaving the window. The first 255
                // entries divide a partial sum by 256, so the envelope ramps up from the start.
                rmsProfile = new double[audioBuffer.length];
                maxRms = 0;
                double runningSum = 0;
                for (int pos = 0; pos < rmsProfile.length; pos++) {

                    // The int product is at most 32768² = 1073741824, which fits. The running sum
                    // is a double.
                    runningSum += audioBuffer[pos] * audioBuffer[pos];
                    if ( pos - rmsStep >= 0 ) {
                        runningSum -= audioBuffer[pos - rmsStep] * audioBuffer[pos - rmsStep];
                    }
                    rmsProfile[pos] = Math.sqrt( runningSum / rmsStep );

                    if ( maxRms < rmsProfile[pos] ) {
                        maxRms = rmsProfile[pos] ;
                    }

                }

                // Dividing by the peak gives values in 0..1, so the code follows the melody's
                // local loudness.
                for ( int pos = 0; pos < rmsProfile.length; pos++ ) {
                    rmsProfile[pos] /= maxRms;
                }

            } catch (Exception ex) {
                // Any read error leaves an empty melody, and init still goes on. mixSound then
                // returns an empty array, so nothing audible is written.
                audioBuffer = new short[0];
            }


    // The current stream volume is saved before being overwritten, and stop writes it back.
    audioManager = AudioPlayer.getAudioManager(ctx);

    //      запоминаем громкость, чтобы восстановить её в stop()
    AudioPlayer.defaultMusicStreamVolume = audioManager.getStreamVolume(outputStream);

    // With strength 70 and a stream maximum of 15, the volume becomes 15 × 70 / 100 = 10 by
    // integer division.
    int streamVolume = calculateStreamVolume(signalStrength);

    audioManager.setStreamVolume(
            AudioPlayer.outputStream,
            streamVolume,
            0
    );

    return true;

    }

    private static AudioManager getAudioManager(Context context) {
        return  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static int calculateStreamVolume(int signalStrength) {
        return AudioPlayer.audioManager.getStreamMaxVolume(outputStream) * signalStrength / 100;
    }

    public static int getAudioLength() {
        return audioLength;
    }

    /**
     * Scales the code so that its highest positive sample equals maxRms, then repeats it under the
     * whole melody, weighted by the envelope. The sum is rescaled so its largest magnitude is
     * 32767. The output has the melody's length, and signalSound is changed in place.
     */
    public static short[] mixSound(short[] signalSound) {

        int[] mixedSound = new int[audioBuffer.length];

        // Starting at 0 and comparing without abs, only positive samples can set this peak.
        short maxAmplitude = 0;
        for ( int i = 0; i < signalSound.length; i++ ) {
            if ( signalSound[i] > maxAmplitude ) {
                maxAmplitude = signalSound[i];
            }
        }
        double amplitudeMultiplier = maxRms / maxAmplitude;

        for ( int pos = 0; pos < signalSound.length; pos++ ) {
            // The compound assignment casts the double product back to short, truncating toward
            // zero.
            signalSound[pos] *= amplitudeMultiplier;
        }

        int maxMixedAmplitude = 0;
        // dataOffs wraps to 0 at the end of the code. With 1000 code samples, melody sample 2500
        // is mixed with code sample 500.
        for ( int pos = 0, dataOffs = 0; pos < audioBuffer.length; pos++, dataOffs++ ) {
            //      при достижении последнего значения в массиве
            if ( dataOffs == signalSound.length  ) {
                dataOffs = 0;
            }

            // Kept as int so that melody plus weighted code can exceed the short range before
            // normalising.
            mixedSound[pos] = audioBuffer[pos];
            mixedSound[pos] += signalSound[dataOffs] * rmsProfile[pos];

            if ( maxMixedAmplitude < Math.abs(mixedSound[pos]) ) {
                maxMixedAmplitude = Math.abs(mixedSound[pos]);
            }
        }

        //      вычисление нормирующего коэффициента
        double normCoeff = 32767.0 / maxMixedAmplitude;

        // Each mixed repeat peaks at full 16-bit scale, so overall loudness comes from the stream
        // volume set in init.
        short[] normedSignal = new short[mixedSound.length];
        for ( int pos = 0; pos < normedSignal.length; pos++ ) {
            normedSignal[pos] = (short)(mixedSound[pos] * normCoeff);
        }

        return normedSignal;

    }//   << mixSound <<

    /**
     * Streaming mode writes one AudioTrack with mixed repeats, each followed by silence, until
     * stop sets isStopped. It does nothing if an earlier start has not been stopped.
     */
    public static void start() {
        if(!hasFinished) {
            return;
        }

        pbThread = new Thread(new Runnable() {

            @Override public void run() {
                    AudioTrack mTrack  =  new AudioTrack(
                        outputStream,
                        SAMPLING_FREQUENCY,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AUDIO_TRACK_BUFFER_SIZE_IN_BYTES,
                        //      непрерывный поток
                        AudioTrack.MODE_STREAM
                );

                Logger.instance().d("iDebug", "play start " + System.currentTimeMillis());
                //      запуск объекта AudioTrack
                mTrack.play();

                // While isPaused is set, each pass only pauses the track. The first pass after it
                // clears resumes the track before writing.
                while (!isStopped) {
                    if(isPaused) {
                        mTrack.pause();
                        continue;
                    }
                    if ( mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED ) {
                        mTrack.play();
                    }

                    short[] colorbellData = Receiver.generateData();

                    for ( int i = 0; i < colorbellData.length; i++) {
                        colorbellData[i] *= (float)(AudioPlayer.signalAmplitude / 100.0 );
                    }

                    short[] colorbellDataPlusMelody = AudioPlayer.mixSound( colorbellData );

                    // Checked again after mixing so that a stop arriving during generation does
                    // not write another repeat. The write below blocks until the data fits in the
                    // track buffer.
                    if(isStopped) {
                        break;
                    }
                    //      blocking method AudioTrack.write!  //
                    mTrack.write( colorbellDataPlusMelody, 0, colorbellDataPlusMelody.length );
                    // Silence gap from the Settings delay in ms. For example, 500 ms gives 500 ×
                    // 44100 / 1000 = 22050 zero samples.
                    short[] silentSequence = new short[Settings.instance().getAudioDelay() * SAMPLING_FREQUENCY / 1000];
                    for (int i = 0; i < silentSequence.length; i++) {
                        silentSequence[i] = 0;
                    }
                    mTrack.write( silentSequence, 0, silentSequence.length );
                }
                mTrack.stop();
                mTrack.flush();
                mTrack.release();
            }
        });
        // Set before the thread starts so that it sees isStopped false and a second start is
        // refused at once.
        isStopped = false;
        hasFinished = false;
        pbThread.start();
    }

    /**
     * Each of repeatCount passes fills a new static AudioTrack with a mixed repeat plus silence,
     * plays it, waits, then releases it. A paused pass is not counted, because i is decremented.
     * hasFinished stays false after the thread ends, until stop is called.
     */
    public static void start(final int repeatCount) {
        if(!hasFinished) {
            return;
        }
        pbThread = new Thread(new Runnable() {

            @Override public void run() {
                Logger.instance().d("iDebug", "play start " + System.currentTimeMillis());
                for(int i = 0; i < repeatCount && !isStopped; i++) {
                    if(isPaused) {
                        i--;
                        continue;
                    }
                    // Static mode needs the data written before play, which is why play follows
                    // both writes.
                    AudioTrack mTrack  =  new AudioTrack(
                        outputStream,
                        SAMPLING_FREQUENCY,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AUDIO_TRACK_BUFFER_SIZE_IN_BYTES,
                        AudioTrack.MODE_STATIC
                );


                    short[] colorbellData = Receiver.generateData();

                    for ( int j = 0; j < colorbellData.length; j++) {
                        colorbellData[j] *= (float)(AudioPlayer.signalAmplitude / 100.0 );
                    }

                    short[] colorbellDataPlusMelody = AudioPlayer.mixSound( colorbellData );

                    mTrack.write( colorbellDataPlusMelody, 0, colorbellDataPlusMelody.length );
                    short[] silentSequence = new short[Settings.instance().getAudioDelay() * SAMPLING_FREQUENCY / 1000];
                    for (int j = 0; j < silentSequence.length; j++) {
                        silentSequence[j] = 0;
                    }
                    mTrack.write( silentSequence, 0, silentSequence.length );
                    mTrack.play();
                    try {
                        // Waits the melody length computed by init before stopping and releasing
                        // this pass's track.
                        Thread.sleep(audioLength);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mTrack.stop();
                    mTrack.flush();
                    mTrack.release();
                }

                // The extra second after the last pass is skipped once stop has set isStopped.
                try {
                    if (!isStopped) {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        isStopped = false;
        hasFinished = false;
        pbThread.start();
    }


    /**
     * Returns at once if nothing was started. Otherwise it blocks until the playback thread ends,
     * frees the player for init and start, and restores the saved volume.
     */
    public static void stop() {
        if(hasFinished) {
            return;
        }
        isStopped = true;
        // Cuts short the sleep that waits for a played repeat.
        pbThread.interrupt();
        try {
            // Joining ensures the AudioTrack is released before the volume is restored or new
            // playback begins. If the caller is interrupted while waiting, pbThread is dropped and
            // hasFinished is still set.
            pbThread.join();
        } catch (InterruptedException e) {
            pbThread = null;
            e.printStackTrace();
        }
            hasFinished = true;

        if(audioManager != null) {
            audioManager.setStreamVolume(outputStream, defaultMusicStreamVolume, 0);
        }
    }

    /**
     * Effective only between start and stop. start(int) checks the flag between passes, and
     * start() checks it on each loop pass.
     */
    public static boolean setPaused( boolean paused ){
        if(hasFinished) {
            return false;
        }
        isPaused = paused;
        return true;
    }

}//   << AudioPlayer
