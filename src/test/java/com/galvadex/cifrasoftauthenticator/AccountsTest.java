/*
 * Robolectric tests that drive the real activities through clicks and read results through shadows
 * (toasts, clipboard, dialogs) and the AccountDb singleton that AppTest builds afresh before each
 * test. ShadowLooper.idleMainLooper runs the posted work, such as list updates and dialog actions,
 * before each assertion.
 */
package com.galvadex.cifrasoftauthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.model.Account;
import com.galvadex.cifrasoftauthenticator.ui.AddAccountActivity;
import com.galvadex.cifrasoftauthenticator.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding an account from the codes page; renaming, deleting and copying by long press. */
public class AccountsTest extends AppTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Long presses the first card, then clicks the view showing text (action mode item or snackbar action). */
    private static void longPressThen(Activity a, RecyclerView list, String text) {
        // getChildAt(0) is the first card the RecyclerView has laid out; the list must hold at
        // least one account.
        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The last matching view is clicked, so when the text appears more than once the one added
        // latest wins; an empty match list throws here.
        found.get(found.size() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addsAnAccountFromTheCodesPage() {
        // With the first run marked done, MainActivity does not start HelpActivity, so the next
        // started activity is the one the fab opens.
        Settings.instance().setNotFirstRun();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());
        // The main activity is paused while AddAccountActivity is in front and resumed after, as
        // Android would do, so its list is shown again after the add.
        main.pause();
        AddAccountActivity add = launch(AddAccountActivity.class, next);
        type(add, R.id.et_name, "bank");
        type(add, R.id.et_secret, CodesPageTest.RFC_SECRET);
        add.findViewById(R.id.rb_length_8).performClick();
        add.findViewById(R.id.btn_add).performClick();
        List<Account> all = AccountDb.instance().getAllAccounts();
        assertEquals("bank", all.get(0).getName());
        assertEquals(8, AccountDb.instance().getCodeLength(all.get(0)));
        // The account has just been added, so a single increment giving 1 shows its counter starts
        // at 0.
        AccountDb.instance().incrementCounter(all.get(0));
        assertEquals(1, (int) AccountDb.instance().getCounter(all.get(0)));
        assertTrue(add.isFinishing());
        main.resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.get().findViewById(R.id.recycler);
        // Eight digits follow from rb_length_8 being chosen above.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.code)).getText().toString().matches("\\d{8}"));
        main.pause().stop().destroy();
    }

    @Test
    public void refusesAnEmptyNameAndABadSecret() {
        AddAccountActivity add = launch(AddAccountActivity.class, null);
        // Case 0 has a valid secret but an empty name; case 1 has characters outside the Base32
        // alphabet; case 2 has an empty secret, which decodes to no bytes and is refused.
        String[] names = {"", "bank", "bank"}, secrets = {CodesPageTest.RFC_SECRET, "abc1!", ""};
        int[] toasts = {R.string.empty_name, R.string.wrong_secret, R.string.wrong_secret};
        for (int i = 0; i < names.length; i++) {
            type(add, R.id.et_name, names[i]);
            type(add, R.id.et_secret, secrets[i]);
            add.findViewById(R.id.btn_add).performClick();
            assertEquals(add.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the three clicks may store an account or close the form.
        assertTrue(AccountDb.instance().getAllAccounts().isEmpty());
        assertFalse(add.isFinishing());
    }

    @Test
    public void copiesRenamesAndDeletesByLongPress() throws Exception {
        // a code read just before a 30 s step and copied after it would differ
        while (System.currentTimeMillis() % 30000 > 27000) Thread.sleep(100);
        // Read right after the wait above, the code is taken at least 3 s before the step ends,
        // e.g. at 27 s into a 30 s step.
        AccountDb.instance().addAccount("bank", CodesPageTest.RFC_SECRET, 6);
        MainActivity a = launch(MainActivity.class, null);
        RecyclerView list = a.findViewById(R.id.recycler);
        String code = ((TextView) list.getChildAt(0).findViewById(R.id.code)).getText().toString();

        // The yes label is clicked to copy; the clipboard then has to hold the code read above.
        longPressThen(a, list, a.getString(R.string.yes));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressThen(a, list, a.getString(R.string.edit));
        // The rename dialog is the latest AlertDialog; its positive button stores the new name and
        // updates the card.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("shop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("shop", AccountDb.instance().getAllAccounts().get(0).getName());
        assertEquals("shop", ((TextView) list.getChildAt(0).findViewById(R.id.acc_name)).getText().toString());

        // Deleting the only account empties the list, so the hint view has to become visible.
        longPressThen(a, list, a.getString(R.string.delete));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AccountDb.instance().getAllAccounts().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.hint).getVisibility());
    }
}
