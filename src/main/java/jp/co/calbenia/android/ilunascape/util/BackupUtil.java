/*
 * Wraps the platform BackupManager so callers can report changed data on any API level.
 */
package jp.co.calbenia.android.ilunascape.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Build;

/**
 * Backup related utilities.
 */
public class BackupUtil {
    /**
     * Stays null below FroYo. dataChanged repeats the same version check, so it never touches the
     * null field.
     */
    private BackupManager mBackupManager;
    public BackupUtil(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { // FroYo : Support Backup Manager
            mBackupManager = new BackupManager(context);
        }
    }

    public void dataChanged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { // FroYo : Support Backup Manager
            mBackupManager.dataChanged();
        }
    }
}
