/*
 * Checks sound transmission. Tapping a code on the codes page starts playback, AudioTrackShadow
 * keeps the samples written, and played() decodes them back into a 32-bit value to compare with
 * the expected code. The first test follows a tapped code across a time step, a switch to another
 * account and a stop by a second tap, while watching SmsService's foreground notification icon.
 * The other two tests call AudioCore.repeatTransmit directly and check the plain and the
 * KeeLoq-encrypted forms; in both, a code's leading-zero count ends up in the top bits.
 */
package com.galvadex.cifrasoftauthenticator;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.core.TransmitterWrapper;
import com.galvadex.cifrasoftauthenticator.security.KeeLoq;
import com.galvadex.cifrasoftauthenticator.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a code as sound from the codes page, and the 32 bits it sends (plain and KeeLoq-encrypted). */
public class SoundTest extends AppTest {

    /** The 32 bits of the last sound written: Goertzel power at 3000 Hz ('1') against 2000 Hz ('0') per 441-sample bit. */
    static int played() {
        short[] s = AudioTrackShadow.lastSound();
        int v = 0;
        // The s.length > 0 guard means that with no sound written the loop never runs and the
        // result is 0, which is why the encryption test waits for any non-zero value.
        for (int b = 0; b < 32 && s.length > 0; b++) {
            // Bits are read most significant first: each decision shifts the earlier ones up, so
            // the sound's first bit ends as bit 31 of v.
            v = v << 1 | (power(s, b, 3000) > power(s, b, 2000) ? 1 : 0);
        }
        return v;
    }

    private static double power(short[] s, int bit, double hz) {
        // This is a Goertzel filter, with c = 2cos(2πf/44100); for 3000 Hz the angle is about
        // 0.427 rad, so c ≈ 1.82, and for 2000 Hz c ≈ 1.92.
        double c = 2 * Math.cos(2 * Math.PI * hz / 44100), p = 0, q = 0;
        // Bit b covers samples [441b, 441b+441), which is 10 ms at 44100 Hz, so 32 bits span 14112
        // samples.
        for (int i = bit * 441; i < bit * 441 + 441; i++) {
            double t = s[i] + c * p - q;
            q = p;
            p = t;
        }
        // This is the squared magnitude from the last two filter states; played() only compares
        // two results, so no scaling is needed.
        return p * p + q * q - c * p * q;
    }

    /**
     * Gives the icon of SmsService's last foreground notification, which the test expects to be
     * ic_stat when idle and ic_stat_active while sound plays.
     */
    private int icon(ServiceController<SmsService> service) {
        return shadowOf(service.get()).getLastForegroundNotification().icon;
    }

    @Test
    public void playsATappedCodeFollowsTheStepSwitchesAndStops() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.PREF_REPEAT_COUNT, "9").commit();
        NetworkTimeShadow.late = true;
        // Both accounts use the same secret with 8 and 6 digits; row 0 of the list is "a" and row
        // 1 is "b".
        AccountDb.instance().addAccount("a", CodesPageTest.RFC_SECRET, 8);
        AccountDb.instance().addAccount("b", CodesPageTest.RFC_SECRET, 6);
        ServiceController<SmsService> service = Robolectric.buildService(SmsService.class).create();
        assertEquals(R.drawable.ic_stat, icon(service));
        RecyclerView list = launch(MainActivity.class, null).findViewById(R.id.recycler);
        // five seconds before the step of 1234567920 s
        NetworkTimeShadow.time = 1234567915000L;
        // The step of 30 s holding 1234567915 s also holds 1234567890 s, so b shows 005924 and a
        // is expected to send 89005924.
        waitFor(() -> ((TextView) list.getChildAt(1).findViewById(R.id.code)).getText().toString().equals("005924"));

        list.getChildAt(0).performClick();
        assertTrue(AudioCore.instance().isPlaying());
        assertEquals(R.drawable.ic_stat_active, icon(service));
        waitFor(() -> played() == 89005924);
        // at the step change the new code is sent
        AudioTrackShadow.reset();
        // The clock has crossed 1234567920 s, so a's code for the next step must now be sent
        // without another tap.
        waitFor(() -> played() == 38590587);

        AudioTrackShadow.reset();
        list.getChildAt(1).performClick();
        assertEquals("b", TransmitterWrapper.instance().getCurrentUser());
        // b's 6-digit code is the low six digits of a's, 38590587 → 590587; it has no leading
        // zero, so its top bits are 0.
        waitFor(() -> played() == 590587);

        long start = System.nanoTime();
        list.getChildAt(1).performClick();
        // A second tap on the playing row must stop playback within half a second and put the idle
        // icon back.
        assertTrue(System.nanoTime() - start < 500_000_000L);
        assertFalse(AudioCore.instance().isPlaying());
        assertEquals(R.drawable.ic_stat, icon(service));
        service.destroy();
    }

    private static long md5Key(String key) throws Exception {
        // Reads the first 8 bytes of the MD5 digest as a big-endian long; getBytes() uses the
        // platform's default charset.
        return ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(key.getBytes())).getLong();
    }

    @Test
    public void sendsTheCodeKeeLoqEncryptedUnderTheKeysMd5() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Settings.PREF_SOUND_ENCRYPTION, true).putString(Settings.PREF_SOUND_ENCKEY, "secret").commit();
        AudioCore.instance().repeatTransmit("012345", true);
        waitFor(() -> played() != 0);
        // one leading zero: 1 in the top bits
        int id = 1 << 30 | 12345;
        assertEquals(KeeLoq.KeeLoq_Encrypt(id, md5Key("secret")), played());
        // Decrypting what was played must give back the plain value, so the encryption round-trips
        // under the same key.
        assertEquals(id, KeeLoq.KeeLoq_Decrypt(played(), md5Key("secret")));
    }

    @Test
    public void sendsThePlainCodeWithItsLeadingZeroCount() throws Exception {
        AudioCore.instance().repeatTransmit("012345", true);
        // "012345" and "12345" share their low bits, 12345, and only the leading-zero count in the
        // top bits tells them apart.
        waitFor(() -> played() == (1 << 30 | 12345));
        AudioTrackShadow.reset();
        AudioCore.instance().repeatTransmit("12345", true);
        waitFor(() -> played() == 12345);
    }
}
