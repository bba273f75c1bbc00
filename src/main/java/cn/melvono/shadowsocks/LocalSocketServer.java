/*
 * Serves the protect socket for a ProtectServer on its own thread. It binds a filesystem Unix
 * socket at protectPath, sets bit 2 of statusFlags, releases startedSignal, then accepts clients
 * and hands each to a four-thread pool as a ProtectConnection. On any exit it stops the pool,
 * releases startedSignal again and clears bit 2.
 */
package cn.melvono.shadowsocks;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

final class LocalSocketServer implements Runnable {
    private final ProtectServer protectServer;
    private final Semaphore startedSignal;

    LocalSocketServer(ProtectServer protectServer, Semaphore startedSignal) {
        this.protectServer = protectServer;
        this.startedSignal = startedSignal;
    }

    @Override
    public final void run() {
        ExecutorService protectService = Executors.newFixedThreadPool(4);
        try {
            LocalSocket localSocket = new LocalSocket();
            try {
                localSocket.bind(new LocalSocketAddress(protectServer.protectPath,
                        LocalSocketAddress.Namespace.FILESYSTEM));
                LocalServerSocket localServerSocket = new LocalServerSocket(localSocket.getFileDescriptor());
                try {
                    synchronized (protectServer) {
                        protectServer.statusFlags |= 2;
                    }
                    // Released only after binding and setting the flag, so a waiter wakes to a
                    // listening server.
                    startedSignal.release();
                    // The stop flag is checked only between accepts, so setting it takes effect
                    // after the next client arrives or accept fails.
                    while (!protectServer.stopped) {
                        LocalSocket socket = localServerSocket.accept();
                        protectService.execute(protectServer.new ProtectConnection(socket));
                    }
                } finally {
                    localServerSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    localSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            protectService.shutdownNow();
            // This second release keeps a waiter from blocking forever when binding fails before
            // the first release.
            startedSignal.release();
            synchronized (protectServer) {
                byte flags = protectServer.statusFlags;
                flags &= ~2;
                protectServer.statusFlags = flags;
            }
        }
    }
}
