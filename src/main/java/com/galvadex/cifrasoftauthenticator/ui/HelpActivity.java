package com.galvadex.cifrasoftauthenticator.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.Settings;

/**
 * Paged tutorial shown on first run; the background color blends between pages.
 */
public class HelpActivity extends AppCompatActivity implements Palette.PaletteAsyncListener {
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private int colors[] = {
            Color.parseColor("#4FC3F7"),
            Color.parseColor("#FAFAFA"),
            Color.parseColor("#81C784"),
            Color.parseColor("#E57373"),
            Color.parseColor("#FFFFFF"),
    };
    private View container;
    private int currentBackgroundColor = colors[0];
    private ViewGroup pageControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        container = findViewById(R.id.container);
        container.setBackgroundColor(currentBackgroundColor);
        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ArgbEvaluator evaluator = new ArgbEvaluator();
                int nextPosition = position + 1;
                if (nextPosition >= mSectionsPagerAdapter.getCount())
                    return;
                int color = (int) evaluator.evaluate(positionOffset, colors[position], colors[nextPosition]);
                container.setBackgroundColor(color);
            }

            @Override
            public void onPageSelected(int position) {
                currentBackgroundColor = colors[position];
                updatePageControl();
                if (position == mSectionsPagerAdapter.getCount() - 1) {
                    Settings.instance().setNotFirstRun();
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pageControl = (LinearLayout) findViewById(R.id.pagecontrol);
        updatePageControl();
    }

    void updatePageControl() {
        pageControl.removeAllViews();
        ImageView dot;
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            dot = new ImageView(this);
            dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int padding = (int) getResources().getDimension(R.dimen.not_so_small_margin);
            dot.setPadding(padding, 0, padding, 0);
            dot.setImageResource(R.drawable.dot_small);
            pageControl.addView(dot);
        }
        ((ImageView) pageControl.getChildAt(mViewPager.getCurrentItem())).setImageResource(R.drawable.dot_large);
    }

    @Override
    public void onBackPressed() {
        // back navigation is ignored on the tutorial
    }

    @Override
    public void onGenerated(Palette palette) {
        Drawable drawableColor = container.getBackground();
        int currentColor = getResources().getColor(R.color.background);
        if (drawableColor instanceof ColorDrawable) {
            currentColor = ((ColorDrawable) drawableColor).getColor();
        }
        int targetColor = palette.getVibrantColor(0);
        ValueAnimator va = new ValueAnimator();
        va.setIntValues(currentColor, targetColor);
        va.setEvaluator(new ArgbEvaluator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (int) animation.getAnimatedValue();
                container.setBackgroundColor(color);
            }
        });
        va.start();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_SECTIONS_COUNT = "sections_count";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, int count) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putInt(ARG_SECTIONS_COUNT, count);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_help, container, false);
            ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.image_and_text);
            // the last page stays empty
            if (getArguments().getInt(ARG_SECTION_NUMBER) == getArguments().getInt(ARG_SECTIONS_COUNT)) {
                return rootView;
            }
            viewStub.setVisibility(View.VISIBLE);
            ImageView image = (ImageView) rootView.findViewById(R.id.help_image);
            TextView text = (TextView) rootView.findViewById(R.id.help_text);
            int imageRes = getResources().getIdentifier("i00" + getArguments().getInt(ARG_SECTION_NUMBER), "drawable", getActivity().getPackageName());
            image.setImageResource(imageRes);
            int textRes = getResources().getIdentifier("step" + getArguments().getInt(ARG_SECTION_NUMBER), "string", getActivity().getPackageName());
            text.setText(textRes);
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position + 1, getCount());
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

}
