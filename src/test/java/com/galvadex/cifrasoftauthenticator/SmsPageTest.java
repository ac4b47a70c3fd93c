/*
 * Fills the SMS history and the last code, opens the SMS page of MainActivity and checks its list,
 * the play button that toggles AudioCore, and the long-press actions. open writes a twelve-line
 * history so that the page's ten-row limit and its relative times can be checked. Every test calls
 * open first, since it sets the main and list fields.
 */
package com.galvadex.cifrasoftauthenticator;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SMS page (last code, play / stop, the ten newest codes, tap, long press actions). */
public class SmsPageTest extends AppTest {
    private MainActivity main;
    private ListView list;

    /** Twelve codes 1010..1021 from senders s0 / s1, one a minute, the newest now; opens the SMS page. */
    private void open() {
        long now = System.currentTimeMillis() / 1000;
        String[] lines = new String[12];
        // Line i is "time sender code": i = 11 gives now, s1 and 1021, while i = 0 is eleven
        // minutes earlier, s0 and 1010.
        for (int i = 0; i < 12; i++) lines[i] = (now - (11 - i) * 60) + " s" + i % 2 + " " + (1010 + i);
        HistoryFile.writeToFile(app, lines);
        Settings.instance().setNotFirstRun();
        Settings.instance().setLastSmsCode("5831");
        // five repeats, so the code still plays when it is stopped
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.PREF_REPEAT_COUNT, "5").commit();
        main = launch(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Switching without animation and then idling puts page 1 in place before the list is
        // looked up.
        ShadowLooper.idleMainLooper();
        list = main.findViewById(R.id.shortHistoryList);
    }

    @Test
    public void showsPlaysAndStopsTheLastCodeAndTheTenNewest() throws Exception {
        open();
        assertEquals("5831", text(main.getWindow().getDecorView(), R.id.tv_sms));
        // Twelve lines are stored and the page shows ten.
        assertEquals(10, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("1021 s1 " + app.getString(R.string.now), text(first, R.id.tv_code) + " " + text(first, R.id.tv_sender) + " " + text(first, R.id.tv_time));
        // Row 1 holds 1020, and row 2, code 1019 from two minutes back, shows its time as 2
        // followed by the minutes-ago text.
        assertEquals("1020 2 " + app.getString(R.string.mins_ago), text(list.getChildAt(1), R.id.tv_code) + " " + text(list.getChildAt(2), R.id.tv_time));

        View play = main.findViewById(R.id.btn_play);
        play.performClick();
        // While the code plays the button stays unclickable; the second press stops playback
        // (state NONE), and clickability comes back once the looper runs.
        assertFalse(play.isClickable());
        assertTrue(AudioCore.instance().isPlaying());
        assertEquals(AudioCore.PlayingState.SMS, AudioCore.instance().getPlayingState());
        waitFor(() -> AudioTrackShadow.samples() > 0);
        play.performClick();
        assertFalse(AudioCore.instance().isPlaying());
        assertEquals(AudioCore.PlayingState.NONE, AudioCore.instance().getPlayingState());
        ShadowLooper.idleMainLooper();
        assertTrue(play.isClickable());

        // Tapping a row makes its code the last SMS code, both stored and shown.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("1020", Settings.instance().getLastSmsCode());
        assertEquals("1020", text(main.getWindow().getDecorView(), R.id.tv_sms));
    }

    /**
     * Long-presses the top row and runs the posted work, so that its snackbar or menu exists.
     */
    private void longPressFirst() {
        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses a view found by id in the whole window, where snackbar actions and menu items live.
     */
    private void action(int id) {
        main.getWindow().getDecorView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressCopiesDeletesAndTogglesTheBlacklist() {
        open();
        longPressFirst();
        // The first long press shows a snackbar whose action copies the row's code.
        action(R.id.snackbar_action);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1021", clip.getPrimaryClip().getItemAt(0).getText().toString());

        longPressFirst();
        action(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SmsArchive archive = new SmsArchive(app);
        // Deleting the top row removes code 1021 from the archive; the archive runs oldest first,
        // so 1020 is now its last entry and the page's top row.
        assertEquals(11, archive.smsList.size());
        assertEquals("1020", archive.smsList.get(10).code);
        assertEquals("1020", text(list.getChildAt(0), R.id.tv_code));

        Settings.instance().setSmsSenderFilter(new String[]{"x"}); // as the blacklist screen does meanwhile
        longPressFirst();
        // The top row is now 1020 from s0; blacklisting appends s0 to the filter as it stands at
        // that moment, keeping "x", and doing it a second time removes s0 again.
        action(R.id.menu_blacklist);
        assertEquals("x,s0", String.join(",", Settings.instance().getSmsSenderFilter()));
        longPressFirst();
        action(R.id.menu_blacklist);
        assertEquals("x", String.join(",", Settings.instance().getSmsSenderFilter()));
    }
}
