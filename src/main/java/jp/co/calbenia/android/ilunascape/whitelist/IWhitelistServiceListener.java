/*
 * Binder callback through which a tab id, URL, numeric result and check time are delivered across
 * processes. The Stub side unpacks incoming transactions and calls onResultReceived. Proxy packs
 * the same four values in the same order, and asInterface returns the local object when one is
 * registered.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * whiteList Service返却用リスナ .
 */
public interface IWhitelistServiceListener extends IInterface {
    
    public abstract void onResultReceived(int tabId, String url, int result, long checkTime) throws RemoteException;
    
    public abstract class Stub extends Binder implements IWhitelistServiceListener
    {
        private static final String DESCRIPTOR = "jp.co.calbenia.android.ilunascape.whitelist.IWhitelistServiceListener";
        
        static final int TRANSACTION_onResultReceived = IBinder.FIRST_CALL_TRANSACTION;
        
        public Stub()
        {
            // Registers this object so queryLocalInterface finds it for callers in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }
        
        public static IWhitelistServiceListener asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            }
            // A local match is returned directly, so calls within one process skip parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof IWhitelistServiceListener))) {
                return (IWhitelistServiceListener)iin;
            }
            return new IWhitelistServiceListener.Stub.Proxy(binder);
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
                // Answers the framework's query for the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResultReceived: {
                    // Rejects a transaction whose token differs from the one the Proxy wrote with
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    // Values are read in exactly the order Proxy writes them (int, String, int,
                    // long), and both sides must change together.
                    int tabId = data.readInt();
                    String url = data.readString();
                    int result = data.readInt();
                    long checkTime = data.readLong();
                    onResultReceived(tabId, url, result, checkTime);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unrecognised codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IWhitelistServiceListener {
            
            private IBinder mRemote;
            
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            
            public IBinder asBinder()
            {
                return mRemote;
            }
            
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            
            public void onResultReceived(int tabId, String url, int result, long checkTime) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(tabId);
                    _data.writeString(url);
                    _data.writeInt(result);
                    _data.writeLong(checkTime);
                    // A flags value of 0 makes the call wait for the reply, so readException can
                    // rethrow an exception the remote side reported.
                    mRemote.transact(Stub.TRANSACTION_onResultReceived, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The Parcels are recycled in the finally so they return to the pool even when
                    // the transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
