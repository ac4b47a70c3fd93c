/*
 * Checks the first launch. The launcher intent must resolve to MainActivity, whose ViewPager holds
 * MainFragment, SmsFragment and SettingsFragment in that order, each visible when its page is
 * current. The first launch also starts HelpActivity; moving its pager to page 4 must finish it
 * and clear the first-run flag. A second launch of MainActivity must then start no activity.
 */
package com.galvadex.cifrasoftauthenticator;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.galvadex.cifrasoftauthenticator.ui.HelpActivity;
import com.galvadex.cifrasoftauthenticator.ui.MainActivity;
import com.galvadex.cifrasoftauthenticator.ui.MainFragment;
import com.galvadex.cifrasoftauthenticator.ui.SettingsFragment;
import com.galvadex.cifrasoftauthenticator.ui.SmsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the three pages, and the tutorial on the first run only. */
public class StartTest extends AppTest {
    @Test
    public void launcherShowsThreePagesAndTheTutorialOnTheFirstRun() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = launch(MainActivity.class, launcher);
        ViewPager pager = activity.findViewById(R.id.pager);
        Class<?>[] pages = {MainFragment.class, SmsFragment.class, SettingsFragment.class};
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            // The tag is "android:switcher:<pager id>:<position>", the same name the pager adapter
            // gives each page's fragment, so page i can be found without holding a reference to
            // it.
            Fragment page = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            assertTrue(pages[i].isInstance(page));
            // Only the primary page gets a true user-visible hint, so this also checks that
            // setCurrentItem made page i primary.
            assertTrue(page.isVisible() && page.getUserVisibleHint());
        }
        assertEquals(pages.length, pager.getAdapter().getCount());

        // This is the activity MainActivity started during its first launch.
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity tutorial = launch(HelpActivity.class, help);
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(4, false);
        // Lets the page change reach HelpActivity, which must then finish and record that the
        // first run is over.
        ShadowLooper.idleMainLooper();
        assertTrue(tutorial.isFinishing());
        assertFalse(Settings.instance().isFirstRun());

        launch(MainActivity.class, launcher);
        // A null result means the tutorial was not started again.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
