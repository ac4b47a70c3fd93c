package com.galvadex.cifrasoftauthenticator;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galvadex.cifrasoftauthenticator.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The codes page: RFC 6238 codes of the stored accounts, a new one at each step, the tint, the hint. */
public class CodesPageTest extends AppTest {
    // RFC 6238's SHA-1 secret "12345678901234567890" in Base32
    static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private TextView code(RecyclerView list, int i) {
        return (TextView) list.getChildAt(i).findViewById(R.id.code);
    }

    @Test
    public void showsEachAccountsCodeAtTheNetworkCorrectedTime() throws Exception {
        NetworkTimeShadow.late = true;
        AccountDb.instance().addAccount("eight", RFC_SECRET, 8);
        AccountDb.instance().addAccount("six", RFC_SECRET, 6);
        final RecyclerView list = launch(MainActivity.class, null).findViewById(R.id.recycler);
        // 1234567890 s starts a step: its codes hold for 30 s
        NetworkTimeShadow.time = 1234567890000L;
        waitFor(() -> code(list, 0).getText().toString().equals("89005924"));
        assertEquals("005924", code(list, 1).getText().toString());
        assertEquals(View.INVISIBLE, ((View) list.getParent()).findViewById(R.id.hint).getVisibility());
        // a whole step is left, so the code is not tinted red
        assertTrue(Color.red(code(list, 0).getCurrentTextColor()) < 40);
    }

    @Test
    public void showsANewCodeAtTheStepChange() throws Exception {
        NetworkTimeShadow.late = true;
        AccountDb.instance().addAccount("rfc", RFC_SECRET, 8);
        final RecyclerView list = launch(MainActivity.class, null).findViewById(R.id.recycler);
        // two seconds before the step of 1111111111 s starts
        NetworkTimeShadow.time = 1111111108000L;
        waitFor(() -> code(list, 0).getText().toString().equals("14050471"));
    }

    @Test
    public void showsTheHintWithoutAccounts() {
        MainActivity activity = launch(MainActivity.class, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
