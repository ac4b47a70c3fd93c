/*
 * Handles the add button: trims both fields, checks the name and then the secret, stores the
 * account through the AccountDb singleton made in AuthenticatorApplication and closes. A failed
 * check shows a toast and leaves the form open with its input, so the user can correct it.
 */
package com.galvadex.cifrasoftauthenticator.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galvadex.cifrasoftauthenticator.AccountDb;
import com.galvadex.cifrasoftauthenticator.R;
import com.galvadex.cifrasoftauthenticator.security.Base32String;

/**
 * Adds an account from its name, Base32 secret and code length, then returns to the codes page.
 */
public class AddAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        final EditText etName = (EditText) findViewById(R.id.et_name);
        final EditText etSecret = (EditText) findViewById(R.id.et_secret);
        final RadioGroup rgLength = (RadioGroup) findViewById(R.id.rg_length);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a name of only spaces counts as empty, and spaces around a pasted
                // secret never reach the decoder, which would reject them.
                String name = etName.getText().toString().trim();
                String secret = etSecret.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(AddAccountActivity.this, R.string.empty_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // decode also refuses an empty secret, which can't sign.
                try {
                    // The decoded bytes are dropped; the call only checks the text, and the secret
                    // is stored as typed, in either case.
                    Base32String.decode(secret);
                } catch (Base32String.DecodingException e) {
                    Toast.makeText(AddAccountActivity.this, R.string.wrong_secret, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any checked button but rb_length_8, or none (id -1), gives 6 digits.
                int length = rgLength.getCheckedRadioButtonId() == R.id.rb_length_8 ? 8 : 6;
                AccountDb.instance().addAccount(name, secret, length);
                finish();
            }
        });
    }
}
