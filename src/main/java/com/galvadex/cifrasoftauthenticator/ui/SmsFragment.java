/*
 * Shows the last stored SMS code and a short history of archived SMS codes, and lets the user send
 * the code as an audio signal through TransmitterWrapper. Long-pressing a history row selects it
 * and opens an action mode that toggles the sender on the SMS sender filter or deletes the entry,
 * plus a snackbar that copies the code. The shared selectedItem field ties these together: the
 * action mode, snackbar and dialogs read it, and the background refresh pauses while it is set.
 * onCreateView builds the views and the broadcast receiver, onResume registers that receiver and
 * starts a polling thread, and onPause undoes both.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cifrasoftauthenticator.IntentFields;
import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.Settings;
import com.galvadex.cifrasoftauthenticator.ShortHistoryItemAdapter;
import com.galvadex.cifrasoftauthenticator.SmsArchive;
import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.core.TransmitterWrapper;

import java.util.ArrayList;
import java.util.Collections;

import mbanje.kurt.fabbutton.FabButton;

/**
 * Silences warnings from deprecated framework calls used here, such as
 * getResources().getColor(int).
 */
@SuppressWarnings("deprecation")
public class SmsFragment extends Fragment {
    private TextView textView;
    private FabButton btnPlay;
    /**
     * Array copy of arrayBlacklist, rebuilt and written to Settings whenever the filter is
     * toggled.
     */
    private String[] blacklist;
    private ActionMode mActionMode;
    /**
     * Set by a long press and cleared when the action mode ends, a row is tapped or a dialog
     * button is pressed; while non-null the poller skips refreshing.
     */
    private SmsArchive.Sms selectedItem;
    /**
     * A new snackbar is created on each long press; onDestroyActionMode dismisses it.
     */
    private Snackbar snackbar;
    private ArrayList<String> arrayBlacklist;
    private BroadcastReceiver receiver;
    private ListView listView;
    private SmsArchive smsArchive;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_sms, menu);
            // Re-read, as the blacklist screen may have changed the filter since the view was made.
            arrayBlacklist.clear();
            Collections.addAll(arrayBlacklist, Settings.instance().getSmsSenderFilter());
            // Menu item 0 swaps to a remove icon when the sender is already filtered, so the same
            // item undoes the filtering.
            if (arrayBlacklist.contains(selectedItem.from))
                menu.getItem(0).setIcon(R.drawable.ic_remove_circle_outline_white_24dp);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_blacklist:
                    addToBlacklist();
                    // Finishing the mode dismisses the snackbar, refreshes the list and clears
                    // selectedItem; the delete dialog keeps its own reference.
                    mode.finish();
                    return true;
                case R.id.menu_delete:
                    // showDeleteDialog must run before mode.finish(), since it reads selectedItem,
                    // which finishing the mode clears.
                    showDeleteDialog();
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            snackbar.dismiss();
            updateList();
            // Clearing the selection lets the background refresh run again.
            selectedItem = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms, container, false);

        blacklist = Settings.instance().getSmsSenderFilter();
        arrayBlacklist = new ArrayList<>();
        Collections.addAll(arrayBlacklist, blacklist);

        initViews(rootView);

        // NEW_SMS and TRANSMISSION_STOP are the only actions registered, so any action other than
        // TRANSMISSION_STOP is treated as a new SMS.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (IntentFields.TRANSMISSION_STOP.equals(intent.getAction())) {
                    btnPlay.setClickable(true);
                    btnPlay.showProgress(false);
                } else {
                    textView.setText(Settings.instance().getLastSmsCode());
                    // The play button only becomes visible once a non-empty code exists; it starts
                    // invisible when none is stored.
                    if (!Settings.instance().getLastSmsCode().equals(""))
                        btnPlay.setVisibility(View.VISIBLE);

                    updateList();
                }
            }
        };

        return rootView;
    }

    /**
     * Null-safe, because it is called from taps and visibility changes whether or not a mode is
     * active.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page ends the action mode, so a selection and its snackbar don't stay open
        // off screen.
        if (!isVisibleToUser)
            finishActionMode();
    }

    private void initViews(View rootView) {
        textView = (TextView) rootView.findViewById(R.id.tv_sms);
        listView = (ListView) rootView.findViewById(R.id.shortHistoryList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's code, read from its tv_code view, becomes the stored last code,
                // which the play button transmits.
                Settings.instance().setLastSmsCode(((TextView) view.findViewById(R.id.tv_code)).getText().toString());
                textView.setText(Settings.instance().getLastSmsCode());
                finishActionMode();
                selectedItem = null;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only one selection at a time: a second long press during an action mode is not
                // handled.
                if (mActionMode != null) {
                    return false;
                }
                // The list shows the archive in reverse order
                int index = smsArchive.smsList.size() - position - 1;
                selectedItem = smsArchive.smsList.get(index);
                mActionMode = getActivity().startActionMode(mActionModeCallback);
                // This highlight lasts until updateList resets every visible row to transparent.
                view.setBackgroundResource(R.color.accent);

                snackbar =
                        Snackbar.make(listView, getString(R.string.copy_to), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.yes), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The clip carries only the code, under the label "code".
                                        ClipData clip = ClipData.newPlainText("code", selectedItem.code);
                                        clipboard.setPrimaryClip(clip);
                                        // The toast comes first: finishing the mode dismisses the
                                        // snackbar and clears selectedItem.
                                        Toast.makeText(getActivity(), selectedItem.code + " " + getString(R.string.copied), Toast.LENGTH_SHORT).show();
                                        mActionMode.finish();
                                    }
                                });
                // Replaces the LENGTH_LONG duration with 8000 ms.
                snackbar.setDuration(8000);
                snackbar.show();

                return true;
            }
        });

        btnPlay = (FabButton) rootView.findViewById(R.id.btn_play);
        if (Settings.instance().getLastSmsCode().equals(""))
            btnPlay.setVisibility(View.INVISIBLE);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the SMS transmission unless SMS playback is already active; the button
                // stays disabled with progress shown until the receiver gets TRANSMISSION_STOP.
                if (!AudioCore.instance().getPlayingState().equals(AudioCore.PlayingState.SMS)) {
                    TransmitterWrapper.instance().transmitSignal(Settings.instance().getLastSmsCode(), "",
                            AudioCore.PlayingState.SMS);
                    btnPlay.setClickable(false);
                    btnPlay.showProgress(true);
                } else {
                    AudioCore.instance().stopTransmission();
                    // After stopping, the transmitter is reinitialised before the next send.
                    TransmitterWrapper.instance().reinit();
                }
            }
        });

        // The adapter reads from this archive, so updateList refreshes the archive first and then
        // notifies the adapter.
        smsArchive = new SmsArchive(getActivity());
        adapter = new ShortHistoryItemAdapter(getActivity(), smsArchive);
        listView.setAdapter(adapter);
    }

    /**
     * Toggles the selected sender and saves the whole filter. Example: filter ["A"] with sender
     * "A" becomes []; with sender "B" it becomes ["A", "B"].
     */
    private void addToBlacklist() {
        if (!arrayBlacklist.contains(selectedItem.from))
            arrayBlacklist.add(selectedItem.from);
        else
            arrayBlacklist.remove(selectedItem.from);
        blacklist = arrayBlacklist.toArray(new String[0]);
        Settings.instance().setSmsSenderFilter(blacklist);
    }

    private void showDeleteDialog() {
        // Captured locally because the action mode finishes right after this returns and sets
        // selectedItem to null before any button is pressed.
        final SmsArchive.Sms selected = selectedItem;
        String code = selectedItem.code;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.delete_sms));
        alertDialogBuilder.setMessage(getString(R.string.delete_sms_confirm) + " " + code + " ?");
        alertDialogBuilder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After deleting, the list is refreshed at once; the selection was already cleared
                // when the action mode finished.
                smsArchive.deleteSms(selected);
                updateList();
                selectedItem = null;
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                selectedItem = null;
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered for both actions only while resumed; onPause unregisters the same receiver.
        IntentFilter filter = new IntentFilter(IntentFields.NEW_SMS);
        filter.addAction(IntentFields.TRANSMISSION_STOP);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, filter);

        // Refreshes the shown code, which may have changed while paused.
        if (null != textView)
            textView.setText(Settings.instance().getLastSmsCode());

        // Periodically refresh the list while nothing is selected. The new poller loops while it
        // is the current one; onPause clears it to stop it.
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (poller == Thread.currentThread()) {
                    // Skipping refresh while selected keeps the row highlight, which updateList
                    // would otherwise clear.
                    if (selectedItem == null)
                        updateList();

                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; only replacing or clearing poller
                        // stops it.
                        e.printStackTrace();
                    }
                }
            }
        });
        poller.start();
    }

    private void updateList() {
        // The poller calls this from a background thread, so the archive reload and view changes
        // are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smsArchive.refresh();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // Only the row views currently attached to the list are reset, clearing any
                // selection highlight.
                int nListCount = listView.getChildCount();
                for (int i = 0; i < nListCount; i++) {
                    View view = listView.getChildAt(i);
                    view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            }
        });
    }

    /**
     * Volatile so the polling thread sees onPause setting it to null or onResume replacing it.
     */
    private volatile Thread poller;
    private ShortHistoryItemAdapter adapter;

    @Override
    public void onPause() {
        super.onPause();
        // The poller notices this on its next check and exits, so it may run one more refresh
        // after its current sleep of up to 500 ms.
        poller = null;
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(receiver);
    }
}
