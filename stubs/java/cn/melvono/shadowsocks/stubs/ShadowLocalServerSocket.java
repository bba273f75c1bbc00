package cn.melvono.shadowsocks.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

/**
 * Stands in for android.net.LocalServerSocket, which creates no socket under Robolectric: wraps
 * the unix-domain channel that ShadowLocalSocket.bind opened. Interrupting a thread blocked in
 * accept() closes the channel and ends accept() with ClosedByInterruptException (an IOException).
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        server = ShadowLocalSocket.BOUND.get(fd);
        if (server == null) {
            throw new IOException("not the descriptor of a bound LocalSocket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
