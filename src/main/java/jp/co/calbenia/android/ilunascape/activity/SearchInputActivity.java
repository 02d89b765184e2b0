/*
 * Places a UrlInputBar at the bottom of an otherwise empty screen and ends when the bar reports
 * through its communicator callbacks.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;
import jp.co.calbenia.android.ilunascape.view.UrlInputBar;

/**
 * Takes search words, starting from the last ones, just above the browser's bars (their height
 * in pixels comes in "KEY_FOOTER_HEIGHT"), and returns them in "KEY_KEYWORD".
 */
public class SearchInputActivity extends Activity implements UrlInputBar.UrlInputBarCommunicator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UrlInputBar inputBar = new UrlInputBar(this);
        inputBar.initialize(this);
        // Prefills the bar with the last keyword kept in the preference holder.
        inputBar.setUrl(PreferenceValueUtils.getPreferenceValueHolder(this).getLastKeyword());
        FrameLayout root = new FrameLayout(this);
        // Bottom padding equal to the footer height lifts the bar above the browser's bars;
        // without the extra it is 0 and the bar sits at the screen bottom.
        root.setPadding(0, 0, 0, getIntent().getIntExtra("KEY_FOOTER_HEIGHT", 0));
        root.addView(inputBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    public void onUrlInputted(String keyword) {
        setResult(RESULT_OK, new Intent().putExtra("KEY_KEYWORD", keyword));
        finish();
    }

    /**
     * Finishing without setResult leaves the default RESULT_CANCELED.
     */
    public void onCancelReceived() {
        finish();
    }
}
