/*
 * Binder contract for state notifications pushed from the VPN service to a client. The stub
 * unpacks transaction 1 into onStateChanged with one int, and CallbackProxy packs that same int
 * for the remote side; both sides must use the same descriptor string and code.
 */
package cn.melvono.shadowsocks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VpnServiceCallback extends IInterface {
    void onStateChanged(int state) throws RemoteException;

    public static abstract class CallbackStub extends Binder implements VpnServiceCallback {
        public CallbackStub() {
            attachInterface(this, "cn.melvono.shadowsocks.IVPNServiceCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any code other than 1 or the descriptor query goes to Binder's default handling.
            if (code != 1) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("cn.melvono.shadowsocks.IVPNServiceCallback");
                return true;
            }
            // enforceInterface throws if the caller's token differs from this descriptor, so
            // mismatched peers fail before the int is read.
            data.enforceInterface("cn.melvono.shadowsocks.IVPNServiceCallback");
            onStateChanged(data.readInt());
            reply.writeNoException();
            return true;
        }

        static final class CallbackProxy implements VpnServiceCallback {
            private IBinder remote;

            CallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final void onStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.melvono.shadowsocks.IVPNServiceCallback");
                    data.writeInt(state);
                    // Flags 0 makes the call synchronous: it blocks until the remote handler
                    // replies, and readException rethrows any exception the reply reports.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
