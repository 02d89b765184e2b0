/*
 * Seeds DownloadProvider with two records backed by real files in the app's external downloads
 * folder, then drives DownloadListActivity through its rows and its manage dialog. It checks the
 * row texts and their order, and deletion that asks first and then removes both the file and the
 * record. It also checks opening and sending through content URIs, and that storing again at the
 * same destination updates the record instead of adding one.
 */
package jp.co.calbenia.android.ilunascape.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.provider.DownloadProvider;

/** The download list as started from the download notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Real files are written here because deletion is checked with File.exists.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/jp.co.calbenia.android.ilunascape/downloads");
    private File older;
    private File newer;

    @Before
    public void twoDownloads() throws Exception {
        dir.mkdirs();
        // The stored size argument, not the file on disk, is what the list shows. b.zip holds 3
        // bytes but is recorded as 1038091.
        older = Files.write(new File(dir, "a.txt").toPath(), new byte[1023]).toFile();
        newer = Files.write(new File(dir, "b.zip").toPath(), new byte[3]).toFile();
        DownloadProvider.store(cr, "http://example.com/a.txt", "text/plain", older.getPath(), "a.txt", "http://example.com/a.txt", 1023);
        // The short pause gives b.zip a later time than a.txt, so the newest-first order is fixed.
        Thread.sleep(5);
        DownloadProvider.store(cr, "http://example.com/b.zip", "application/zip", newer.getPath(), "b.zip", "http://example.com/b.zip", 1038091);
    }

    private ListView start() {
        return Robolectric.buildActivity(DownloadListActivity.class).setup().get().getListView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks a row and picks an item of the manage dialog (0 open, 1 delete, 2 send). */
    private static void choose(ListView list, int position, int item) {
        // Builds a row straight from the adapter and clicks it with that row's id to open the
        // manage dialog. Idling afterwards runs whatever the chosen item posted.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsNewestFirstAndDeletesAfterConfirmation() {
        ListView list = start();
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("b.zip", text(first, R.id.downloadTitle));
        assertEquals("http://example.com/b.zip", text(first, R.id.downloadDescription));
        // 1038091 is just under 1024 × 1024, about 0.99, and is shown to one decimal as 1.0. 1023
        // stays below 1024, so it is shown in plain bytes.
        assertEquals("1.0 Mbytes", text(first, R.id.downloadFileSize));
        assertEquals("application/zip", text(first, R.id.downloadMimeType));
        assertEquals(newer.getPath(), text(first, R.id.downloadDestination));
        assertFalse(text(first, R.id.downloadDate).isEmpty());
        assertEquals("1023 Bytes", text(list.getAdapter().getView(1, null, list), R.id.downloadFileSize));

        // Item 1 is delete. The negative button of the confirmation keeps the file.
        choose(list, 0, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(newer.exists());
        choose(list, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(newer.exists());
        assertEquals(1, list.getAdapter().getCount());
        // The provider holds only one record afterwards, so the confirmed delete removed both the
        // file and its row.
        try (Cursor c = cr.query(DownloadProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void opensAndSendsTheFileThroughTheFileProvider() {
        ListView list = start();
        // Row 1 is the older a.txt. Opening it starts ACTION_VIEW with the stored mime type and a
        // content URI that grants read permission, rather than a file path.
        choose(list, 1, 0);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        choose(list, 0, 2);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sending puts the same content URI into both the data and EXTRA_STREAM.
        assertEquals(send.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savingAgainAtTheSameDestinationKeepsOneRow() {
        // This uses b.zip's destination path with a new description. The count stays at 2, and the
        // existing first row now shows "again".
        DownloadProvider.store(cr, "http://example.com/b.zip", "application/zip", newer.getPath(), "b.zip", "again", 3);
        ListView list = start();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("again", text(list.getAdapter().getView(0, null, list), R.id.downloadDescription));
    }
}
