/*
 * Lists the SMS history senders through a SenderItemAdapter built on one SmsArchive. A tap starts
 * HistoryMessagesActivity with the tapped sender. The delete-all button, after a confirmation
 * dialog, and the context menu's delete item both change that archive first and then call
 * notifyDataSetChanged so the list redraws.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.SenderItemAdapter;
import com.galvadex.cifrasoftauthenticator.SmsArchive;

/**
 * The SMS history by sender. A tap opens the sender's codes; the context menu deletes them.
 */
public class HistorySenderActivity extends AppCompatActivity {
    private SmsArchive smsArchive;
    private SenderItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        smsArchive = new SmsArchive(this);
        // The adapter and both delete actions share this one archive instance.
        adapter = new SenderItemAdapter(this, smsArchive);
        ListView listView = (ListView) findViewById(R.id.shortHistoryList);
        listView.setAdapter(adapter);
        // Without this, a long press on a row would not open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HistorySenderActivity.this, HistoryMessagesActivity.class);
                // The sender goes under the key "SENDER", which the receiving activity has to read
                // with the same key.
                intent.putExtra("SENDER", adapter.getItem(position));
                startActivity(intent);
            }
        });

        findViewById(R.id.buttonDeleteAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(HistorySenderActivity.this)
                        .setMessage(R.string.delete_all_confirm)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The archive is cleared only from the positive button; the
                                // negative button has no listener and just closes the dialog.
                                smsArchive.clear();
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // Because the menu was registered on a ListView, the menu info is an
            // AdapterContextMenuInfo whose position indexes the adapter.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            smsArchive.deleteSmsBySender(adapter.getItem(info.position));
            adapter.notifyDataSetChanged();
            return true;
        }
        // Other items go to the default handling.
        return super.onContextItemSelected(item);
    }
}
