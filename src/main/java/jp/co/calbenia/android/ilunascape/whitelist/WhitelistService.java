/*
 * Bound service that answers whitelist lookups for browser tabs and starts downloads of the list.
 * Clients bind, register an IWhitelistServiceListener, then call request. request reduces the URL
 * to its domain, looks it up through WhitelistProviderAccessor and broadcasts 1 or 0 to every
 * registered listener instead of returning the answer. updateList starts a GetWhitelistThread held
 * in a static field shared by all instances. Both updateList and fireResult lock the stub object,
 * so a broadcast and a thread start never run at once.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import jp.co.calbenia.android.ilunascape.util.ConnectivityUtils;
import jp.co.calbenia.android.ilunascape.util.Logger;
import jp.co.calbenia.android.ilunascape.whitelist.entity.Whitelist;

public class WhitelistService extends Service {

	private WhitelistProviderAccessor mAccessor;

	private static GetWhitelistThread mWhitelistThread;

	public static final String BIND = "jp.co.calbenia.android.ilunascape.whitelist.WhitelistService.BIND";

	/**
	 * RemoteCallbackList drops a listener on its own when the listener's process dies.
	 */
	private RemoteCallbackList<IWhitelistServiceListener> listeners = new RemoteCallbackList<IWhitelistServiceListener>();

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.traceLog();
		mAccessor = new WhitelistProviderAccessor(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return stub;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private final IWhitelistService.Stub stub = new IWhitelistService.Stub() {

		@Override
		public void addWhitelistServiceListener(IWhitelistServiceListener listener)
				throws RemoteException {
			listeners.register(listener);
		}

		@Override
		public void removeWhitelistServiceListener(IWhitelistServiceListener listener)
				throws RemoteException {
			listeners.unregister(listener);
		}

		@Override
		public void request(int tabId, String url, long unixTime) throws RemoteException {
			final String domain = DomainNameResolver.resolveDomainNameFromUrl(Uri.parse(url));
			final Whitelist white = mAccessor.getOneWhitelistByDomain(domain);
			// The result carries tabId and unixTime back so each listener can match it to the tab
			// and the request it made.
			int hasWhitelist = white != null ? 1 : 0;

			fireResult(tabId, url, hasWhitelist, unixTime);
		}

		@Override
		public synchronized void updateList(){
			// A request is ignored while offline or while a previous download thread is still
			// alive; the check and the start are one step for calls on different binder threads.
			if (!ConnectivityUtils.isNotConnected(WhitelistService.this)) {
				if (mWhitelistThread == null || !mWhitelistThread.isAlive()) {
					mWhitelistThread = new GetWhitelistThread(WhitelistService.this);
					mWhitelistThread.start();
				}
			}
		}

		private void fireResult(int tabId, String url, int hasWhitelist, long unixTime) {
			synchronized (this) {
				try {
					// beginBroadcast must always be paired with finishBroadcast, hence the finally
					// block. An exception from one listener ends the loop, so the listeners after
					// it get no result for this request.
					final int numListeners = listeners.beginBroadcast();
					for (int i = 0; i < numListeners; i++) {
						final IWhitelistServiceListener broadcastItem = listeners.getBroadcastItem(i);
						broadcastItem.onResultReceived(tabId, url, hasWhitelist, unixTime);
					}
				} catch (Exception ex) {
					Logger.e("couldn't fire broadcast:" + ex.getMessage());
				}finally {
					try {
						listeners.finishBroadcast();
					} catch (Exception e) {
					}
				}
			}
		}
	};

}
