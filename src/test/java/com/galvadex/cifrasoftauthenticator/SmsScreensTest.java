/*
 * Drives the sender history screens, the blacklist screen and manual playback opened by a tel:
 * link. It reads the stored history through SmsArchive and the filter through Settings. deleteRow
 * is shared by the history and blacklist tests, which both delete through a context menu shown as
 * a list dialog.
 */
package com.galvadex.cifrasoftauthenticator;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.ui.BlacklistActivity;
import com.galvadex.cifrasoftauthenticator.ui.HistoryMessagesActivity;
import com.galvadex.cifrasoftauthenticator.ui.HistorySenderActivity;
import com.galvadex.cifrasoftauthenticator.ui.ManualSendActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history by sender, the blacklist screen, manual send by a tel: intent. */
public class SmsScreensTest extends AppTest {

    /** Long-presses the row whose text view id shows the text, then picks the context menu's delete. */
    private static void deleteRow(ListView list, int id, String shown) {
        // Every row whose view shows the text is long-pressed, so a duplicate would be pressed
        // twice.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), id).equals(shown)) list.getChildAt(i).performLongClick();
        }
        ShadowLooper.idleMainLooper();
        // The context menu appears as a list dialog, and its first item is taken as delete.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void historyListsSendersTheirCodesAndDeletes() {
        // There are two senders: a has two codes and b has one.
        HistoryFile.writeToFile(app, new String[]{"1500000000 a 111", "1500000060 b 222", "1500000120 a 333"});
        HistorySenderActivity senders = launch(HistorySenderActivity.class, null);
        ListView list = senders.findViewById(R.id.shortHistoryList);
        assertEquals(2, list.getAdapter().getCount());
        // The order of the senders is not assumed, so the index of "a" is found first.
        int a = list.getAdapter().getItem(0).equals("a") ? 0 : 1;
        list.performItemClick(list.getChildAt(a), a, a);
        // A tap opens the messages screen with the sender in the SENDER extra, and that intent is
        // then launched by hand.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("a", open.getStringExtra("SENDER"));
        ListView codes = launch(HistoryMessagesActivity.class, open).findViewById(R.id.shortHistoryList);
        assertEquals(2, codes.getAdapter().getCount());
        // The second row is a's later code, 333, formatted through code_placeholder.
        assertEquals(app.getString(R.string.code_placeholder, "333"), text(codes.getChildAt(1), R.id.tv_bottom));

        // Deleting sender b removes its line from the history and its row from the list, which
        // refreshes on the same activity.
        deleteRow(list, R.id.tv_top, "b");
        assertEquals("a a", new SmsArchive(app).smsList.get(0).from + " " + new SmsArchive(app).smsList.get(1).from);
        assertEquals(1, list.getAdapter().getCount());
        senders.findViewById(R.id.buttonDeleteAll).performClick();
        // Delete-all needs confirmation, and after it both the history and the list are empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new SmsArchive(app).smsList.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void blacklistAddsListsAndDeletesSenders() {
        BlacklistActivity screen = launch(BlacklistActivity.class, null);
        ListView list = screen.findViewById(R.id.lv_blacklist);
        // Each sender is typed and added in turn, and the filter keeps the order in which they
        // were added.
        for (String sender : new String[]{"bank", "+7900"}) {
            ((EditText) screen.findViewById(R.id.et_blacklist)).setText(sender);
            screen.findViewById(R.id.btn_blacklist_add).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertEquals("bank,+7900", String.join(",", Settings.instance().getSmsSenderFilter()));
        // Row 1 is the second sender added.
        assertEquals("+7900", text(list.getChildAt(1), android.R.id.text1));
        deleteRow(list, android.R.id.text1, "bank");
        assertEquals("+7900", String.join(",", Settings.instance().getSmsSenderFilter()));
        // After the delete, one row remains on the screen.
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void telIntentPlaysTheNumberAndATooShortOneFinishes() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:12345"));
        // The manifest routes a tel: view intent to ManualSendActivity.
        assertEquals(ManualSendActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ManualSendActivity screen = launch(ManualSendActivity.class, view);
        assertEquals("12345", text(screen.getWindow().getDecorView(), R.id.tv_code));
        // The number shows and playback starts at once, marked MANUAL, with the toggle checked.
        assertTrue(((ToggleButton) screen.findViewById(R.id.btn_play)).isChecked());
        assertEquals(AudioCore.PlayingState.MANUAL, AudioCore.instance().getPlayingState());
        waitFor(() -> AudioTrackShadow.samples() > 0);
        ((ToggleButton) screen.findViewById(R.id.btn_play)).setChecked(false);
        // Unchecking the toggle stops playback.
        assertTrue(!AudioCore.instance().isPlaying());
        // The counters are cleared so the last check sees only what the short number plays.
        AudioTrackShadow.reset();

        // With two digits the screen finishes, and nothing is written to the track.
        assertTrue(launch(ManualSendActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:12"))).isFinishing());
        assertTrue(!AudioCore.instance().isPlaying() && AudioTrackShadow.samples() == 0);
    }
}
