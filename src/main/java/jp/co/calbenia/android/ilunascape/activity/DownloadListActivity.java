/*
 * Shows the download records kept by DownloadProvider as a list, newest first, and lets the user
 * open, delete or share each file. onResume rebuilds the cursor and adapter each time the screen
 * returns, and the adapter formats the date and size columns as rows are bound. A tap on a row
 * reads the file path and MIME type back from that row's text views and offers the actions.
 * Opening and sharing hand the file to other apps as a FileProvider content Uri, while deleting
 * removes both the provider row and the file on disk.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.provider.DownloadProvider;
import jp.co.calbenia.android.ilunascape.util.Logger;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

/**
 * Lists downloaded files and lets the user open, delete or share them.
 */
public class DownloadListActivity extends ListActivity {
    /**
     * Authority of the FileProvider through which other apps are given the files (since Android 7
     * a file:// Uri may not leave the app).
     */
    private static final String FILES_AUTHORITY = "jp.co.calbenia.android.ilunascape.fileprovider";

    /**
     * DateFormat.
     */
    private java.text.DateFormat mDateFormat;

    /**
     * TimeFormat.
     */
    private java.text.DateFormat mTimeFormat;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // The rotation lock is applied before the layout is set, so the screen starts in the
        // locked orientation.
        if (PreferenceValueUtils.getPreferenceValueHolder(this).isLockRotation()) {
            ActivityUtils.lockScreenOrientation(this);
        }
        setContentView(R.layout.download_manager);
        // Both formats follow the device's locale and its 12/24-hour setting; setViewText uses
        // them for the lastmod column.
        mDateFormat = android.text.format.DateFormat.getDateFormat(this);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here, not only in onCreate, means rows added or removed while the activity
        // was hidden show up on return.
        refreshListItems();
    }

    @Override
    protected void onListItemClick(final ListView aListView, final View aView, int aPosition, final long aId) {
        // The path and type come from the row's views, which the adapter filled from the
        // destination and mimetype columns, so they match what the row shows; they are final so
        // the dialog listeners can use them.
        final String destination = ((TextView) aView.findViewById(R.id.downloadDestination)).getText().toString();
        final String mimetype = ((TextView) aView.findViewById(R.id.downloadMimeType)).getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.manage_download_file_items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The item index picks the action: 0 opens the file, 1 asks before deleting it,
                // and 2 shares it.
                switch (which) {
                case 0:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String localFilePath = "file://" + destination;
                    String lMimeType = mimetype;
                    if (lMimeType == null || lMimeType.equals("")) {
                        try {
                            lMimeType = FileUtils.getMimeType(localFilePath);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The data Uri is a content Uri from the FileProvider, and the read-grant flag
                    // below lets the receiving app open it.
                    intent.setDataAndType(FileProvider.getUriForFile(DownloadListActivity.this, FILES_AUTHORITY, new File(destination)), lMimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Logger.v("mimetype = " + lMimeType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityInSafety(intent, R.string.toast_no_suitable_app);
                    break;
                case 1:
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadListActivity.this);
                    builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.confirm_delete_file)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // aId is the row id the cursor adapter reported for the tapped
                                    // item, so the delete targets that one provider record.
                                    Uri uri = ContentUris.withAppendedId(DownloadProvider.CONTENT_URI, aId);
                                    // The provider row is removed first, and the file after it;
                                    // any failure to delete the file is ignored, so the record
                                    // disappears either way.
                                    getContentResolver().delete(uri, null, null);
                                    try {
                                        new File(destination).delete();
                                    } catch (Exception e) {
                                    }
                                    // The list is rebuilt right away because the cursor was
                                    // queried before the delete and does not show the change on
                                    // its own.
                                    refreshListItems();
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create().show();
                    break;
                case 2:
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    Uri uri = FileProvider.getUriForFile(DownloadListActivity.this, FILES_AUTHORITY, new File(destination));
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Sharing falls back to "text/plain" when no type is stored, with no probing,
                    // unlike the open action.
                    sendIntent.setDataAndType(uri, (mimetype != null && !mimetype.equals("")) ? mimetype : "text/plain");
                    // NEW_TASK starts the share target in its own task, not on top of this list.
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityInSafety(sendIntent, R.string.toast_no_suitable_app);
                    break;
                default:
                    break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * try to start another activity, and catch exception when no matched activity.
     * 
     * @param intent the intent to start another activity
     * @param messageId the text message id to be shown if there's no matched activity.
     **/
    private void startActivityInSafety(Intent intent, int messageId) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to take the intent, a long toast shows the given message and the
            // activity stays as it is.
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
    }

    private void refreshListItems() {
        // Each call builds a new cursor and adapter, newest lastmod first. The activity manages
        // the cursor's lifecycle; the cursor of the adapter it replaces is released and closed.
        Cursor oldCursor = getListAdapter() != null ? ((SimpleCursorAdapter) getListAdapter()).getCursor() : null;
        // A null projection returns all columns; the adapter needs those named below plus the row
        // id column that cursor adapters require.
        Cursor cursor = getContentResolver().query(DownloadProvider.CONTENT_URI, null, null, null, "lastmod DESC");
        startManagingCursor(cursor);
        ListAdapter adapter = new DownloadItemCursorAdapter(this, R.layout.download_row, cursor, new String[] {
                "title", "description", "lastmod", "total_bytes", "mimetype", "destination" }, new int[] {
                R.id.downloadTitle, R.id.downloadDescription, R.id.downloadDate, R.id.downloadFileSize,
                R.id.downloadMimeType, R.id.downloadDestination });
        setListAdapter(adapter);
        // The old cursor is closed only after the new adapter is set, so the list never holds a
        // closed cursor.
        if (oldCursor != null) {
            stopManagingCursor(oldCursor);
            oldCursor.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Binds each cursor row to download_row, turning the raw lastmod and total_bytes strings into
     * readable text and leaving the other columns as they are.
     */
    private class DownloadItemCursorAdapter extends SimpleCursorAdapter {

        public DownloadItemCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public void setViewText(TextView aText, String aTextString) {
            // lastmod is read as milliseconds since the epoch and shown as date, a space, then
            // time.
            if (aText.getId() == R.id.downloadDate) {
                java.util.Date lastModifiedDate = new Date(Long.valueOf(aTextString));
                aText.setText(mDateFormat.format(lastModifiedDate) + " " + mTimeFormat.format(lastModifiedDate));
            } else if (aText.getId() == R.id.downloadFileSize) {
                // total_bytes goes through the size formatter, so a value that is not a number
                // shows as "???Byte" and does not break the row.
                aText.setText(getSizeString(aTextString));
            } else {
                aText.setText(aTextString);
            }
        }
    }

    private String getSizeString(String aString) {
        // Any parse failure, such as a null or non-numeric string, leaves this fallback in place.
        String lSize = "???Byte";
        try {
            lSize = getSizeString(Long.parseLong(aString));
        } catch (Exception e) {
        }
        return lSize;
    }

    /**
     * 
     * @param aSize size.
     * @return String Size.
     */
    private String getSizeString(long aSize) {
        String lSize;
        // Sizes of 1 or less, including 0 and negative values, take the singular form, e.g. 0
        // gives "0 Byte".
        if (aSize <= 1) {
            lSize = aSize + " Byte";
        } else {
            long kbyte = aSize / 1024;
            float mBytes = (aSize / 1024f) / 1024f;
            // The 0.99 threshold switches to megabytes just below 1 MiB: 1,040,000 gives 0.9918
            // and prints "1.0 Mbytes", while 1,000,000 gives 0.954 and falls to "976 Kbytes".
            if (mBytes >= 0.99f) {
                lSize = String.format("%.1f Mbytes", mBytes);
            } else if (kbyte > 0) {
                // Kilobytes are whole and truncated: 1,536 gives kbyte 1 and "1 Kbytes", while 500
                // gives kbyte 0 and "500 Bytes".
                lSize = kbyte + " Kbytes";
            } else {
                lSize = aSize + " Bytes";
            }
        }
        return lSize;
    }

    /**
     * to get mimetype.
     */
    public static class FileUtils {

        /**
         * to get mimetype.
         * 
         * @param aFileUrl File Url
         * @return mimetype.
         * @throws IOException
         * @throws MalformedURLException
         */
        public static String getMimeType(String aFileUrl) throws IOException, MalformedURLException {
            // Opens a URLConnection for the URL and returns the content type it reports, which may
            // be null when the type cannot be found.
            return new URL(aFileUrl).openConnection().getContentType();
        }
    }
}
