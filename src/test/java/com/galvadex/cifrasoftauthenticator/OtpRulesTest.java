/*
 * Checks the Base32 decoder's alphabet and padding rules, and checks that TotpClock takes its
 * offset from the network time when there is one and otherwise follows the device clock.
 */
package com.galvadex.cifrasoftauthenticator;

import com.galvadex.cifrasoftauthenticator.security.Base32String;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules beneath the codes: Base32 secrets and the network-corrected clock. */
public class OtpRulesTest extends AppTest {
    @Test
    public void base32DecodesAnyCaseAndRejectsOtherCharacters() throws Exception {
        // Lower and mixed case decode the same as upper case, and trailing padding is accepted.
        assertArrayEquals("foobar".getBytes(), Base32String.decode("mzxw6YTBoi"));
        assertArrayEquals("foo".getBytes(), Base32String.decode("MZXW6==="));
        // A digit outside the alphabet, a space, padding inside the text and the empty string must
        // each throw DecodingException; fail names the input if one of them decodes.
        for (String bad : Arrays.asList("MZXW6YQ1", "MZXW 6YTB", "MZ=XW6YTB", "")) {
            try {
                Base32String.decode(bad);
                fail(bad);
            } catch (Base32String.DecodingException expected) {
            }
        }
    }

    @Test
    public void clockTakesTheNetworkTimeElseTheDeviceClock() throws Exception {
        NetworkTimeShadow.time = System.currentTimeMillis() + 3_600_000L;
        final TotpClock corrected = new TotpClock(app);
        // The offset arrives later, so the test polls; 3,590,000 ms leaves ten seconds of slack
        // under the one-hour shift.
        waitFor(() -> corrected.currentTimeMillis() - System.currentTimeMillis() > 3_590_000L);
        NetworkTimeShadow.time = null;
        TotpClock device = new TotpClock(app);
        // Without a network time the shadow throws IOException, and the pause lets that failed
        // attempt finish before the clock is read.
        Thread.sleep(200);
        assertTrue(Math.abs(device.currentTimeMillis() - System.currentTimeMillis()) < 100);
    }
}
