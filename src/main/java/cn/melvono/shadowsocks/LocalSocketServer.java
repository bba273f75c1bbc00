package cn.melvono.shadowsocks;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Binds protectPath as a filesystem local socket and hands each accepted client to a pool of four
 * threads.
 */
final class LocalSocketServer implements Runnable {
    private final ProtectServer protectServer;
    private final Semaphore startedSignal;

    LocalSocketServer(ProtectServer protectServer, Semaphore startedSignal) {
        this.protectServer = protectServer;
        this.startedSignal = startedSignal;
    }

    @Override
    public final void run() {
        ProtectServer server = this.protectServer;
        Semaphore signal = this.startedSignal;
        ExecutorService protectService = Executors.newFixedThreadPool(4);
        try {
            LocalSocket localSocket = new LocalSocket();
            try {
                localSocket.bind(new LocalSocketAddress(server.protectPath,
                        LocalSocketAddress.Namespace.FILESYSTEM));
                LocalServerSocket localServerSocket = new LocalServerSocket(localSocket.getFileDescriptor());
                try {
                    synchronized (server) {
                        server.statusFlags |= 2;
                    }
                    // Signals the waiting starter once listening. The finally below releases
                    // again, so a bind failure also wakes it.
                    signal.release();
                    // stopped is only checked between accepts, so the loop ends after the next
                    // connection arrives.
                    while (!server.stopped) {
                        LocalSocket socket = localServerSocket.accept();
                        protectService.execute(server.new ProtectConnection(socket));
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
            // Interrupts handlers still running and clears mask 2 however the loop ended.
            protectService.shutdownNow();
            signal.release();
            synchronized (server) {
                byte flags = server.statusFlags;
                flags &= ~2;
                server.statusFlags = flags;
            }
        }
    }
}
