package com.galvadex.cifrasoftauthenticator;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's AudioTrack drops write(short[]) (so a static track never gets ready to play): accept and count. */
@Implements(AudioTrack.class)
public class AudioTrackShadow extends ShadowAudioTrack {
    private static long samples;
    private static short[] last = new short[0];

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (AudioTrackShadow.class) {
            samples += size;
            for (int i = offset; i < offset + size; i++) {
                if (data[i] != 0) { // keep the last write that is not silence
                    last = java.util.Arrays.copyOfRange(data, offset, offset + size);
                    break;
                }
            }
        }
        return size;
    }

    /** Samples written since the last reset. */
    public static synchronized long samples() {
        return samples;
    }

    /** The last write that held sound (not only zeros). */
    public static synchronized short[] lastSound() {
        return last;
    }

    public static synchronized void reset() {
        samples = 0;
        last = new short[0];
    }
}
