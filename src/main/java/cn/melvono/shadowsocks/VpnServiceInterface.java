/*
 * Defines the client-facing operations of the VPN service and their Binder marshalling. A client
 * passes the service binder to asInterface, which hands back the service object itself when it
 * lives in the same process and a VpnServiceProxy otherwise. Each proxy method writes the
 * descriptor token and its arguments, sends a fixed code and reads the reply; VpnServiceStub's
 * onTransact reads the same values in the same order and calls the matching abstract method.
 * registerCallback passes a VpnServiceCallback binder so the service can later call back into the
 * client.
 */
package cn.melvono.shadowsocks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the VPN service. Stub and proxy must agree on the descriptor string and on
 * the transaction codes: 1 getState, 2 startVpn, 3 stopVpn, 4 registerCallback, 5 unregisterCallback.
 */
public interface VpnServiceInterface extends IInterface {
    int getState() throws RemoteException;

    /**
     * name keys the registration, and unregisterCallback takes only the name, so the same name
     * must be used to remove it.
     */
    void registerCallback(String name, VpnServiceCallback callback) throws RemoteException;

    void startVpn(int profileId) throws RemoteException;

    void unregisterCallback(String name) throws RemoteException;

    void stopVpn() throws RemoteException;

    public static abstract class VpnServiceStub extends Binder implements VpnServiceInterface {
        public VpnServiceStub() {
            attachInterface(this, "cn.melvono.shadowsocks.IVPNService");
        }

        /**
         * A null binder yields null instead of a proxy.
         */
        public static VpnServiceInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface returns the object attached by the stub constructor only when
            // the binder is local, and calls on it then skip parceling; a remote binder returns
            // null and gets wrapped in a proxy.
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
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        data.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        // The no-exception marker must be written before the int, because the
                        // proxy's readException consumes it before reading the state.
                        int state = getState();
                        reply.writeNoException();
                        reply.writeInt(state);
                        return true;
                    case 2:
                        data.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        startVpn(data.readInt());
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        stopVpn();
                        reply.writeNoException();
                        return true;
                    // Reads the name, then the binder, in the order the proxy's registerCallback
                    // writes them. A null binder registers a null callback, a local one is used
                    // directly, and a remote one is wrapped in CallbackProxy so the service's
                    // calls go back across the process boundary.
                    case 4: {
                        data.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        String name = data.readString();
                        IBinder iBinder = data.readStrongBinder();
                        VpnServiceCallback callback;
                        if (iBinder == null) {
                            callback = null;
                        } else {
                            IInterface queryLocalInterface = iBinder.queryLocalInterface("cn.melvono.shadowsocks.IVPNServiceCallback");
                            callback = queryLocalInterface != null && queryLocalInterface instanceof VpnServiceCallback
                                    ? (VpnServiceCallback) queryLocalInterface
                                    : new VpnServiceCallback.CallbackStub.CallbackProxy(iBinder);
                        }
                        registerCallback(name, callback);
                        reply.writeNoException();
                        return true;
                    }
                    case 5:
                        data.enforceInterface("cn.melvono.shadowsocks.IVPNService");
                        unregisterCallback(data.readString());
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes go to Binder's default handling, which reports them as not
                        // handled.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // INTERFACE_TRANSACTION is answered with the descriptor so that peers can identify
                // this interface.
                reply.writeString("cn.melvono.shadowsocks.IVPNService");
                return true;
            }
        }

        /**
         * Client side for a remote binder; it keeps no state beyond the binder, so every call is a
         * separate blocking transaction.
         */
        private static final class VpnServiceProxy implements VpnServiceInterface {
            private IBinder remote;

            VpnServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    // Flags 0 makes the transaction wait for the reply; readException throws if
                    // the stub side reported an exception, otherwise it skips the marker so
                    // readInt gets the state.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void startVpn(int profileId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    // This int is what the stub reads back as the profile id passed to startVpn.
                    data.writeInt(profileId);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregisterCallback(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    data.writeString(name);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void registerCallback(String name, VpnServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    data.writeString(name);
                    IBinder iBinder = null;
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    // writeStrongBinder accepts null, so a null callback travels as a null binder
                    // and the stub registers null.
                    data.writeStrongBinder(iBinder);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                // Returning the remote binder lets this proxy be parceled onward and still reach
                // the service itself.
                return this.remote;
            }

            @Override
            public final void stopVpn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.melvono.shadowsocks.IVPNService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
