/*
 * Runs one download step from its argument: list and delete drive the running
 * DownloadListActivity's ListView and its alert dialogs through Robolectric's shadows, and any
 * other word is a URL or a local file that fetch downloads through a FileDownloadService built
 * with Robolectric. A local file is first served by serve on a loopback port, and that server is
 * stopped once the notification polling ends. The notification is polled every 50 ms, up to 600
 * times (about 30 s), until it is no longer ongoing, and then the provider's rows are printed
 * newest first.
 */
package jp.co.calbenia.android.ilunascape.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import jp.co.calbenia.android.ilunascape.activity.DownloadListActivity;
import jp.co.calbenia.android.ilunascape.download.FileDownloadService;
import jp.co.calbenia.android.ilunascape.download.IFileDownloadService;
import jp.co.calbenia.android.ilunascape.provider.DownloadProvider;

/**
 * The start's download step (older downloads):
 *   download URL|FILE   binds FileDownloadService as the old main screen does and downloads URL into
 *                       its download directory (a local FILE is served on 127.0.0.1 first); prints
 *                       the notification and the provider's rows
 *   download list       prints the rows the running DownloadListActivity shows
 *   download delete N   deletes row N there (Delete in its dialog, then OK) and prints what is left
 */
final class DownloadSteps {
  private static final int DOWNLOAD_ID = 20110901;
  private static final File DIR = new File(Environment.getExternalStorageDirectory(),
      "Android/data/jp.co.calbenia.android.ilunascape/downloads/");

  static void run(String arg, Activity running) throws Exception {
    String[] w = arg.split("\\s+");
    if (w[0].equals("list")) {
      list(running);
    } else if (w[0].equals("delete")) {
      delete(running, Integer.parseInt(w[1]));
    } else {
      fetch(w[0]);
    }
  }

  private static void fetch(String url) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server = null;
    if (!url.contains("://")) {
      File file = new File(url);
      server = serve(file);
      url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file.getName();
      System.out.println("serving " + file + " at " + url);
    }
    try {
      Intent bind = new Intent(FileDownloadService.BIND).setPackage(app.getPackageName());
      FileDownloadService service = Robolectric.buildService(FileDownloadService.class, bind).create().get();
      IFileDownloadService download = IFileDownloadService.Stub.asInterface(service.onBind(bind));
      PendingIntent contentIntent = PendingIntent.getActivity(app, 0, new Intent(app, DownloadListActivity.class),
          PendingIntent.FLAG_IMMUTABLE);
      download.startDownload(DOWNLOAD_ID, url, DIR + "/", URLUtil.guessFileName(url, null, null), null, contentIntent);
      NotificationManager nm = app.getSystemService(NotificationManager.class);
      Notification n = null;
      for (int i = 0; i < 600 && (n == null || (n.flags & Notification.FLAG_ONGOING_EVENT) != 0); i++) {
        Thread.sleep(50);
        n = shadowOf(nm).getNotification(DOWNLOAD_ID);
      }
      System.out.println("notification: " + (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    } finally {
      if (server != null) server.stop(0);
    }
    try (Cursor c = app.getContentResolver().query(DownloadProvider.CONTENT_URI, null, null, null, "lastmod DESC")) {
      while (c.moveToNext()) {
        File file = new File(c.getString(c.getColumnIndexOrThrow("destination")));
        System.out.println("provider row " + c.getLong(0) + ": " + c.getString(c.getColumnIndexOrThrow("title"))
            + ", " + c.getString(c.getColumnIndexOrThrow("mimetype")) + ", " + c.getInt(c.getColumnIndexOrThrow("total_bytes"))
            + " bytes, " + file + (file.isFile() ? " (on disk, " + file.length() + " bytes)" : " (not on disk)"));
      }
    }
  }

  /** Serves FILE on 127.0.0.1 at a free port (GET and HEAD, its probed content type). */
  static HttpServer serve(File file) throws java.io.IOException {
    byte[] body = Files.readAllBytes(file.toPath());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean head = exchange.getRequestMethod().equals("HEAD");
      String type = Files.probeContentType(file.toPath());
      if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
      exchange.sendResponseHeaders(200, head ? -1 : body.length);
      if (!head) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static void list(Activity running) {
    ListView list = ((ListActivity) running).getListView();
    ListAdapter adapter = list.getAdapter();
    System.out.println(running.getClass().getSimpleName() + " shows " + adapter.getCount() + " row(s)");
    for (int i = 0; i < adapter.getCount(); i++) {
      StringBuilder line = new StringBuilder("  row " + i + ":");
      ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
      for (int j = 0; j < row.getChildCount(); j++) {
        line.append(j == 0 ? " " : " | ").append(((TextView) row.getChildAt(j)).getText());
      }
      System.out.println(line);
    }
  }

  private static void delete(Activity running, int position) {
    ListView list = ((ListActivity) running).getListView();
    View row = list.getAdapter().getView(position, null, list);
    File file = new File(((TextView) row.findViewById(jp.co.calbenia.android.ilunascape.R.id.downloadDestination)).getText().toString());
    list.performItemClick(row, position, list.getAdapter().getItemId(position));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    ShadowLooper.idleMainLooper();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    System.out.println("deleted row " + position + ": " + file + (file.exists() ? " still on disk" : " gone from disk"));
    try (Cursor c = running.getContentResolver().query(DownloadProvider.CONTENT_URI, null, null, null, null)) {
      System.out.println("provider rows left: " + c.getCount());
    }
    list(running);
  }
}
