/*
 * Drives backup export and import through the settings page, and checks AccountDbFile's answer for
 * each kind of bad file. The page test goes through pickAndType, which plays the whole exchange:
 * the preference tap, the file picker result, the password dialog and the toast. Both tests share
 * the store behind AccountDb.instance(), so the order of adds and deletes inside a test decides
 * every count it checks.
 */
package com.galvadex.cifrasoftauthenticator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.devpaul.filepickerlibrary.FilePickerActivity;
import com.galvadex.cifrasoftauthenticator.model.Account;
import com.galvadex.cifrasoftauthenticator.ui.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Export and import of the accounts through the settings' picker and password dialog; AccountDbFile's answers. */
public class BackupTest extends AppTest {

    /** Taps the entry, answers the picker with the file, types the password, presses Ok: the toast's text. */
    private String pickAndType(SettingsFragment f, String key, int request, File file) {
        // Robolectric only records the picker launch, so the next intent started for a result is
        // checked for its target and request code, then answered by hand.
        SettingsTest.click(f, key);
        ShadowActivity a = shadowOf(f.getActivity());
        ShadowActivity.IntentForResult pick = a.getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(request, pick.requestCode);
        // The picker's answer goes under the "fileExtraPath" extra, and the password dialog is
        // fetched after it, so the latest dialog is the one that this result opened.
        a.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("fileExtraPath", file.getPath()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("pw");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast can only be read once the work posted to the main looper has run.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void exportsThenImportsTheAccounts() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AccountDb db = AccountDb.instance();
        db.addAccount("one", CodesPageTest.RFC_SECRET, 6);
        db.addAccount("two", "JBSWY3DPEHPK3PXP", 8);
        SettingsFragment f = SettingsTest.settingsPage(this);
        File file = new File(Environment.getExternalStorageDirectory(), "accounts.bak");
        // Export answers with the count appended to its string, here 2 for the two accounts; 103
        // and 104 are the request codes the picker must carry for export and for import.
        assertEquals(app.getString(R.string.acc_exported) + 2, pickAndType(f, "pref_backup_base", 103, file));
        for (Account acc : db.getAllAccounts()) db.deleteAccount(acc.getId());
        // With every account deleted, import reports imported/total as 2/2 and keeps the order and
        // the code length, as the next two checks show.
        assertEquals(app.getString(R.string.acc_imported) + "2/2", pickAndType(f, "pref_import_base", 104, file));
        assertEquals("two", db.getAllAccounts().get(1).getName());
        assertEquals(8, db.getCodeLength(db.getAllAccounts().get(1)));
        // A second import of the same file brings in 0 of 2 and leaves the count at 2, so accounts
        // already present are not added again.
        assertEquals(app.getString(R.string.acc_imported) + "0/2", pickAndType(f, "pref_import_base", 104, file));
        assertEquals(2, db.getAllAccounts().size());
    }

    @Test
    public void importAnswersBadFilesAndExportNeedsAccounts() throws Exception {
        String path = new File(app.getFilesDir(), "a.bak").getPath();
        // With no accounts stored, exportDb answers with an empty string.
        assertEquals("", AccountDbFile.exportDb(path, "pw", app));
        Files.write(new File(path).toPath(), new byte[0]);
        assertEquals(app.getString(R.string.file_is_empty), AccountDbFile.importDb(path, "pw", app));
        Files.write(new File(path).toPath(), "not a backup file at all".getBytes());
        assertEquals(app.getString(R.string.file_wrong_format), AccountDbFile.importDb(path, "pw", app));
        AccountDb.instance().addAccount("one", CodesPageTest.RFC_SECRET, 6);
        AccountDbFile.exportDb(path, "pw", app);
        // The wrong password is tried before any byte changes, so decode_error here comes only
        // from the key.
        assertEquals(app.getString(R.string.decode_error), AccountDbFile.importDb(path, "other", app));
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // Flipping one low bit keeps the length and the password right, so the check that fails is
        // the CRC rather than decoding.
        bytes[30] ^= 1; // inside the ciphertext, after tag, CRC and IV
        Files.write(new File(path).toPath(), bytes);
        assertEquals(app.getString(R.string.crc_error), AccountDbFile.importDb(path, "pw", app));
    }
}
