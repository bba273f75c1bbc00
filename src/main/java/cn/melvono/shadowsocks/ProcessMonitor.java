/*
 * Runs the command as a child process in the work directory and starts it again each time it
 * exits, until stopRequested is set. After each start it sets state bit 0x02, clears 0x08,
 * releases the semaphore and restarts the fd sender, then waits for the process to exit.
 */
package cn.melvono.shadowsocks;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

final class ProcessMonitor implements Runnable {

    private final Semaphore semaphore;
    private final List<String> command;
    private final ProcessController controller;

    ProcessMonitor(final ProcessController controller, final List<String> command,
                   final Semaphore semaphore) {
        this.controller = controller;
        this.command = command;
        this.semaphore = semaphore;
    }

    public final void run() {
        while (!controller.stopRequested) {
            final long t = System.currentTimeMillis();

            try {
                ProcessBuilder pb = new ProcessBuilder(command);
                pb.redirectErrorStream(true);
                pb.directory(controller.workDir);
                controller.process = pb.start();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (controller) {
                controller.state |= 0x02;
                controller.state &= ~0x08;
            }
            // The first release lets the starting thread's second acquire return; later releases
            // only add permits.
            semaphore.release();

            controller.restartFdSender();

            try {
                if (controller.process != null) {
                    controller.process.waitFor();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A process that exits within a second is not restarted again
            if ((System.currentTimeMillis() - t) < 1000) {
                controller.stopRequested = true;
            }
        }
        // This release also covers the case where the loop never ran because stop was already
        // requested.
        semaphore.release();
        synchronized (controller) {
            controller.state &= ~0x02;
        }
    }
}
