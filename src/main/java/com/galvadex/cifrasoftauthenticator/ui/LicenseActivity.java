/*
 * Sets the licenses string resource as the text of tv_license in activity_license; the page does
 * nothing else.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.R;

/**
 * Shows the licences of the libraries the app ships.
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        ((TextView) findViewById(R.id.tv_license)).setText(R.string.licenses);
    }
}
