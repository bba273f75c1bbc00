package cn.melvono.shadowsocks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the VPN service. Stub and proxy must agree on the descriptor string and on
 * the transaction codes: 1 getState, 2 setMode, 3 stopVpn, 4 registerCallback, 5 setProfile.
 */
public interface VpnServiceInterface extends IInterface {
    int getState() throws RemoteException;

    void registerCallback(String str, VpnServiceCallback vpnServiceCallback) throws RemoteException;

    void setMode(int i) throws RemoteException;

    void setProfile(String str) throws RemoteException;

    void stopVpn() throws RemoteException;

    public static abstract class VpnServiceStub extends Binder implements VpnServiceInterface {
        public VpnServiceStub() {
            attachInterface(this, "cn.melvono.shadowsocks.IVPNService");
        }

        /**
         * Within the same process this returns the local object and skips parceling; otherwise it
         * wraps the binder in a proxy. A null binder gives null.
         */
        public static VpnServiceInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("cn.melvono.shadowsocks.IVPNService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof VpnServiceInterface)) {
                return new VpnServiceProxy(iBinder);
            }
            return (VpnServiceInterface) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // For this code the stub answers with its descriptor string and does not dispatch.
            if (i != 1598968902) {
                switch (i) {
                    case 1:
                        // This check rejects a call whose token does not match the descriptor, so
                        // every proxy method writes that token first.
                        parcel.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        int state = getState();
                        parcel2.writeNoException();
                        parcel2.writeInt(state);
                        return true;
                    case 2:
                        parcel.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        setMode(parcel.readInt());
                        parcel2.writeNoException();
                        return true;
                    case 3:
                        parcel.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        stopVpn();
                        parcel2.writeNoException();
                        return true;
                    case 4: {
                        parcel.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        // Fields are read in the order the proxy writes them, the string first and
                        // then the binder.
                        String str = parcel.readString();
                        IBinder iBinder = parcel.readStrongBinder();
                        VpnServiceCallback vpnServiceCallback;
                        // A null binder stands for no callback, matching a proxy that was given a
                        // null callback.
                        if (iBinder == null) {
                            vpnServiceCallback = null;
                        } else {
                            IInterface queryLocalInterface = iBinder.queryLocalInterface("cn.melvono.shadowsocks.IVPNServiceCallback");
                            vpnServiceCallback = queryLocalInterface != null && queryLocalInterface instanceof VpnServiceCallback
                                    ? (VpnServiceCallback) queryLocalInterface
                                    : new VpnServiceCallback.CallbackStub.CallbackProxy(iBinder);
                        }
                        registerCallback(str, vpnServiceCallback);
                        parcel2.writeNoException();
                        return true;
                    }
                    case 5:
                        parcel.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        setProfile(parcel.readString());
                        parcel2.writeNoException();
                        return true;
                    default:
                        // Unknown codes go to Binder's default handling.
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString("cn.melvono.shadowsocks.IVPNService");
                return true;
            }
        }

        /**
         * Client-side proxy. Each call writes its arguments in the order the stub reads them,
         * makes a blocking transact, and recycles both parcels even on failure.
         */
        private static final class VpnServiceProxy implements VpnServiceInterface {
            private IBinder remote;

            VpnServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final int getState() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    this.remote.transact(1, obtain, obtain2, 0);
                    // This rethrows an exception that the service wrote into the reply.
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final void setMode(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    obtain.writeInt(i);
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final void setProfile(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    obtain.writeString(str);
                    this.remote.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final void registerCallback(String str, VpnServiceCallback vpnServiceCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    obtain.writeString(str);
                    IBinder iBinder = null;
                    if (vpnServiceCallback != null) {
                        iBinder = vpnServiceCallback.asBinder();
                    }
                    obtain.writeStrongBinder(iBinder);
                    this.remote.transact(4, obtain, obtain2, 0);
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

            @Override
            public final void stopVpn() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
