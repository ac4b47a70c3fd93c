/*
 * Shows each stored account as a card in a two-column grid with its current time-based code, and
 * turns taps on a card into an audio transmission of that code. Accounts from AccountDb become
 * PinInfo entries in mUsers, which back a PinListAdapter. A TotpCountdownTask built on the shared
 * TotpClock and TotpCounter regenerates the codes at each counter tick and reports the time left,
 * which tints the visible codes. A tap starts or stops transmission through TransmitterWrapper and
 * AudioCore, tracked by currentPlayingItem, and a TRANSMISSION_STOP broadcast or an Observable
 * "stop" clears that state. A long press selects a card, opens a contextual action mode for edit
 * or delete, and offers to copy its code.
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
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cifrasoftauthenticator.AccountDb;
import com.galvadex.cifrasoftauthenticator.IntentFields;
import com.galvadex.cifrasoftauthenticator.Logger;
import com.galvadex.cifrasoftauthenticator.OtpProvider;
import com.galvadex.cifrasoftauthenticator.PinListAdapter;
import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.TotpClock;
import com.galvadex.cifrasoftauthenticator.TotpCountdownTask;
import com.galvadex.cifrasoftauthenticator.TotpCounter;
import com.galvadex.cifrasoftauthenticator.Utilities;
import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.core.TransmitterWrapper;
import com.galvadex.cifrasoftauthenticator.model.Account;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MainFragment extends Fragment implements Observer {

    /**
     * Refresh period handed to TotpCountdownTask, which sets how often onTotpCountdown fires and
     * the code tint is repainted.
     */
    private static final long TOTP_COUNTDOWN_REFRESH_PERIOD = 100;

    private RecyclerView recyclerView;
    private PinListAdapter.OnItemClickListener onItemClickListener;
    private OtpProvider mOtpProvider;
    private PinListAdapter pinListAdapter;
    private ViewGroup hint;
    private TotpClock mTotpClock;
    private TotpCounter mTotpCounter;
    private TotpCountdownTask mTotpCountdownTask;
    /**
     * Fraction of the current TOTP time step still remaining: 1 right after a tick, falling toward
     * 0 before the next one; animateColor reads it.
     */
    private double mTotpCountdownPhase;
    /**
     * Starts empty rather than null, so lookups and the adapter can walk it before the first
     * refresh; each slot matches the adapter position of the same index.
     */
    private PinInfo mUsers[] = new PinInfo[0];
    private ActionMode mActionMode;
    /**
     * Set by a long press and read later by the copy action and the edit and delete dialogs, which
     * run after the action mode has already been finished.
     */
    private PinInfo selectedItem;
    /**
     * Adapter position of the card whose code is being transmitted, or -1 when none is.
     */
    private int currentPlayingItem = -1;
    private Snackbar snackbar;
    private PinListAdapter.OnItemLongClickListener onItemLongClickListener;
    private BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // Two columns, scrolling vertically.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        hint = (ViewGroup) view.findViewById(R.id.hint);
        FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.fab);
        // Lets the floating button react to the list's scrolling.
        button.attachToRecyclerView(recyclerView);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddAccountActivity.class));
            }
        });

        onItemClickListener = new PinListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {

                // A plain tap ends any long-press selection first, so the action mode and the
                // snackbar do not linger over a card that is about to play.
                finishActionMode();
                selectedItem = null;
                final PinListAdapter.ViewHolder holder = (PinListAdapter.ViewHolder) recyclerView.findViewHolderForLayoutPosition(position);

                // Stops only when the OTP code of this same card is already playing; any other
                // playback, including a manual one, is replaced by this card's code.
                if(AudioCore.instance().isPlaying()){
                    if(AudioCore.instance().getPlayingState().equals(AudioCore.PlayingState.OTP) &&
                            TransmitterWrapper.instance().getCurrentUser().equals(mUsers[position].user)) {
                        AudioCore.instance().stopTransmission();
                        holder.progressBar.setIndeterminate(false);
                    } else {
                        play(position, holder);
                    }
                }else{
                    play(position,holder);
                }
            }
        };

        onItemLongClickListener = new PinListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                selectedItem = mUsers[position];
                // The action mode must exist before the snackbar is shown, because its destroy
                // callback dismisses that snackbar and clears the adapter's selection.
                mActionMode = getActivity().startActionMode(mActionModeCallback);
                pinListAdapter.selectItem(position);
                snackbar = Snackbar.make(recyclerView, getString(R.string.copy_to), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("code", selectedItem.pin);
                                clipboard.setPrimaryClip(clip);
                                // Finishing the mode also dismisses the snackbar through
                                // onDestroyActionMode.
                                mActionMode.finish();
                                Toast.makeText(getActivity(), selectedItem.pin + " " + getString(R.string.copied), Toast.LENGTH_SHORT).show();
                            }
                        });
                // Keeps the copy offer visible for 8000 ms, overriding the LENGTH_LONG given to
                // make.
                snackbar.setDuration(8000);

                snackbar.show();

            }
        };

        mTotpClock = new TotpClock(getActivity());
        mOtpProvider = new OtpProvider(mTotpClock);
        // The counter comes from the provider, so the countdown and the generated codes use the
        // same time step.
        mTotpCounter = mOtpProvider.getTotpCounter();

        // Registered in onResume and unregistered in onPause, so stop broadcasts are only handled
        // while the fragment is in the foreground.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (IntentFields.TRANSMISSION_STOP.equals(intent.getAction())) {
                    stopTransmission();
                }
            }
        };

    }

    private void play(int position, PinListAdapter.ViewHolder holder) {
        // A switch from another card ends that card's indicator.
        PinListAdapter.ViewHolder previous = (PinListAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(currentPlayingItem);
        if (previous != null) {
            // Only the card that is still laid out gets its spinner reset; the new position is
            // recorded before the signal starts.
            previous.progressBar.setIndeterminate(false);
        }
        currentPlayingItem = position;
        transmitSignal(mUsers[position].pin, mUsers[position].user);
        holder.progressBar.setIndeterminate(true);
    }

    /**
     * Clears the playing indicator. The holder is null-checked because it can be missing when the
     * item is not laid out.
     */
    private void stopTransmission() {
        Logger.instance().d("Authenticator","play stop " + System.currentTimeMillis());
        PinListAdapter.ViewHolder holder = (PinListAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(currentPlayingItem);
        if (holder != null) {
            holder.progressBar.setIndeterminate(false);
        }
        currentPlayingItem = -1;
        // Resets the transmitter, and animateColor then repaints the code tint from the current
        // phase.
        TransmitterWrapper.instance().reinit();
        animateColor();
    }

    /**
     * Item clicks stay attached, so a second tap can stop the code and a tap on another card can
     * switch to its code.
     */
    private void transmitSignal(String code, String user) {
        TransmitterWrapper.instance().transmitSignal(code, user, AudioCore.PlayingState.OTP);
    }

    private void showEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = View.inflate(getActivity(), R.layout.dialog_add_account, null);

        EditText et = (EditText) dialogView.findViewById(R.id.et_name);
        // Pre-fills the current name so the user edits it rather than retyping it.
        et.setText(selectedItem.user);
        builder.setTitle(getString(R.string.modify_acc));
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText et = (EditText) dialogView.findViewById(R.id.et_name);
                AccountDb.instance().updateAccount(selectedItem.id, et.getText().toString());
                // Both buttons rebuild the list, so the card selected by the long press is redrawn
                // either way.
                refreshList();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                refreshList();
            }
        }).show();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_acc));
        builder.setMessage(getString(R.string.delete_confirm) + " " + selectedItem.user + " ?");
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountDb.instance().deleteAccount(selectedItem.id);
                refreshList();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                refreshList();
            }
        });
        // The delete runs only from the positive button, after the user confirms the name shown in
        // the message.
        builder.show();
    }

    private void refreshList() {
        // A forced rebuild is needed because an edit or delete can change the list without
        // changing its length, which would skip the rebuild.
        refreshUserList(true);
        updateCodesAndStartTotpCountdownTask();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // Leaving the page ends the selection, so edit or delete cannot act on a card the user
            // no longer sees.
            finishActionMode();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_otp, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed, since it is fixed at creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    showEditDialog();
                    // Finishing the mode here does not clear selectedItem, which the dialog's
                    // buttons still read after the user answers.
                    mode.finish();
                    return true;
                case R.id.menu_delete:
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
            // Closes the copy offer together with the selection, whether the mode ends by a menu
            // action, a copy or a new tap.
            snackbar.dismiss();
            pinListAdapter.clearSelection();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Forced rebuild, since accounts may have been added, renamed or deleted in another screen
        // while this one was paused.
        refreshUserList(true);
        updateCodesAndStartTotpCountdownTask();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(IntentFields.TRANSMISSION_STOP));
    }

    @Override
    public void onStop() {
        // The countdown is stopped before the superclass call, so no tick refreshes the list while
        // the fragment is stopping.
        stopTotpCountdownTask();
        super.onStop();
    }

    private void stopTotpCountdownTask() {
        if (mTotpCountdownTask != null) {
            mTotpCountdownTask.stop();
            mTotpCountdownTask = null;
        }
    }

    /**
     * Starts a task which updates the TOTP codes when the TOTP counter ticks and reports the
     * countdown to the next tick to the UI via {@link #setTotpCountdownPhase(double)}.
     */
    private void updateCodesAndStartTotpCountdownTask() {
        // Stopping any running task first keeps exactly one countdown alive when this is called
        // again from refreshList or onResume.
        stopTotpCountdownTask();

        mTotpCountdownTask =
                new TotpCountdownTask(mTotpCounter, mTotpClock, TOTP_COUNTDOWN_REFRESH_PERIOD);
        mTotpCountdownTask.setListener(new TotpCountdownTask.Listener() {
            @Override
            public void onTotpCountdown(long millisRemaining) {
                setTotpCountdownPhaseFromTimeTillNextValue(millisRemaining);
            }

            @Override
            public void onTotpCounterValueChanged() {
                refreshVerificationCodes();
            }
        });
        mTotpCountdownTask.startAndNotifyListener();
    }

    private void setTotpCountdownPhase(double phase) {
        mTotpCountdownPhase = phase;
        updateCountdownIndicators();
    }

    private void setTotpCountdownPhaseFromTimeTillNextValue(long millisRemaining) {
        setTotpCountdownPhase(
                ((double) millisRemaining) / Utilities.secondsToMillis(mTotpCounter.getTimeStep()));
    }

    private void updateCountdownIndicators() {
        animateColor();
    }

    private void refreshVerificationCodes() {
        refreshUserList();
        // A new counter value means fresh codes, so the phase restarts at 1, a full period
        // remaining.
        setTotpCountdownPhase(1);
    }

    void refreshUserList() {
        refreshUserList(false);
    }

    /**
     * Generates and displays the verification code for each configured account.
     *
     * @param forceRebuild whether the user list and its adapter are rebuilt
     *        even if the number of accounts is unchanged.
     */
    void refreshUserList(boolean forceRebuild) {
        ArrayList<Account> accounts = AccountDb.instance().getAllAccounts();
        int userCount = accounts.size();
        if (userCount >0) {
            // Without a rebuild, the same array and PinInfo objects are updated in place and the
            // current adapter is only notified of the change.
            boolean recreateUserList = forceRebuild
                    || (mUsers == null)
                    || (mUsers.length != userCount);
            // (re)create list of users
            if (recreateUserList) {
                mUsers = new PinInfo[userCount];
            }
            for (int i = 0; i < userCount; i++) {
                // False keeps HOTP counters from advancing on a plain refresh.
                computeAndDisplayPin(accounts.get(i), i, false);
            }
            if (recreateUserList) {
                pinListAdapter = new PinListAdapter(mUsers);
                pinListAdapter.setOnItemClickListener(onItemClickListener);
                pinListAdapter.setOnItemLongClickListener(onItemLongClickListener);
                recyclerView.setAdapter(pinListAdapter);
            }
            pinListAdapter.notifyDataSetChanged();
            hint.setVisibility(View.INVISIBLE);
            // If the account now transmitting is still listed, its freshly generated code replaces
            // the old one in the running transmission.
            PinInfo otpCurrent = findPinInfoByUser(TransmitterWrapper.instance().getCurrentUser());
            if(otpCurrent != null) {
                AudioCore.instance().repeatTransmit(otpCurrent.pin, false);
            }
        } else {
            // clear users
            mUsers = new PinInfo[0];
            pinListAdapter = new PinListAdapter(mUsers);
            pinListAdapter.setOnItemClickListener(onItemClickListener);
            pinListAdapter.setOnItemLongClickListener(onItemLongClickListener);
            recyclerView.setAdapter(pinListAdapter);
            hint.setVisibility(View.VISIBLE);
        }

    }

    private PinInfo findPinInfoByUser(String user) {
        // First match by account name wins.
        for( PinInfo info : mUsers){
            if(user.equals(info.user)){
                return info;
            }
        }
        return null;
    }

    /**
     * Computes the verification code for the specified account and stores it at the given
     * position of the user list.
     */
    void computeAndDisplayPin(Account account, int position, boolean allowHotpCounterIncrement) {
        PinInfo pinInfo;
        // Reusing the existing entry keeps the object the adapter already shows; a new entry
        // starts with the placeholder code until one is generated.
        if (mUsers[position] != null) {
            pinInfo = mUsers[position];
        } else {
            pinInfo = new PinInfo();
            pinInfo.pin = getString(R.string.empty_pin);
            pinInfo.hotpCodeGenerationAllowed = true;
        }
        pinInfo.isHotp = false;
        pinInfo.user = account.getName();
        pinInfo.id = account.getId();
        // isHotp is cleared just above, so this branch is taken and a fresh code is fetched on
        // every call.
        if(!pinInfo.isHotp || allowHotpCounterIncrement) {
            pinInfo.pin = mOtpProvider.getNextCode(account);
            pinInfo.hotpCodeGenerationAllowed = true;
        }
        mUsers[position] = pinInfo;
    }

    /**
     * Tints the visible codes red according to how far the current TOTP period has elapsed.
     */
    private void animateColor() {
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = recyclerView.getChildAt(i);
            TextView pin = (TextView) view.findViewById(R.id.code);
            if(pin != null) {
                // Phase 1 gives 0 (black); the example phase 0.5 gives (1 - 0.5) * 255 = 127; a
                // phase near 0 gives about 255, full red, just before the next code.
                int color = (int) ((1 - mTotpCountdownPhase) * 255);
                pin.setTextColor(Color.rgb(color, 0, 0));
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only the exact string "stop" ends the transmission; other notifications are ignored.
        if(data instanceof String && "stop".equals(data)) {
            stopTransmission();
        }
    }

    public static class PinInfo {
        /**
         * Defaults to false.
         */
        public boolean isHotp = false;
        public boolean hotpCodeGenerationAllowed;
        public String user;
        public String pin;
        public int id;
    }
}
