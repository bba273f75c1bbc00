/*
 * Keeps an external command running from filesDir with stderr merged into stdout, storing each
 * started Process in the ProtectServer and setting bit 4 of statusFlags. After each start attempt
 * it releases startedSignal, waits for the process to exit, then starts it again. When the loop
 * ends it releases the semaphore once more and clears bit 4 under the ProtectServer lock.
 */
package cn.melvono.shadowsocks;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

final class ProcessRunner implements Runnable {
    private final ProtectServer protectServer;
    private final List<String> command;
    private final Semaphore startedSignal;

    ProcessRunner(ProtectServer protectServer, List<String> command, Semaphore startedSignal) {
        this.protectServer = protectServer;
        this.command = command;
        this.startedSignal = startedSignal;
    }

    @Override
    public final void run() {
        // Restart the process until stopped; an exit within one second stops the loop.
        while (!protectServer.stopped) {
            long startTime = System.currentTimeMillis();
            try {
                ProcessBuilder builder = new ProcessBuilder(command);
                builder.redirectErrorStream(true);
                builder.directory(protectServer.filesDir);
                protectServer.process = builder.start();
                synchronized (protectServer) {
                    byte flags = protectServer.statusFlags;
                    flags |= 4;
                    protectServer.statusFlags = flags;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Released after every attempt, success or not, so a waiter is woken even when start
            // throws.
            startedSignal.release();
            try {
                Process process = protectServer.process;
                if (process != null) {
                    protectServer.process.waitFor();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A failed start returns almost at once, so it also ends the loop. For example, an
            // exit after 800 ms stops the loop, while one after 5 s starts the command again.
            if (System.currentTimeMillis() - startTime < 1000L) {
                protectServer.stopped = true;
            }
        }
        startedSignal.release();
        synchronized (protectServer) {
            byte flags = protectServer.statusFlags;
            flags &= ~4;
            protectServer.statusFlags = flags;
        }
    }
}
