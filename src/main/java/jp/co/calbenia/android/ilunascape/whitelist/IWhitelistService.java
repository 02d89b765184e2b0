/*
 * Defines the whitelist service's calls and carries them across processes with Binder. A client
 * wraps the service's IBinder with Stub.asInterface and calls the interface. The proxy writes an
 * interface token and the arguments into a Parcel. The service's Stub.onTransact checks the token,
 * reads the arguments back in the same order and calls its own implementation. Listeners travel as
 * binders, so the service can call them back with results.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * WhitelistService の Binder インタフェース. 結果は IWhitelistServiceListener に返る.
 */
public interface IWhitelistService extends IInterface {

    public abstract void addWhitelistServiceListener(IWhitelistServiceListener listener) throws RemoteException;

    public abstract void removeWhitelistServiceListener(IWhitelistServiceListener listener) throws RemoteException;

    /** Answered through onResultReceived(tabId, url, 1 or 0, unixTime). */
    public abstract void request(int tabId, String url, long unixTime) throws RemoteException;

    public abstract void updateList() throws RemoteException;

    public abstract class Stub extends Binder implements IWhitelistService
    {
        private static final String DESCRIPTOR = "jp.co.calbenia.android.ilunascape.whitelist.IWhitelistService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, the first code open to user calls. Proxy
         * and Stub route each call by these same constants.
         */
        static final int TRANSACTION_addWhitelistServiceListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_removeWhitelistServiceListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_updateList = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on its binder finds
            // it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IWhitelistService asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            }
            // In the same process the binder returns the Stub itself and calls skip parceling;
            // otherwise a Proxy forwards them.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof IWhitelistService))) {
                return (IWhitelistService)iin;
            }
            return new IWhitelistService.Stub.Proxy(binder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                // Answers a query for the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addWhitelistServiceListener: {
                    // Throws SecurityException when the token written by writeInterfaceToken does
                    // not equal DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is turned back into a listener, which is a proxy when it comes
                    // from another process.
                    addWhitelistServiceListener(IWhitelistServiceListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeWhitelistServiceListener: {
                    data.enforceInterface(DESCRIPTOR);
                    removeWhitelistServiceListener(IWhitelistServiceListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_request: {
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read in the order the proxy writes them: int, String,
                    // long.
                    int tabId = data.readInt();
                    String url = data.readString();
                    long unixTime = data.readLong();
                    request(tabId, url, unixTime);
                    // Writing no exception tells the proxy's readException there is nothing to
                    // rethrow.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateList: {
                    data.enforceInterface(DESCRIPTOR);
                    updateList();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWhitelistService {

            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public void addWhitelistServiceListener(IWhitelistServiceListener listener) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                // A null listener is sent as a null binder.
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_addWhitelistServiceListener, _data);
            }

            public void removeWhitelistServiceListener(IWhitelistServiceListener listener) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_removeWhitelistServiceListener, _data);
            }

            public void request(int tabId, String url, long unixTime) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(tabId);
                _data.writeString(url);
                _data.writeLong(unixTime);
                call(TRANSACTION_request, _data);
            }

            public void updateList() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_updateList, _data);
            }

            /**
             * Flag 0 makes a blocking two-way call, and readException rethrows any exception the
             * service wrote. Both parcels are recycled in every case, so callers must not touch
             * _data afterwards.
             */
            private void call(int code, Parcel _data) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
