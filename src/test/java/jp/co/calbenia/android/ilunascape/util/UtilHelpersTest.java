/*
 * Small checks of static helpers: a CryptoUtility round trip with a 16-character key and IV,
 * DownloadUtils status text, UrlUtils newtab decoding and relative URL resolution, and BackupUtil
 * marking backup data as changed, as seen through Robolectric's BackupManager shadow.
 */
package jp.co.calbenia.android.ilunascape.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.backup.BackupManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilHelpersTest {
    @Test
    public void cryptoRoundTrip() throws Exception {
        String key = "0123456789abcdef", iv = "fedcba9876543210", text = "user@example.jp:パスワード";
        String enc = CryptoUtility.encrypt(key, iv, text);
        // Only inequality with the plain text is checked, never a fixed ciphertext.
        assertNotEquals(text, enc.trim());
        assertEquals(text, CryptoUtility.decrypt(key, iv, enc));
        // Empty text maps to empty text in both directions.
        assertEquals("", CryptoUtility.encrypt(key, iv, ""));
        assertEquals("", CryptoUtility.decrypt(key, iv, ""));
    }

    @Test
    public void downloadStatusText() {
        assertEquals("downloading", DownloadUtils.convertStatusDownloadingFile(DownloadManager.STATUS_RUNNING));
        assertEquals("pause", DownloadUtils.convertStatusDownloadingFile(DownloadManager.STATUS_PAUSED));
        // PENDING also counts as "pause", and any other status, even -1, gives "fail".
        assertEquals("pause", DownloadUtils.convertStatusDownloadingFile(DownloadManager.STATUS_PENDING));
        assertEquals("fail", DownloadUtils.convertStatusDownloadingFile(DownloadManager.STATUS_FAILED));
        assertEquals("fail", DownloadUtils.convertStatusDownloadingFile(-1));
    }

    @Test
    public void urls() {
        // The newtab: prefix is removed and the rest decoded. %2525 comes out as a single %, so it
        // is decoded twice here.
        assertEquals("http://example.jp/a?q=1&r=%", UrlUtils.convertContentUrlFromNewtab("newtab:http%3A%2F%2Fexample.jp%2Fa%3Fq%3D1%26r%3D%2525"));
        assertEquals("https://example.jp/", UrlUtils.convertContentUrlFromNewtab("newtab:https%3A%2F%2Fexample.jp%2F"));
        // A plus sign stays a plus and is not turned into a space.
        assertEquals("https://example.jp/?q=a+b", UrlUtils.convertContentUrlFromNewtab("newtab:https%3A%2F%2Fexample.jp%2F%3Fq%3Da+b"));
        // Text without the prefix is returned unchanged, and null gives null.
        assertEquals("http://example.jp/x", UrlUtils.convertContentUrlFromNewtab("http://example.jp/x"));
        assertNull(UrlUtils.convertContentUrlFromNewtab(null));
        // A relative name resolves against the base's directory. An empty base returns the name
        // unchanged, a base with no path gets a slash, a leading slash goes to the host's root,
        // and an absolute URL replaces the base.
        assertEquals("http://example.jp/dir/b.html", UrlUtils.getAbsoluteUrl("http://example.jp/dir/a.html", "b.html"));
        assertEquals("b.html", UrlUtils.getAbsoluteUrl("", "b.html"));
        assertEquals("http://example.jp/b.html", UrlUtils.getAbsoluteUrl("http://example.jp", "b.html"));
        assertEquals("http://example.jp/b.html", UrlUtils.getAbsoluteUrl("http://example.jp/dir/a.html", "/b.html"));
        assertEquals("https://other.example/", UrlUtils.getAbsoluteUrl("http://example.jp/dir/a.html", "https://other.example/"));
    }

    @Test
    public void backupDataChanged() {
        Context context = RuntimeEnvironment.getApplication();
        new BackupUtil(context).dataChanged();
        assertTrue(shadowOf(new BackupManager(context)).isDataChanged());
    }
}
