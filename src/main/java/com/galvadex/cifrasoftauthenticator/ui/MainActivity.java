/*
 * Builds a ViewPager whose adapter makes a new fragment for each page position and titles it from
 * a string resource. Each onCreate, rotations included, also reads the Settings singleton: it
 * opens the help screen while the first run is not done and starts SmsService while SMS codes are
 * enabled.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.Settings;
import com.galvadex.cifrasoftauthenticator.SmsService;

/**
 * The launcher: three pages, the codes, the SMS codes and the settings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagesAdapter(getFragmentManager()));

        // HelpActivity marks the first run as done when its last page is reached.
        if (Settings.instance().isFirstRun()) {
            startActivity(new Intent(this, HelpActivity.class));
        }
        if (Settings.instance().getSmsEnabled()) {
            // Calling this again while the service runs delivers a new start command to the same
            // instance instead of making a second one.
            startService(new Intent(this, SmsService.class));
        }
    }

    private class PagesAdapter extends FragmentPagerAdapter {
        private final int[] titles = {R.string.title_codes, R.string.title_sms, R.string.title_settings};

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 are fixed; every other position, here only 2, gives the settings
            // page.
            switch (position) {
                case 0:
                    return new MainFragment();
                case 1:
                    return new SmsFragment();
                default:
                    return new SettingsFragment();
            }
        }

        @Override
        public int getCount() {
            // The count comes from titles, so a new page needs an entry there and a case in
            // getItem.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }
    }
}
