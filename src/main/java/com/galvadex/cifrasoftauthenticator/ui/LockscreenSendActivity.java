/*
 * Asks over the lock screen whether to transmit a code received from a sender. The sender and the
 * code arrive as intent extras. The screen turns on and shows the sender along with the code
 * masked by asterisks. Either button closes the prompt, and Send first passes the code to
 * TransmitterWrapper for playback in the SMS state. If the user makes no choice, the prompt closes
 * itself after one minute.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.core.TransmitterWrapper;

public class LockscreenSendActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String ARG_SENDER = "arg_sender";
    public static final String ARG_CODE = "arg_code";
    private String code;
    private String sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags wake the screen and let the window show above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_send);
        sender = getIntent().getStringExtra(ARG_SENDER);
        code = getIntent().getStringExtra(ARG_CODE);
        // A missing or empty sender or code closes the activity before any view is filled in.
        if (!isExtrasValid()) {
            finish();
            return;
        }
        TextView tvSender = (TextView) findViewById(R.id.tv_sender);
        tvSender.setText(sender);
        TextView tvCode = (TextView) findViewById(R.id.tv_code);
        // One asterisk per character hides the code but shows its length; for example, a 6-digit
        // code appears as six stars.
        StringBuilder codeBuilder = new StringBuilder();
        for (int i=0; i<code.length();i++)
            codeBuilder.append("*");
        tvCode.setText(codeBuilder.toString());
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        // close automatically after one minute
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 60000 ms, one minute, after creation and closes the prompt without sending.
                finish();
            }
        },60000);
    }

    private boolean isExtrasValid() {
        return (sender != null && !sender.isEmpty() && code != null && !code.isEmpty());
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send) {
            // Only Send transmits the code; any other clicked view just closes the prompt.
            TransmitterWrapper.instance().transmitSignal(code,"", AudioCore.PlayingState.SMS);
        }
        finish();
    }
}
