package jp.co.calbenia.android.ilunascape.activity;

import android.app.TabActivity;
import android.content.Intent;

/**
 * The bookmarks screen that hosts the bookmark pages as tabs (the bookmarks issue builds it in
 * full); the online bookmark page hands it what was chosen.
 */
public class CombinedBookmarkHistoryActivity extends TabActivity {

    public void setResultFromChild(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
