/*
 * Lists archived messages from one sender, named by the SENDER intent extra. onCreate reads the
 * sender and sets the title. onStart builds a new SmsArchive and MessageItemAdapter each time the
 * activity becomes visible, so the list reloads whenever the user returns to the screen.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galvadex.cifrasoftauthenticator.MessageItemAdapter;
import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.SmsArchive;

public class HistoryMessagesActivity extends AppCompatActivity {
    public SmsArchive smsArchive;
    public MessageItemAdapter adapter;
    public ListView listView;
    /**
     * Stays empty when no extras arrive, in which case the title and adapter both get an empty
     * sender.
     */
    public String sender = "";
    Button deleteAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        deleteAllButton = (Button) findViewById(R.id.buttonDeleteAll);
        // The delete-all button from the layout is hidden on this screen.
        deleteAllButton.setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the extras exist but hold no SENDER key, getString returns null and replaces the
            // empty default.
            sender = extras.getString("SENDER");
        }
        setTitle(String.format(getString(R.string.messages_from),sender));
    }

    @Override
    protected void onStart() {
        smsArchive = new SmsArchive(this);
        ColorDrawable divider = new ColorDrawable(android.graphics.Color.DKGRAY);
        listView = (ListView) findViewById(R.id.shortHistoryList);
        listView.setDivider(divider);
        // A one-pixel dark gray line separates the rows.
        listView.setDividerHeight(1);
        adapter = new MessageItemAdapter(this, smsArchive, sender);
        listView.setAdapter(adapter);
        listView.setLongClickable(true);
        super.onStart();
    }
}
