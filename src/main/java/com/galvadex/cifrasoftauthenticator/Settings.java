/*
 * Reads and writes the app's preferences in the default SharedPreferences through a process-wide
 * singleton. The first call must be instance(Context); the no-argument form only returns what that
 * call made. Getters read the store on each call, so nothing is cached. Setters commit with
 * apply(), which writes asynchronously. Numeric values are kept as strings and parsed when read.
 */
package com.galvadex.cifrasoftauthenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
    public static final String PREF_FIRST_RUN = "pref_first_run";
    public static final String PREF_SOUND_SPEAKER = "pref_sound_speaker";
    public static final String PREF_SOUND_DELAY = "pref_sound_delay";
    public static final String PREF_PLAY_DELAY = "pref_play_delay";
    public static final String PREF_SOUND_DEFVOLUME = "pref_sound_defvolume";
    public static final String PREF_SOUND_ENCRYPTION = "pref_sound_encryption";
    public static final String PREF_SOUND_ENCKEY = "pref_sound_enckey";
    public static final String PREF_ENABLE_SMS = "pref_enable_sms";

    public static final String PREF_REPEAT_COUNT = "pref_repeat_count";
    public static final String PREF_MELODY_INDEX = "pref_melody_index";

    public static final String PREF_LAST_SMS_CODE = "pref_last_sms_code";

    public static final String PREF_SMS_SENDER = "pref_sms_sender";
    public static final String PREF_EMAIL = "pref_email";
    public static final String PREF_AUTO_PLAY = "pref_auto_play";
    public static final String PREF_SMS_HISTORY = "pref_sms_history";
    public static final String PREF_HELP = "pref_help";
    public static final String PREF_TEST = "pref_test";
    public static final String PREF_BACKUP_BASE = "pref_backup_base";
    public static final String PREF_IMPORT_BASE = "pref_import_base";
    /**
     * Tag for the log line that instance() writes when it is called before any context has been
     * supplied.
     */
    private static final String TAG = "AuthenticatorSettings";

    /**
     * Created lazily with no synchronization, so the first instance(Context) call decides the
     * stored context.
     */
    private static Settings self;
    private Context context;

    protected Settings(Context c) {
        // Keeping the application context lets the singleton live for the whole process without
        // holding an activity.
        context = c.getApplicationContext();
    }

    /**
     * Any later context argument is ignored once the singleton exists.
     */
    public static Settings instance(Context c) {
        if (self == null) {
            self = new Settings(c);
        }
        return self;
    }

    /**
     * Returns null, after logging, when instance(Context) has not yet run.
     */
    public static Settings instance() {
        if (self == null) {
            Logger.instance().d(TAG, "can't create instance without context");
        }
        return self;
    }

    public boolean isFirstRun() {
        // Defaults to true until setNotFirstRun writes false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIRST_RUN, true);
    }

    /**
     * Reads back the comma-joined form written by setSmsSenderFilter. An empty or missing value
     * gives an empty array.
     */
    public String[] getSmsSenderFilter() {
        String[] res = new String[]{};
        String s = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SMS_SENDER, "");
        if (!s.equals("")) {
            // split drops trailing empty strings, so the trailing comma added on save vanishes:
            // "a,b," gives ["a", "b"].
            res = s.split(",");
        }
        return res;
    }

    public String getAudioOutput() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SOUND_SPEAKER, "media");
    }

    public int getAudioDelay() {
        // A non-numeric stored string makes Integer.parseInt throw NumberFormatException, and each
        // getter that parses a stored string has the same rule.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SOUND_DELAY, "50"));
    }

    public int getPlayDelay() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAY_DELAY, "1"));
    }

    public int getDefVolume() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SOUND_DEFVOLUME, "70"));
    }

    public boolean getFilterState() {
        // This key and a few others below are string literals, not constants of this class.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_sound_filter", false);
    }

    public boolean getUseEncryption() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SOUND_ENCRYPTION, false);
    }

    public String getEncryptionKey() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SOUND_ENCKEY, "");
    }

    public boolean getShowIcon() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_interface_icon", true);
    }

    public boolean getAcceptHelp() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_accept_help", false);
    }

    public boolean getWorkAlways() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_work_always", true);
    }

    public boolean getAutoPlay() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_AUTO_PLAY, true);
    }

    public boolean getSmsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ENABLE_SMS, false);
    }

    public void setSmsEnabled(boolean status) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(PREF_ENABLE_SMS, status);
        ed.apply();
    }

    public String getLastSmsCode() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LAST_SMS_CODE, "");
    }

    public int getRepeatCount() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_REPEAT_COUNT, "1"));
    }

    public int getMelodyIndex() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_MELODY_INDEX, "0"));
    }

    /**
     * Stored as a string because getMelodyIndex parses it.
     */
    public void setMelodyIndex(String s) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_MELODY_INDEX, s);
        ed.apply();
    }

    public void setNotFirstRun() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(PREF_FIRST_RUN, false);
        ed.apply();
    }

    public void setLastSmsCode(String s) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_LAST_SMS_CODE, s);
        ed.apply();
    }

    public void setAcceptHelp(boolean status) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("pref_accept_help", status);
        ed.apply();
    }

    public void setUseEncryption(boolean status) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(PREF_SOUND_ENCRYPTION, status);
        ed.apply();
    }

    public void setSmsSenderFilter(String[] arr) {
        // Every element gets a trailing comma, so ["a", "b"] is stored as "a,b," and an empty
        // array is stored as "".
        String s = "";

        for (String ss : arr) {
            s += ss + ",";
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_SMS_SENDER, s);
        ed.apply();
    }

    public void setAudioOutput(String s) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_SOUND_SPEAKER, s);
        ed.apply();
    }
}
