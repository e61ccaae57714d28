/*
 * Carries a notice string from one process to another over Binder. The receiver extends Stub and
 * implements onNoticeMessage, while a sender gets an IRemoteCallback from Stub.asInterface. That
 * is either the Stub itself in the same process, or a Proxy that packs the call into a Parcel.
 * Both sides must use the same descriptor and transaction code, and the Proxy writes the token and
 * message in the order onTransact reads them.
 */
package com.syvitia.android.client.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteCallback extends IInterface {

    void onNoticeMessage(String message) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteCallback {

        private static final String DESCRIPTOR = "com.syvitia.android.client.aidl.IRemoteCallback";
        /**
         * Shared by Proxy.onNoticeMessage and onTransact; if only one side changes it, calls fall
         * through to super.onTransact.
         */
        static final int TRANSACTION_onNoticeMessage = 1;

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object, so
            // same-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof IRemoteCallback)) {
                return (IRemoteCallback) iInterface;
            } else {
                return new Proxy(binder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onNoticeMessage: {
                    // Rejects a Parcel whose leading token differs from the descriptor the Proxy
                    // writes first.
                    data.enforceInterface(DESCRIPTOR);
                    String msg = data.readString();
                    this.onNoticeMessage(msg);
                    // Records success so the Proxy's readException has nothing to rethrow.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flag);
        }

        private static class Proxy implements IRemoteCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onNoticeMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    // Flags 0 makes this a two-way call that waits until the receiver's onTransact
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_onNoticeMessage, data, reply, 0);
                    // Rethrows an exception the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both Parcels are recycled in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
