/*
 * Holds the shared state for one monitored child process: profile, tun descriptor, process,
 * threads and a bit set guarded by this object's own monitor. ProcessMonitor and FdSender update
 * these fields, and VpnStopper sets stopRequested and calls stopAll to end them.
 */
package cn.melvono.shadowsocks;

import android.content.Context;

import java.io.File;

public final class ProcessController {

    final ServerProfile profile;
    final int tunFd;
    Thread fdSenderThread;
    Thread tunThread;
    volatile Process process;
    volatile byte state = 0;
    final File workDir;
    final String nativeLibDir;
    final String socketPath;
    volatile boolean stopRequested = false;

    public ProcessController(final Context context, final ServerProfile profile, final int tunFd) {
        this.profile = profile;
        this.tunFd = tunFd;
        workDir = context.getFilesDir();
        nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        // An absolute path in the files directory; the child is started in that directory and
        // given the bare name sock_path, so both refer to the same file.
        socketPath = new File(workDir, "sock_path").getAbsolutePath();
    }

    static void stopAll(final Object... objects) {
        for (final Object o : objects) {
            if (o == null) {
                continue;
            }
            if (o instanceof Process) {
                ((Process) o).destroy();
            } else if (o instanceof Thread) {
                ((Thread) o).interrupt();
            }
        }
    }

    final void restartFdSender() {
        // Interrupts any earlier sender first, so that sender leaves its loop at its next check.
        stopAll(fdSenderThread);
        fdSenderThread = new Thread(new FdSender(this));
        fdSenderThread.start();
    }
}
