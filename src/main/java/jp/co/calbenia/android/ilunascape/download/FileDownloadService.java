/*
 * A bound service that downloads one URL per request on its own thread. It posts an ongoing
 * notification, then a HEAD request settles the MIME type and file name. A GET then streams the
 * body into a file inside the requested directory. On success the file is recorded through
 * DownloadProvider, the notification is replaced by a success message and DONE is broadcast. Any
 * exception along the way is logged and replaces the notification with a failure message instead.
 * All notifications for a request share the caller's id, so each one replaces the last.
 */
package jp.co.calbenia.android.ilunascape.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.provider.DownloadProvider;
import jp.co.calbenia.android.ilunascape.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FileDownloadService extends Service {

    public static final String BIND = "jp.co.calbenia.android.ilunascape.download.FileDownloadService.BIND";

    /**
     * Broadcast action sent only after a download has been stored, so listeners can refresh their
     * lists.
     */
    public static final String DONE = "jp.co.calbenia.android.ilunascape.download.FileDownloadService.DONE";

    /**
     * Every bind gets the same stub, whatever the intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }

    /**
     * Binder implementation handed to clients. Each startDownload call starts its own thread with
     * no queue, so concurrent calls run in parallel.
     */
    private final IFileDownloadService.Stub stub = new IFileDownloadService.Stub() {

        @Override
        public void startDownload(final int id, final String uri, final String dir, final String filename,
                final String mimetype, final PendingIntent contentIntent) throws RemoteException {
            // Download on a separate thread so the caller returns immediately
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Posted before any network work, so the user sees progress even while the
                        // HEAD request is pending.
                        sendNotification(id,
                                true,
                                R.drawable.icon,
                                getString(R.string.download_running),
                                contentIntent);

                        TypeAndNameResult resolved = resolveFileName(uri, filename, mimetype);
                        // A non-200 GET response gives a null stream here, and the download then
                        // ends in the failure notification.
                        BufferedInputStream in = new BufferedInputStream(
                                fetchServerData(new URI(uri)), 1024);
                        byte data[] = new byte[1024];
                        int count;
                        File directory = new File(dir);
                        // The mkdirs result is ignored. A directory that cannot be created makes
                        // the FileOutputStream constructor throw, which leads to the failure path.
                        directory.mkdirs();
                        // The server-derived name is checked so the file cannot land outside dir.
                        File file = resolveChildFile(directory, resolved.filename);

                        // The file is created, or an existing one truncated, before the first byte
                        // is read.
                        FileOutputStream out = new FileOutputStream(file);
                        int totalSize = 0;
                        // A failed read or write removes the partial file; both streams are closed
                        // either way.
                        try {
                            while (-1 != (count = in.read(data))) {
                                totalSize += count;
                                out.write(data, 0, count);
                            }
                        } catch (IOException e) {
                            file.delete();
                            throw e;
                        } finally {
                            out.close();
                            in.close();
                        }
                        // Runs after both streams are closed, so totalSize is the final byte
                        // count.
                        DownloadProvider.store(getContentResolver(), uri, resolved.mimetype, file
                                .getAbsolutePath(), resolved.filename, uri, totalSize);
                        // Same id as the ongoing notification, so it replaces it.
                        sendNotification(id,
                                false,
                                R.drawable.icon,
                                getString(R.string.download_success, resolved.filename),
                                contentIntent);
                        sendBroadcast(new Intent(DONE));
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                        e.printStackTrace();
                        // Uses the caller's filename, because resolved may not exist if the
                        // failure came before or during resolution.
                        sendNotification(id,
                                false,
                                R.drawable.icon,
                                getString(R.string.download_unsuccessful, filename),
                                contentIntent);
                    }
                }

                // Starts from the caller's name and type. Any failure, network or otherwise,
                // returns whatever had been resolved so far rather than throwing.
                private TypeAndNameResult resolveFileName(String uri, String filename, String mimetype) {
                    String fname = filename;
                    String mtype = mimetype;
                    try {
                        DefaultHttpClient client = new DefaultHttpClient();
                        // A fixed mobile browser user agent is sent with the HEAD request.
                        HttpProtocolParams.setUserAgent(client.getParams(), "Mozilla/5.0 (Linux; U; Android 2.1-update1; ja-jp; HTCX06HT Build/ERE27) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
                        HttpHead request = new HttpHead(uri);
                        try {
                            HttpResponse response = client.execute(request);
                            // Only a 200 response may replace the caller's MIME type.
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                Header header = response.getFirstHeader("Content-Type");
                                if (header != null) {
                                    mtype = header.getValue();

                                    // Drops parameters, e.g. "text/html; charset=UTF-8" becomes
                                    // "text/html".
                                    int semicolonIndex = mtype.indexOf(';');
                                    if (semicolonIndex != -1) {
                                        mtype = mtype.substring(0, semicolonIndex);
                                    }
                                }
                            }
                        } catch (IllegalArgumentException ex) {
                            // Aborting releases the connection. The caller's values then remain in
                            // place.
                            request.abort();
                        } catch (IOException ex) {
                            request.abort();
                        } finally {
                            client.close();
                        }

                        // With no type from either the caller or the server, the caller's filename
                        // is kept unchanged.
                        if (mtype != null) {
                            // Clean up the MIME type as the downloaded file
                            // will adopt the MIME type.
                            if (mtype.equalsIgnoreCase("text/plain")
                                    || mtype.equalsIgnoreCase("application/octet-stream")) {
                                // Generic types are replaced by a guess from the URL extension,
                                // e.g. ".../song.mp3" gives "mp3" and then "audio/mpeg". An
                                // unknown extension leaves mtype null.
                                String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
                                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                mtype = mimeTypeMap.getMimeTypeFromExtension(extension);
                            }
                            // Whenever a type is known, this name, built from the URL path and the
                            // type, replaces the caller's filename.
                            fname = URLUtil.guessFileName(uri, null, mtype);
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    return new TypeAndNameResult(fname, mtype);
                }
            }).start();
        }
    };

    /**
     * Resolves both paths canonically and requires the child to sit under dir. For example, dir
     * "/sdcard/dl" with name "../x" resolves to "/sdcard/x" and throws IOException.
     */
    private static File resolveChildFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/sdcard/dl2/x" from passing the prefix
        // test for "/sdcard/dl".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Immutable pair returned by resolveFileName. Either field may be null.
     */
    private class TypeAndNameResult {
        TypeAndNameResult(String filename, String mimetype) {
            this.filename = filename;
            this.mimetype = mimetype;
        }

        final String filename;

        final String mimetype;
    }
    
  /**
   * Issues a GET with a fresh client. On 200 it returns the body stream, which the caller must
   * close.
   */
  public static InputStream fetchServerData(URI uri) throws ClientProtocolException, IOException {
  	HttpGet request = new HttpGet(uri);
 
  	HttpParams params = new BasicHttpParams();
  	HttpClient client = new DefaultHttpClient(params);

  	HttpResponse response = client.execute(request);
  	InputStream data = null;

  	StatusLine status = response.getStatusLine();

  	// Any status other than 200 yields null instead of a stream, and the connection is closed.
  	if (status.getStatusCode()!=HttpStatus.SC_OK) {
  	    // Shuts down the connection manager, since no stream will be handed back to consume the
  	    // response.
  	    client.getConnectionManager().shutdown();
  	    data = null;
  	} else {
  		HttpEntity entity = response.getEntity();
  		data = entity.getContent();
  	}
  	return data;
  }
    
    /**
     * Builds and posts a notification on the low-importance "downloads" channel with the app name
     * as title and text as both ticker and body.
     */
    public void sendNotification(int id, boolean ongoing, int icon, String text, PendingIntent intent) {
        // Set the icon, scrolling text and timestamp
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Set the info for the views that show in the notification panel, on the downloads channel.
        String contentTitle = getString(R.string.app_name);
        // Called on every notification, so the channel exists before the first post.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "downloads", NotificationManagerCompat.IMPORTANCE_LOW).setName(contentTitle).build());
        Notification notification = new NotificationCompat.Builder(this, "downloads").setSmallIcon(icon)
                .setTicker(text).setWhen(System.currentTimeMillis()).setContentTitle(contentTitle)
                .setContentText(text).setContentIntent(intent).build();
        // These assignments replace all flags set by the builder. Ongoing notifications cannot be
        // swiped away, and finished ones disappear when tapped.
        if(ongoing) {
            notification.flags = Notification.FLAG_ONGOING_EVENT;
        } else  { 
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }

        // Send the notification.
        notificationManager.notify(id, notification);
    }
}
