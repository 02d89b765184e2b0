package jp.co.calbenia.android.ilunascape.download;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of {@link FileDownloadService}, in the form aidl generates for
 * <pre>
 * interface IFileDownloadService {
 *     void startDownload(int id, String uri, String dir, String filename, String mimetype, in PendingIntent contentIntent);
 * }
 * </pre>
 * The service runs in the app's own process, so its binder is always the local Stub.
 */
public interface IFileDownloadService extends IInterface {

    /**
     * Downloads uri into dir (ending in "/") as filename, showing notification id; tapping the
     * notification sends contentIntent.
     */
    void startDownload(int id, String uri, String dir, String filename, String mimetype,
            PendingIntent contentIntent) throws RemoteException;

    abstract class Stub extends Binder implements IFileDownloadService {
        private static final String DESCRIPTOR = "jp.co.calbenia.android.ilunascape.download.IFileDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFileDownloadService asInterface(IBinder binder) {
            return binder == null ? null : (IFileDownloadService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
