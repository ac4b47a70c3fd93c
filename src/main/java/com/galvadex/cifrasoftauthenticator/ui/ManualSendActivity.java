/*
 * Takes a number from the data of the intent that opened the screen, shows it and transmits it as
 * audio in MANUAL playing state, with a toggle that restarts or stops that transmission. The first
 * run of digits in the URI's scheme-specific part is used, and only when it has 3 to 9 digits;
 * otherwise the activity closes. Leaving the screen stops a manual transmission that is still
 * playing.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.core.AudioCore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transmit code by intent
 */
public class ManualSendActivity extends AppCompatActivity {

    private TextView tvCode;
    private ToggleButton btnPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_send);
        tvCode = (TextView) findViewById(R.id.tv_code);
        btnPlay = (ToggleButton) findViewById(R.id.btn_play);

        Uri data = getIntent().getData();
        if (data != null) {
            // For a URI such as tel:555-1234, the scheme-specific part is 555-1234.
            final String number = data.getSchemeSpecificPart();
            String code = "";
            Pattern digitPattern = Pattern.compile("\\d+");
            Matcher matcher = digitPattern.matcher(number);
            if (matcher.find()) {
                // Keeps only the first digit run: 555-1234 yields 555, three digits, which passes
                // the length check below.
                code = number.substring(matcher.start(), matcher.end());
            }
            if(code.length() >= 3 && code.length() <= 9) { // check for length to process
                final String finalCode = code;
                tvCode.setText(finalCode);
                AudioCore.instance().repeatTransmit(finalCode, true);
                // The MANUAL state marks this transmission as the screen's own, so onPause and the
                // toggle stop it but leave an OTP transmission from the account list alone.
                AudioCore.instance().setPlayingState(AudioCore.PlayingState.MANUAL);
                // The check state is set before the listener is attached, so this first update
                // does not trigger a second transmission.
                btnPlay.setChecked(AudioCore.instance().isPlaying());
                btnPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking restarts the manual transmission; unchecking stops it, as
                        // onPause does.
                        if (isChecked) {
                            AudioCore.instance().repeatTransmit(finalCode, true);
                            AudioCore.instance().setPlayingState(AudioCore.PlayingState.MANUAL);
                            // If playback did not start, this unchecks the button, which calls
                            // this listener again with false and goes to the stop branch.
                            btnPlay.setChecked(AudioCore.instance().isPlaying());
                        } else if (AudioCore.instance().getPlayingState().equals(AudioCore.PlayingState.MANUAL)) {
                            AudioCore.instance().stopTransmission();
                        }
                    }
                });
            } else {
                // Out-of-range codes, or no digits at all, close the screen without transmitting;
                // an intent with no data leaves it open and silent.
                finish();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (AudioCore.instance().getPlayingState().equals(AudioCore.PlayingState.MANUAL) &&
                AudioCore.instance().isPlaying()) {
            AudioCore.instance().stopTransmission();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manual_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
