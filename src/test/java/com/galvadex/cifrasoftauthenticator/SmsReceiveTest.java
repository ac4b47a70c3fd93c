/*
 * Feeds hand-built SMS broadcasts to the app and checks what follows: the history entry, the last
 * code, the page, the prompt when auto play is off, playback and the boot receiver. pdu builds the
 * raw message, sms wraps it in an SMS_RECEIVED intent, and receive broadcasts it and runs the main
 * looper. The parser test calls SmsParser directly with the same bundles and checks that only
 * messages with a code reach the history.
 */
package com.galvadex.cifrasoftauthenticator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.ui.LockscreenSendActivity;
import com.galvadex.cifrasoftauthenticator.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An SMS to the running SmsService, the parser's rules and the history line format. */
public class SmsReceiveTest extends AppTest {
    static final String FROM = "+79001234567";

    /** A GSM SMS-DELIVER PDU from an international number, UCS-2 text. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The digits are taken without the plus and padded with F to an even count: "+123" gives
        // "123F".
        String d = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        // 0 means an SMSC address of zero length, and 4 is the first octet of an SMS-DELIVER.
        o.write(0);
        o.write(4);
        // The address length counts digits, not bytes, and 0x91 marks an international number.
        o.write(from.length() - 1);
        o.write(0x91);
        // Each digit pair is written swapped as one byte: "12" becomes 0x21 and "3F" becomes 0xF3.
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // These are protocol id 0, coding scheme 8 for UCS-2, seven timestamp bytes, then the user
        // data length in bytes, which must fit in one byte.
        o.write(new byte[]{0, 8, 0x42, 0x30, 0x21, 0x21, 0x03, 0, 0, (byte) body.length}, 0, 10);
        o.write(body, 0, body.length);
        return o.toByteArray();
    }

    static Intent sms(String from, String text) {
        // The pdus extra is an array of byte arrays, the form the platform gives SMS_RECEIVED.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, text)});
    }

    private void receive(String from, String text) {
        // Idling runs the registered receivers before the checks.
        app.sendBroadcast(sms(from, text));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receivedCodeIsStoredShownAndPlayedAfterTheDelay() throws Exception {
        Settings.instance().setNotFirstRun();
        Settings.instance().setSmsEnabled(true);
        MainActivity main = launch(MainActivity.class, null);
        // With the first run marked done and SMS enabled, launching starts SmsService and no other
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(SmsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric only records started services, so the service is built and created here so
        // that it runs when the broadcast comes.
        Robolectric.buildService(SmsService.class).create();
        View play = main.findViewById(R.id.btn_play);
        // There is no code yet, so the play button is hidden.
        assertEquals(View.INVISIBLE, play.getVisibility());

        receive(FROM, "Ваш код 5831");
        // Playback is not immediate: the code is stored and shown first, and it plays after a
        // delay that the test waits out.
        assertFalse(AudioCore.instance().isPlaying());
        SmsArchive.Sms sms = new SmsArchive(app).smsList.get(0);
        assertEquals(FROM + " 5831", sms.from + " " + sms.code);
        assertEquals("5831", Settings.instance().getLastSmsCode());
        assertEquals("5831", ((TextView) main.findViewById(R.id.tv_sms)).getText().toString());
        assertEquals(View.VISIBLE, play.getVisibility());
        // With auto play not turned off, no prompt screen opens.
        assertNull(shadowOf(app).getNextStartedActivity());
        waitFor(() -> AudioCore.instance().getPlayingState() == AudioCore.PlayingState.SMS);
        assertTrue(AudioCore.instance().isPlaying());
        waitFor(() -> AudioTrackShadow.samples() > 0);
    }

    @Test
    public void withoutAutoPlayThePromptSendsOrCancelsAndBlacklistedSendersAreIgnored() throws Exception {
        // commit writes the preference synchronously, before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Settings.PREF_AUTO_PLAY, false).commit();
        Settings.instance().setSmsSenderFilter(new String[]{"+70000000000"});
        Robolectric.buildService(SmsService.class).create();
        receive("+70000000000", "Код 1111");
        assertNull(shadowOf(app).getNextStartedActivity());
        // A blacklisted sender leaves no trace: no prompt, no last code and no history line.
        assertEquals("", Settings.instance().getLastSmsCode());
        assertTrue(new SmsArchive(app).smsList.isEmpty());

        receive(FROM, "Код 4321");
        assertEquals("4321", Settings.instance().getLastSmsCode());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(LockscreenSendActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt intent is launched twice, once for each button, since each press finishes the
        // activity.
        LockscreenSendActivity cancel = launch(LockscreenSendActivity.class, prompt);
        assertEquals(FROM, ((TextView) cancel.findViewById(R.id.tv_sender)).getText().toString());
        cancel.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancel.isFinishing());
        // Cancel finishes the screen without playing.
        assertFalse(AudioCore.instance().isPlaying());

        LockscreenSendActivity send = launch(LockscreenSendActivity.class, prompt);
        send.findViewById(R.id.btn_send).performClick();
        assertTrue(send.isFinishing());
        assertTrue(AudioCore.instance().isPlaying());
        assertEquals(AudioCore.PlayingState.SMS, AudioCore.instance().getPlayingState());
        waitFor(() -> AudioTrackShadow.samples() > 0);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenSmsIsEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // A boot with SMS off starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        Settings.instance().setSmsEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(SmsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void parserPicksTheCodeAndSkipsAmountsDatesCardsAndBalances() {
        // Each case is a text and its expected code; an empty code means the message must yield
        // none, as for an amount, a date, a card number and a balance.
        String[][] cases = {
                {"Ваш код 5831", "5831"},
                {"Пароль: 123456. Никому не сообщайте", "123456"},
                {"Your code is 482913", "482913"},
                {"Списание 1500 руб", ""},
                {"12.03.2024 12:30", ""},
                {"Карта 4276 1234 5678 9012", ""},
                {"баланс 3400", ""},
        };
        long before = System.currentTimeMillis() / 1000;
        for (String[] c : cases) {
            Bundle b = sms(FROM, c[0]).getExtras();
            assertEquals(c[0], c[1], SmsParser.parseSms(b).code);
        }
        // A bundle without pdus gives null.
        assertNull(SmsParser.parseSms(new Bundle()));
        // each picked code is a line "unixtime sender code"; lines without a code are skipped
        SmsArchive archive = new SmsArchive(app);
        // parseSms itself writes the history: the three cases with a code leave three lines, in
        // case order.
        assertEquals(3, archive.smsList.size());
        SmsArchive.Sms last = archive.smsList.get(2);
        assertEquals(FROM + " 482913", last.from + " " + last.code);
        // The stored time is in seconds and lies between the reading taken before the loop and
        // now.
        assertTrue(last.unixtime >= before && last.unixtime <= System.currentTimeMillis() / 1000);
    }
}
