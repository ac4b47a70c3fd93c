/*
 * Lets the user view, add and delete entries of the SMS sender filter held in Settings. The filter
 * is loaded into arrayBlacklist once in onCreate and shown through an ArrayAdapter. Each add or
 * delete changes that list, refreshes the adapter and writes the whole list back to Settings as an
 * array, which keeps the stored filter in step with the screen.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.Settings;

import java.util.ArrayList;
import java.util.Collections;

public class BlacklistActivity extends AppCompatActivity {
    /**
     * This list backs the adapter, so every edit must go through it and be followed by
     * notifyDataSetChanged for the ListView to redraw.
     */
    private ArrayList<String> arrayBlacklist = new ArrayList<>();
    private EditText etBlacklist;
    /**
     * Holds the last array written to Settings and is replaced on every change.
     */
    private String blacklist[];
    private ArrayAdapter<String> listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);
        blacklist = Settings.instance().getSmsSenderFilter();
        Collections.addAll(arrayBlacklist, blacklist);
        etBlacklist = (EditText) findViewById(R.id.et_blacklist);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, arrayBlacklist);
        ListView listView = (ListView) findViewById(R.id.lv_blacklist);
        listView.setAdapter(listAdapter);
        // A long press on a row opens the menu built in onCreateContextMenu, and its delete item
        // is handled in onContextItemSelected.
        registerForContextMenu(listView);

        Button btnAdd = (Button) findViewById(R.id.btn_blacklist_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = etBlacklist.getText().toString();
                // Empty input is ignored. Duplicates are not checked, so the same address can be
                // added twice.
                if (address == null || address.isEmpty())
                    return;
                arrayBlacklist.add(address);
                listAdapter.notifyDataSetChanged();
                // After an add the list is one longer than this array, so toArray allocates a new
                // array sized to the list.
                blacklist = arrayBlacklist.toArray(blacklist);
                Settings.instance().setSmsSenderFilter(blacklist);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:
                // An ArrayAdapter's row id equals its position, so this removes the long-pressed
                // entry. The int cast selects remove(index) rather than remove(Object).
                arrayBlacklist.remove((int) info.id);
                listAdapter.notifyDataSetChanged();
                // A zero-length array makes toArray allocate one sized to the shrunken list.
                blacklist = arrayBlacklist.toArray(new String[0]);
                Settings.instance().setSmsSenderFilter(blacklist);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
