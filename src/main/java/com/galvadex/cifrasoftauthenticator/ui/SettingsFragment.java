/*
 * Settings screen built from R.xml.preferences that shows current values from the Settings
 * singleton as summaries, opens help, license, history, blacklist and mail screens, and plays test
 * signals and melodies through AudioCore. Database backup and import run as a chain: a tap checks
 * storage permission, opens FilePickerActivity under request code 103 (export) or 104 (import),
 * onActivityResult validates the picked file, and importExportDialog asks for a password before
 * calling AccountDbFile. The SMS checkbox drives SmsService through onSharedPreferenceChanged,
 * asking for READ_SMS first and finishing in onRequestPermissionsResult. While resumed, the
 * fragment observes AudioCore, whose "start" and "stop" notices open and close a progress dialog
 * and re-enable the test entry.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvadex.cifrasoftauthenticator.AccountDbFile;
import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.Settings;
import com.galvadex.cifrasoftauthenticator.SmsService;
import com.galvadex.cifrasoftauthenticator.Utilities;
import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.devpaul.filepickerlibrary.FilePickerActivity;
import com.devpaul.filepickerlibrary.enums.FileScopeType;

import java.util.Observable;
import java.util.Observer;

/**
 * Serves both as preference-change listener and as AudioCore observer, so one instance reacts to
 * stored settings and to playback notices.
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Observer {
    /**
     * Progress dialog for a test transmission; created on each "start" in update and dismissed on
     * "stop", in onResume when nothing plays, or in onDestroy. Null until the first "start".
     */
    private ProgressDialog dialog;
    /**
     * Test entry, kept so update and onResume can enable or disable it depending on whether
     * AudioCore is playing.
     */
    private Preference testPref;
    /**
     * Request codes that tell onRequestPermissionsResult which request a result belongs to; each
     * must stay distinct.
     */
    final int PERMISSION_SMS_REQ = 0;
    final int PERMISSION_STORAGE_REQ = 1;
    final int PERMISSION_PHONE_REQ = 2;

    /**
     * Finishes the permission requests started from the SMS checkbox and the storage entries. Only
     * grantResults[0] is read; for storage that is WRITE_EXTERNAL_STORAGE, the first permission in
     * the requested array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_SMS_REQ:
                CheckBoxPreference cp = (CheckBoxPreference) getPreferenceScreen().
                        findPreference("pref_enable_sms");
                // A refusal or a cancelled request (empty grantResults) unchecks the box, so it
                // does not show SMS as on without the permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cp.setSummary("");
                    getActivity().startService(new Intent(getActivity(), SmsService.class));
                }
                else
                    cp.setChecked(false);

                break;
            case PERMISSION_STORAGE_REQ:
                // A grant only clears the no-permission warnings set in onCreate; the picker opens
                // on the next tap of the entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Preference bckup = getPreferenceScreen().findPreference("pref_backup_base");
                    Preference impt = getPreferenceScreen().findPreference("pref_import_base");
                    bckup.setSummary("");
                    impt.setSummary("");
                }
                break;
        }
    }

    /**
     * Builds the screen from R.xml.preferences and fills summaries before listeners are attached;
     * every key looked up here must exist in that XML, or the chained call throws
     * NullPointerException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The doubled percent sign matches the escaping applied to list entries in
        // onSharedPreferenceChanged.
        getPreferenceScreen().findPreference("pref_sound_defvolume").
                setSummary(Settings.instance().getDefVolume() + "%%");
        getPreferenceScreen().findPreference("pref_sound_speaker").
                setSummary(Utilities.capitalizeFirstLetter(Settings.instance().
                        getAudioOutput()));
        //Проверяем на наличие permission
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            getPreferenceScreen().findPreference("pref_enable_sms")
                    .setSummary(getResources().getString(R.string.no_permission));
        }

        getPreferenceScreen().findPreference("pref_repeat_count").
                setSummary(String.valueOf(Settings.instance().getRepeatCount()));
        getPreferenceScreen().findPreference("pref_play_delay").
                setSummary(Settings.instance().getPlayDelay() + " " + getResources().getString(R.string.secs));

        testPref = getPreferenceScreen().
                        findPreference("pref_test");
        // The summary shows the same digit string that a click transmits.
        testPref.setSummary("code '0123456789'");
        testPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each tap starts a transmission; AudioCore reports "start" and "stop" back
                // through update, which shows the progress dialog and later re-enables this entry.
                AudioCore.instance().repeatTransmit("0123456789", true);
                return true;
            }
        });

        getPreferenceScreen().findPreference("pref_help").
                setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(getActivity(), HelpActivity.class));
                        return true;
                    }
                });

        getPreferenceScreen().findPreference("pref_email").
                setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // ACTION_SENDTO with a mailto URI offers the message to mail apps; if no
                        // activity can take it, the ActivityNotFoundException is caught and a
                        // toast is shown instead.
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("mailto:support@company.example"));
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), getString(R.string.no_mail_clients),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });

        //Добавляем обработчик истории входящих сообщений
        getPreferenceScreen().findPreference("pref_sms_history").
                setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), HistorySenderActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });

        //Добавляем обработчик почерного списка номеров
        getPreferenceScreen().findPreference("pref_sms_sender").
                setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), BlacklistActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });

        getPreferenceScreen().findPreference("pref_license").
                setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(getActivity(), LicenseActivity.class));
                        return true;
                    }
                });

        Preference melody = getPreferenceScreen().findPreference("pref_melody_index");
        // getMelodyIndex must lie within R.array.melody, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        melody.setSummary(getActivity().getResources().getStringArray(R.array.melody)[Settings.instance().getMelodyIndex()]);
        melody.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,Object newValue) {
                // Plays the newly picked melody as a preview; newValue is the list value as text
                // and must parse as an int, e.g. "2" plays melody 2. Returning true lets the value
                // be stored, after which onSharedPreferenceChanged updates the summary.
                AudioCore.instance().transmitMelody(Integer.parseInt(newValue.toString()));
                return true;
            }
        });

        //Обработчики для экспорта и импорта базы на карту памяти
        final Preference backup = getPreferenceScreen().findPreference("pref_backup_base");
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only WRITE is checked, but both storage permissions are requested together.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // getFragment is needed because inside the anonymous listener "this" is the
                    // listener, not the fragment.
                    FragmentCompat.requestPermissions(getFragment(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSION_STORAGE_REQ);
                }
                else {
                    Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                    intent.putExtra("scopeType", FileScopeType.ALL);
                    intent.putExtra("intentExtraColorId", R.color.primary);
                    intent.putExtra("intentExtraFabColorId", R.color.accent);
                    intent.putExtra("requestCode", 102);
                    // The picker gets 102 as an extra, while its result comes back under 103,
                    // which onActivityResult and importExportDialog treat as export.
                    startActivityForResult(intent, 103);
                }
                return true;
            }
        });

        final Preference impt = getPreferenceScreen().findPreference("pref_import_base");
        impt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    FragmentCompat.requestPermissions(getFragment(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSION_STORAGE_REQ);
                }
                else {
                    Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                    intent.putExtra("scopeType", FileScopeType.ALL);
                    intent.putExtra("intentExtraColorId", R.color.primary);
                    intent.putExtra("intentExtraFabColorId", R.color.accent);
                    intent.putExtra("requestCode", 102);
                    // 104 marks the result as an import in onActivityResult and
                    // importExportDialog.
                    startActivityForResult(intent, 104);
                }
                return true;
            }
        });

        // These warning summaries are cleared in onRequestPermissionsResult once storage access is
        // granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            backup.setSummary(getResources().getString(R.string.no_permission));
            impt.setSummary(getResources().getString(R.string.no_permission));
        }
    }

    /**
     * Asks for the password of the picked file and runs the chosen operation: action 104 imports
     * from filePath and 103 exports to it. Title and message are set only for these two codes; a
     * null path shows nothing.
     */
    void importExportDialog(final int action, final String filePath) {
        if (filePath != null) {
            Log.e("dir", filePath);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            if (action == 104) {
                alert.setTitle(R.string.enter_password);
                alert.setMessage(getString(R.string.in_file_name) + " \"" + filePath + "\"");
            }
            if (action == 103) {
                alert.setTitle(R.string.set_password);
                alert.setMessage(getString(R.string.out_file_name) + " \"" + filePath + "\"");
            }

            final EditText input = new EditText(getActivity());
            LinearLayout.LayoutParams li = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(li);
            // Masks the typed characters; the text goes to AccountDbFile as typed, an empty field
            // included.
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Starts empty, so an action other than 103 or 104 ends in an empty toast.
                    String resultString = "";
                    if (action == 104)
                        resultString = AccountDbFile.importDb(filePath, input.getText().toString(), getActivity());
                    if (action == 103)
                        resultString = AccountDbFile.exportDb(filePath, input.getText().toString(), getActivity());

                    // The string returned by AccountDbFile is shown as it is, whatever the
                    // outcome.
                    Toast.makeText(getActivity(), resultString, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Receives the file picked in FilePickerActivity. Cancelled picks and results without a
     * "fileExtraPath" extra are ignored; super is still called for every result.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            final String filePath = data.getStringExtra("fileExtraPath");
            if (filePath != null) {
                // Emptiness is checked once and used by both the export and the import branch.
                final boolean fileIsEmpty = AccountDbFile.fileIsEmpty(filePath);
                // Export: writing over a file that already holds data first needs a Yes in a
                // confirmation dialog; an empty file goes straight to the password dialog.
                if (requestCode == 103) {
                    if (!fileIsEmpty) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.attention);
                        alert.setMessage(R.string.file_not_empty);
                        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                importExportDialog(requestCode, filePath);
                            }
                        });
                        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    } else
                        importExportDialog(requestCode, filePath);

                }
                if (requestCode == 104) {
                    // Import: an empty file or one that fails fileTypeIsRight ends with a warning
                    // and no password prompt; when both hold, the empty-file message wins because
                    // it is tested first.
                    boolean fileTypeIsRight = AccountDbFile.fileTypeIsRight(filePath);
                    if (!fileTypeIsRight || fileIsEmpty) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.attention);
                        if (fileIsEmpty)
                            alert.setMessage(R.string.file_is_empty);
                        else if (!fileTypeIsRight)
                            alert.setMessage(R.string.file_wrong_format);

                        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                    else
                        importExportDialog(requestCode, filePath);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registering here and removing in onPause keeps AudioCore and the shared preferences from
     * calling back into a fragment that is not on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        AudioCore.instance().addObserver(this);
        // The test entry is disabled while playback runs, so a second transmission cannot be
        // started on top of it, and enabled again when nothing plays.
        testPref.setEnabled(!AudioCore.instance().isPlaying());
        // A "stop" sent while paused did not arrive: the dialog it would have closed closes here.
        if (dialog != null && !AudioCore.instance().isPlaying())
            dialog.dismiss();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Must mirror onResume: each registration made there is removed here, or the observer list and
     * listener set would keep holding this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        AudioCore.instance().deleteObserver(this);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still open when the screen goes would leak its window.
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Runs after any stored preference changes while the listener is registered, including writes
     * made by setChecked in onRequestPermissionsResult. A key with no preference on this screen
     * gives null, which fails the instanceof test and is skipped.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference connectionPref = findPreference(key);
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            // List summaries show the chosen entry's label with each percent sign doubled, e.g.
            // entry "50%" becomes "50%%", matching the volume summary in onCreate.
            connectionPref.setSummary(listPref.getEntry().toString().replace("%", "%%"));
        }

        if (key.equals("pref_enable_sms")) {
            // Reads the value through Settings rather than the passed sharedPreferences; checked
            // starts SmsService once READ_SMS is held, unchecked stops it.
            if (Settings.instance().getSmsEnabled()) {
                if (ContextCompat.checkSelfPermission(getActivity(), //Проверяем на наличие permission
                        Manifest.permission.READ_SMS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // Without the permission the service start waits for
                    // onRequestPermissionsResult, which starts it on a grant or unchecks the box
                    // on refusal.
                    FragmentCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_SMS}, PERMISSION_SMS_REQ);
                } else {
                    getActivity().startService(new Intent(getActivity(), SmsService.class));
                }
            } else {
                getActivity().stopService(new Intent(getActivity(), SmsService.class));
            }
        }
    }

    /**
     * Called by AudioCore; only String notices are handled. Any exception from building or closing
     * the dialog is caught and only logged, so it does not reach AudioCore's notifying code.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof String) {
            try {
                if (data.equals("start")) {
                    // Each "start" makes a new dialog and replaces the reference, so only the
                    // latest one is dismissed later.
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(getString(R.string.test_signal_transmission));
                    dialog.setIndeterminate(true);
                    dialog.show();
                } else if (data.equals("stop")) {
                    if (dialog != null)
                        dialog.dismiss();
                    // "stop" may come from the stop timer's thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            testPref.setEnabled(true);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("", e.getMessage());
            }
        }
    }

    /**
     * Lets the anonymous listeners in onCreate pass this fragment to
     * FragmentCompat.requestPermissions.
     */
    PreferenceFragment getFragment() {
        return this;
    }
}
