/*
 * Unit checks of whitelist helpers: DomainNameResolver taking a domain from a URL,
 * WhitelistValueUtils' first-access flag and lastCreated, the AIDL listener's proxy carrying a
 * call across a Binder, and BaseDao's 14-digit timestamp and repeatable safeClose.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhitelistHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void domainNameIsTheShortestResolvableSuffix() {
        // "localhost" resolves without a network
        assertEquals("localhost", DomainNameResolver.resolveDomainNameFromUrl(Uri.parse("http://www.app.localhost/a")));
        // A bare localhost host gives null, and so does a URL with no host, such as about:blank.
        assertNull(DomainNameResolver.resolveDomainNameFromUrl(Uri.parse("http://localhost/")));
        assertNull(DomainNameResolver.resolveDomainNameFromUrl(Uri.parse("about:blank")));
    }

    @Test
    public void valueUtilsKeepFlags() {
        WhitelistValueUtils.WhitelistValueHolder fresh = WhitelistValueUtils.getValueHolder(context);
        // A fresh holder reports first access and a lastCreated of 0.
        assertTrue(fresh.isFirstAccess());
        assertEquals(0L, fresh.getLastCreated());
        // accessed returns true and clears the first-access flag, as the later holder shows;
        // saveLastCreated also returns true.
        assertTrue(WhitelistValueUtils.accessed(context));
        assertTrue(WhitelistValueUtils.saveLastCreated(context, 1700000000123L));
        WhitelistValueUtils.WhitelistValueHolder later = WhitelistValueUtils.getValueHolder(context);
        assertFalse(later.isFirstAccess());
        assertEquals(1700000000123L, later.getLastCreated());
    }

    @Test
    public void listenerCallCrossesTheBinder() throws RemoteException {
        Object[] got = new Object[4];
        IWhitelistServiceListener.Stub stub = new IWhitelistServiceListener.Stub() {
            @Override
            public void onResultReceived(int tabId, String url, int result, long checkTime) {
                got[0] = tabId; got[1] = url; got[2] = result; got[3] = checkTime;
            }
        };
        // a binder without the local interface, as a remote caller sees it
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Every transaction is passed to the stub, so what the proxy writes into the
                // Parcel is read back by the stub's own onTransact.
                return stub.onTransact(code, data, reply, flags);
            }
        };
        // Given the stub itself, asInterface returns that same object and skips marshalling.
        assertTrue(IWhitelistServiceListener.Stub.asInterface(stub) == stub);
        // Given the wrapper, asInterface finds no local interface and builds a proxy, so all four
        // arguments pass through a Parcel. The array holds boxed values, so checkTime must arrive
        // as the Long 99.
        IWhitelistServiceListener.Stub.asInterface(remote).onResultReceived(3, "http://example.jp/", 1, 99L);
        assertArrayEquals(new Object[] {3, "http://example.jp/", 1, 99L}, got);
    }

    @Test
    public void baseDaoDatesAndClose() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 2, 3, 4, 5);
        // The format is four-digit year, then month, day, hour, minute and second in two digits
        // each, read in the same default zone as the Calendar.
        assertEquals("20240102030405", BaseDao.getCurrentDateString(c.getTimeInMillis()));
        assertEquals(14, BaseDao.getCurrentDateString().length());
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        BaseDao dao = new BaseDao(context);
        // safeClose is called twice on the same cursor and once with null, and none of these calls
        // may throw; the cursor ends up closed.
        dao.safeClose(cursor);
        dao.safeClose(cursor);
        dao.safeClose(null);
        assertTrue(cursor.isClosed());
    }
}
