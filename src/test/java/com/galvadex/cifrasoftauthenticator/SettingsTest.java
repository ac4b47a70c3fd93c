/*
 * Drives the settings page of MainActivity's pager under Robolectric and checks what its entries
 * start: the test signal, the melody preview, the SMS service, other screens and stored values.
 * settingsPage and click are shared with BackupTest, which uses them to reach the backup entries.
 * The playback tests rely on AudioTrackShadow counting the written samples and on
 * AudioCore.instance() reporting whether a code plays.
 */
package com.galvadex.cifrasoftauthenticator;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.ui.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings page: test signal, melody preview, enable SMS, its entries and summaries. */
public class SettingsTest extends AppTest {
    Activity activity;

    /** Opens the launcher and turns to its settings page. */
    static SettingsFragment settingsPage(AppTest test) {
        // The first-run flag is set before the launch so that the launched activity already sees
        // it.
        Settings.instance().setNotFirstRun();
        Activity a = test.launch(MainActivity.class, null);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 2 names the settings page.
        return (SettingsFragment) a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
    }

    static void click(SettingsFragment f, String key) {
        // performClick needs the preference screen; idling the main looper lets the click's posted
        // work, such as dialogs and started activities, happen before the caller looks.
        f.findPreference(key).performClick(f.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    SettingsFragment open() {
        SettingsFragment f = settingsPage(this);
        // The activity is kept so that later checks can read its started intents through shadowOf.
        activity = f.getActivity();
        return f;
    }

    @Test
    public void testSignalShowsProgressUntilTheStop() throws Exception {
        click(open(), "pref_test");
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The progress dialog stays up while samples are written and goes away when playback ends
        // on its own.
        waitFor(() -> AudioTrackShadow.samples() > 0);
        waitFor(() -> !d.isShowing());
        assertFalse(AudioCore.instance().isPlaying());
    }

    @Test
    public void theTestEntryIsEnabledAgainAfterAPlaybackThatThePageSawRunning() throws Exception {
        Settings.instance().setNotFirstRun();
        Activity a = launch(MainActivity.class, null);
        // Playback starts before the settings page exists, so the page sees a code already playing
        // when it is created.
        AudioCore.instance().repeatTransmit("0123456789", true);
        // the settings page is made and resumed beside the SMS page while the code plays
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        Preference test = ((SettingsFragment) a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")).findPreference("pref_test");
        // The entry is disabled while the page sees playback, and it must come back on its own
        // once playback stops.
        assertFalse(test.isEnabled());
        waitFor(test::isEnabled);
        assertFalse(AudioCore.instance().isPlaying());
    }

    @Test
    public void choosingAMelodyPlaysIt() throws Exception {
        SettingsFragment f = open();
        click(f, "pref_test"); // the melody chosen while a code plays takes its place
        waitFor(() -> AudioTrackShadow.samples() > 0);
        // The counters are cleared so the waits that follow only see the melody's samples.
        AudioTrackShadow.reset();
        click(f, "pref_melody_index");
        // Item 3 of the list dialog selects melody index 3, as the final check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertTrue(AudioCore.instance().isPlaying());
        // the melody carries the code "0": 2000 Hz in every bit
        waitFor(() -> AudioTrackShadow.lastSound().length > 0 && SoundTest.played() == 0);
        assertEquals(3, Settings.instance().getMelodyIndex());
    }

    @Test
    public void enablingSmsAsksThePermissionThenStartsAndStopsTheService() {
        SettingsFragment f = open();
        click(f, "pref_enable_sms");
        // Robolectric records the permission request as an activity started for a result, whose
        // extras name the permissions asked for.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS}, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // No service starts before the grant.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // The grant is both recorded on the application and delivered as a result of 0, the
        // PERMISSION_GRANTED value, so the page's result handling sees the permission granted.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent(ask).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0}));
        assertEquals(SmsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second click turns the setting off and stops the service.
        click(f, "pref_enable_sms");
        assertEquals(SmsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void entriesOpenTheirScreens() {
        SettingsFragment f = open();
        String[] keys = {"pref_help", "pref_license", "pref_sms_history", "pref_sms_sender"};
        // keys and screens are parallel arrays: entry i must start screen i.
        Class<?>[] screens = {HelpActivity.class, LicenseActivity.class, HistorySenderActivity.class, BlacklistActivity.class};
        for (int i = 0; i < keys.length; i++) {
            click(f, keys[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The license screen is launched directly to check that its text gets filled.
        assertTrue(((TextView) launch(LicenseActivity.class, null).findViewById(R.id.tv_license)).length() > 0);
        click(f, "pref_email");
        // The mail intent is wrapped: the started intent carries it under EXTRA_INTENT, as a
        // chooser does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
    }

    @Test
    public void everySettingHasItsEntryAndAChoiceShowsAsSummary() {
        SettingsFragment f = open();
        // Each key constant must have a preference on the page, and the key serves as the failure
        // message.
        for (String k : new String[]{Settings.PREF_SOUND_SPEAKER, Settings.PREF_SOUND_DELAY, Settings.PREF_PLAY_DELAY,
                Settings.PREF_SOUND_DEFVOLUME, Settings.PREF_SOUND_ENCRYPTION, Settings.PREF_SOUND_ENCKEY, Settings.PREF_ENABLE_SMS,
                Settings.PREF_REPEAT_COUNT, Settings.PREF_MELODY_INDEX, Settings.PREF_SMS_SENDER, Settings.PREF_AUTO_PLAY}) {
            assertNotNull(k, f.findPreference(k));
        }
        ListPreference volume = (ListPreference) f.findPreference(Settings.PREF_SOUND_DEFVOLUME);
        volume.setValue("30");
        // The choice shows as its value with a percent sign and is stored as the default volume.
        assertEquals("30%", volume.getSummary());
        assertEquals(30, Settings.instance().getDefVolume());
        click(f, "pref_test");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting the test signal sets the music stream to that share of its maximum, with
        // integer division: a maximum of 15 gives 15 * 30 / 100 = 4.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 30 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
