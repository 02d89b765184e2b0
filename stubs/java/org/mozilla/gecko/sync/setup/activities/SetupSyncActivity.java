// The project's own stand-in for Mozilla android-sync's SetupSyncActivity (the app used a modified
// copy), written from its caller (OnlineBookmark): a sign-in form for a Firefox Sync account that
// returns RESULT_OK with the extras fireFoxSyncAccountName, fireFoxSyncPassword and
// fireFoxSyncSyncKey. Its fields carry the tags "account", "password", "syncKey", its button "signIn".
package org.mozilla.gecko.sync.setup.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SetupSyncActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText account = field(form, "account", "Account", InputType.TYPE_CLASS_TEXT);
        final EditText password = field(form, "password", "Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText syncKey = field(form, "syncKey", "Sync key", InputType.TYPE_CLASS_TEXT);
        Button signIn = new Button(this);
        signIn.setTag("signIn");
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("fireFoxSyncAccountName", account.getText().toString())
                        .putExtra("fireFoxSyncPassword", password.getText().toString())
                        .putExtra("fireFoxSyncSyncKey", syncKey.getText().toString()));
                finish();
            }
        });
        form.addView(signIn);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String tag, String hint, int inputType) {
        EditText e = new EditText(this);
        e.setTag(tag);
        e.setHint(hint);
        e.setInputType(inputType);
        form.addView(e);
        return e;
    }
}
