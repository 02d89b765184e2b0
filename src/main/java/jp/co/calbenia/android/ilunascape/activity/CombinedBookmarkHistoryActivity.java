/*
 * Hosts a local bookmarks tab and an online bookmarks tab, both started with the extras this
 * activity received. A page ends the picker by handing its result to setResultFromChild, and the
 * options menu is passed through to whichever page is in the current tab.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import jp.co.calbenia.android.ilunascape.R;

/**
 * The bookmarks picker the main screen starts for a result: it hosts the bookmark pages as
 * tabs, hands them the current page ("title", "url"), and finishes with what a page chose
 * (RESULT_OK with the URL as the intent's action) or RESULT_CANCELED.
 */
public class CombinedBookmarkHistoryActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        TabHost host = getTabHost();
        Intent bookmarks = new Intent(this, BrowserBookmarksPage.class);
        // Both tabs get the picker's extras: the second tab's intent is a copy of the first,
        // retargeted to OnlineBookmark.
        if (getIntent().getExtras() != null) {
            bookmarks.putExtras(getIntent().getExtras());
        }
        host.addTab(host.newTabSpec("bookmarks")
                .setIndicator(getText(R.string.shortcuts_bookmark)).setContent(bookmarks));
        host.addTab(host.newTabSpec("online")
                .setIndicator(getText(R.string.online_bookmarks))
                .setContent(new Intent(bookmarks).setClass(this, OnlineBookmark.class)));
    }

    /**
     * Takes a page's result code and data as the picker's own and closes the picker, so the
     * picker's caller receives the page's choice directly.
     */
    public void setResultFromChild(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    // The options menu belongs to the page in the current tab.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no page in the current tab these return false and no menu is shown.
        Activity page = getCurrentActivity();
        return page != null && page.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Activity page = getCurrentActivity();
        return page != null && page.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity page = getCurrentActivity();
        return page != null && page.onOptionsItemSelected(item);
    }
}
