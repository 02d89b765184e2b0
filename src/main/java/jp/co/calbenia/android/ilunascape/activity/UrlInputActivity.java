/*
 * Hosts a UrlInputBar as the whole screen, filled from "KEY_URL", and ends when the bar reports
 * through its communicator callbacks.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.calbenia.android.ilunascape.view.UrlInputBar;

/**
 * Edits the URL given in "KEY_URL" and returns what was entered, a URL or search words, in
 * "KEY_URL".
 */
public class UrlInputActivity extends Activity implements UrlInputBar.UrlInputBarCommunicator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UrlInputBar urlInputBar = new UrlInputBar(this);
        urlInputBar.initialize(this);
        urlInputBar.setUrl(getIntent().getStringExtra("KEY_URL"));
        setContentView(urlInputBar);
    }

    public void onUrlInputted(String url) {
        setResult(RESULT_OK, new Intent().putExtra("KEY_URL", url));
        finish();
    }

    public void onCancelReceived() {
        // Finishing without setResult returns the default RESULT_CANCELED with no data.
        finish();
    }
}
