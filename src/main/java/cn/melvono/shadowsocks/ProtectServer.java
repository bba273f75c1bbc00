/*
 * Holds the state that the protect socket server and the helper-process runner share: the service
 * and profile, paths under the files directory, the running Process, a stop flag and a byte of
 * status bits. Its inner ProtectConnection lets a client pass a socket descriptor so that
 * VpnService.protect can keep that socket out of the tunnel.
 */
package cn.melvono.shadowsocks;

import android.net.LocalSocket;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ProtectServer {
    final VPNService service;
    final ServerProfile profile;
    /**
     * Bits 2 and 4 are changed only in blocks synchronized on this object; volatile lets other
     * threads read the byte without locking.
     */
    volatile byte statusFlags = 0;
    volatile Process process;
    volatile boolean stopped = false;
    File filesDir;
    String nativeLibDir;
    String protectPath;
    Method getIntMethod;
    Thread serverThread;
    Thread processThread;

    public ProtectServer(VPNService service, ServerProfile profile) {
        this.service = service;
        this.profile = profile;

        filesDir = service.getFilesDir();
        nativeLibDir = service.getApplicationInfo().nativeLibraryDir;
        // The socket path is protect_path inside the files directory, which is also the helper
        // process's working directory.
        protectPath = new File(filesDir, "protect_path").getAbsolutePath();
        try {
            // getInt$ is a hidden FileDescriptor method, reached by reflection to read the raw
            // descriptor number; if it is missing, getIntMethod stays null.
            getIntMethod = FileDescriptor.class.getDeclaredMethod("getInt$");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles one client. It reads one byte, takes the first passed descriptor and calls protect
     * on it. It closes the descriptor, then replies 0 on success or 1 on failure.
     */
    final class ProtectConnection implements Runnable {
        private final LocalSocket socket;

        public ProtectConnection(LocalSocket socket) {
            this.socket = socket;
        }

        @Override
        public final void run() {
            try {
                // use InputStream to synchronize
                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();
                try {
                    // Ancillary descriptors arrive with a read, so one byte is read before asking
                    // for them; the byte's value is ignored.
                    inputStream.read();
                    FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                    // With no descriptor attached, nothing is protected and no reply is written,
                    // though the streams and socket are still closed.
                    if (fds != null && fds.length > 0) {
                        int fd = (int) getIntMethod.invoke(fds[0]);
                        boolean result = service.protect(fd);
                        // The received descriptor belongs to this side, so it is closed whether
                        // protect succeeded or not, and before a reply that may fail.
                        NativeLib.closeFileDescriptor(fd);
                        if (result) {
                            outputStream.write(0);
                        } else {
                            outputStream.write(1);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } finally {
                    inputStream.close();
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
