/*
 * Shows the main settings from R.xml.setting, locking rotation first when the stored preference
 * asks for it. On every pause it calls BackupUtil.dataChanged, whether or not a setting changed.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.util.BackupUtil;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

/**
 * Preferenceを表示するActivity
 */
public class ICalbeniaPreferenceActivity extends PreferenceActivity {

    private BackupUtil mBackupUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceValueUtils.getPreferenceValueHolder(this).isLockRotation()) {
            ActivityUtils.lockScreenOrientation(this);
        }
        addPreferencesFromResource(R.xml.setting);
        // Created once per activity instance in onCreate, so it already exists when onPause uses
        // it.
        mBackupUtil = new BackupUtil(this);
    }

    @Override
    protected void onPause() {
        // The backup helper is notified before the superclass pause runs.
        mBackupUtil.dataChanged();
        super.onPause();
    }

}
