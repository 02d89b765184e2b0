/*
 * Tests the download service end to end under Robolectric. A JDK HttpServer on a loopback port
 * answers each path with a status and Content-Type chosen by its first segment. The service is
 * bound through its BIND intent and told to download, and the test polls the notification manager
 * until the notice is no longer ongoing. It then checks the file on disk, the row in
 * DownloadProvider, the final notice's text, flags and intent, and the DONE broadcast. serve runs
 * before each test and stop after it, so each test gets a fresh server on a new port, and base is
 * valid only once serve has run.
 */
package jp.co.calbenia.android.ilunascape.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.calbenia.android.ilunascape.activity.DownloadListActivity;
import jp.co.calbenia.android.ilunascape.provider.DownloadProvider;

/** FileDownloadService bound as the old main screen binds it, downloading from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {
    /**
     * Every found path serves these same 14 bytes, so a saved file is compared against BODY and
     * total_bytes against its length.
     */
    private static final byte[] BODY = "hello download".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is handed this directory with a trailing slash; the failure test looks one level
     * above it to check that a name starting with ../ cannot escape.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/jp.co.calbenia.android.ilunascape/downloads");
    private HttpServer server;
    private String base;
    private PendingIntent contentIntent;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /<type>/<name>: 200 with that Content-Type ("none": no such header); /missing/...: 404
        server.createContext("/", exchange -> {
            // Example: "/application_pdf/report.pdf" splits into "", "application_pdf" and
            // "report.pdf", so element 1 with its underscore turned into a slash gives
            // "application/pdf".
            String type = exchange.getRequestURI().getPath().split("/")[1].replace('_', '/');
            boolean found = !type.equals("missing");
            // The charset parameter is always appended, so a test can check that the service keeps
            // only the bare type.
            if (found && !type.equals("none")) exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 makes HttpServer send no body, which is the case for HEAD replies and
            // for 404s; every other reply carries exactly BODY.length bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : BODY.length);
            if (found && !head) exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The PendingIntent is built once per test so the success test can check with assertSame
        // that the service passes on this very object. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        contentIntent = PendingIntent.getActivity(app, 0, new Intent(app, DownloadListActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Binds the service by its BIND action, starts the download and waits for the final notice. */
    private Notification download(String path, String filename, String mimetype) throws Exception {
        // setPackage makes the intent explicit for this app, and the same intent goes to both
        // buildService and onBind.
        Intent bind = new Intent(FileDownloadService.BIND).setPackage(app.getPackageName());
        FileDownloadService service = Robolectric.buildService(FileDownloadService.class, bind).create().get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Clearing the id first stops a notice left by an earlier download in the same test from
        // being taken as this one's final notice; the failure test downloads twice under one id.
        nm.cancel(20110901);
        // The arguments are the notification id, the source URL, the directory with a trailing
        // slash, the caller's file name, a type (null lets the server's answer decide) and the
        // intent the final notice opens.
        IFileDownloadService.Stub.asInterface(service.onBind(bind))
                .startDownload(20110901, base + path, dir + "/", filename, mimetype, contentIntent);
        // Polls at most 400 times at 50 ms, about 20 seconds. A notice still flagged ONGOING is
        // taken as progress, so the first notice without the flag is the result.
        for (int i = 0; i < 400; i++) {
            Notification n = shadowOf(nm).getNotification(20110901);
            if (n != null && (n.flags & Notification.FLAG_ONGOING_EVENT) == 0) return n;
            Thread.sleep(50);
        }
        // fail always throws, so the return below it is never reached.
        fail("no final notification");
        return null;
    }

    private static String text(Notification n) {
        // Returns the content text of the notice from its EXTRA_TEXT extra.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Cursor rows() {
        // Queries every row, with no projection, selection or order; callers close the cursor with
        // try-with-resources.
        return app.getContentResolver().query(DownloadProvider.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void downloadsToDiskRecordsTheRowAndNotifies() throws Exception {
        Notification done = download("application_pdf/report.pdf", "report.pdf", null);

        File file = new File(dir, "report.pdf");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded report.pdf", text(done));
        // assertSame requires the very same PendingIntent object, not just an equal one.
        assertSame(contentIntent, done.contentIntent);
        // With FLAG_AUTO_CANCEL the notice goes away when it is tapped.
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        try (Cursor c = rows()) {
            assertTrue(c.moveToFirst());
            assertEquals("report.pdf", c.getString(c.getColumnIndexOrThrow("title")));
            // The description column holds the full source URL.
            assertEquals(base + "application_pdf/report.pdf", c.getString(c.getColumnIndexOrThrow("description")));
            assertEquals("application/pdf", c.getString(c.getColumnIndexOrThrow("mimetype")));
            assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndexOrThrow("destination")));
            assertEquals(BODY.length, c.getInt(c.getColumnIndexOrThrow("total_bytes")));
        }
        // Only the first broadcast is checked, and its action must be the service's DONE.
        assertEquals(FileDownloadService.DONE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void serverTypeNamesTheFileWhenItAnswersTheHead() throws Exception {
        // The caller's "page" and type give way to the server's type, without its parameters.
        download("text_html/get", "page", "application/octet-stream");
        try (Cursor c = rows()) {
            assertTrue(c.moveToFirst());
            assertEquals("text/html", c.getString(c.getColumnIndexOrThrow("mimetype")));
            assertTrue(new File(c.getString(c.getColumnIndexOrThrow("destination"))).isFile());
            // The title is the URL's last segment "get" with an extension for text/html added. The
            // destination's name is not fixed here; the test only checks that the file exists.
            assertEquals("get.html", c.getString(c.getColumnIndexOrThrow("title")));
        }
    }

    @Test
    public void failuresNotifyWithTheCallersNameAndRecordNothing() throws Exception {
        // A 404 fails the download, and the notice still uses the caller's file name.
        assertEquals("Download of gone.bin failed", text(download("missing/gone.bin", "gone.bin", "application/zip")));
        // Without a type the caller's name stays, and one leading out of the directory is refused.
        assertEquals("Download of ../escape.txt failed", text(download("none/escape.txt", "../escape.txt", null)));
        // The server answers "none" paths with 200 and no type, so the refusal of "../escape.txt"
        // is what keeps the file out of the directory's parent.
        assertFalse(new File(dir.getParentFile(), "escape.txt").exists());
        try (Cursor c = rows()) {
            // Neither failure may leave a row.
            assertEquals(0, c.getCount());
        }
        // No broadcast is sent at all, so DONE belongs only to a finished download.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
