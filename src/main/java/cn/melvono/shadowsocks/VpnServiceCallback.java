package cn.melvono.shadowsocks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VpnServiceCallback extends IInterface {
    void onStateChanged(int i) throws RemoteException;

    /**
     * Receives state changes from the service. The descriptor and code 1 must match CallbackProxy.
     */
    public static abstract class CallbackStub extends Binder implements VpnServiceCallback {
        public CallbackStub() {
            attachInterface(this, "cn.melvono.shadowsocks.IVPNServiceCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only code 1 is dispatched to onStateChanged. The descriptor query is answered
            // directly, and any other code goes to Binder.
            if (i != 1) {
                if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                parcel2.writeString("cn.melvono.shadowsocks.IVPNServiceCallback");
                return true;
            }
            parcel.enforceInterface("cn.melvono.shadowsocks.IVPNServiceCallback");
            onStateChanged(parcel.readInt());
            parcel2.writeNoException();
            return true;
        }

        /**
         * Service-side proxy that sends a state int to the client's callback binder.
         */
        static final class CallbackProxy implements VpnServiceCallback {
            private IBinder remote;

            CallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final void onStateChanged(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("cn.melvono.shadowsocks.IVPNServiceCallback");
                    obtain.writeInt(i);
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
