/*
 * Backs LocalSocket with JDK unix-domain channels: bind() opens a listening channel recorded in
 * BOUND under a token descriptor, which ShadowLocalServerSocket looks up; connect() opens a client
 * channel that the returned streams read and write.
 */
package cn.melvono.shadowsocks.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for android.net.LocalSocket, which creates no socket under Robolectric: backed by the
 * JDK's unix-domain channels, FILESYSTEM names only. They carry no SCM_RIGHTS, so
 * getAncillaryFileDescriptors() is always null.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Maps the token getFileDescriptor() hands out to the bound channel, for LocalServerSocket. */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ServerSocketChannel server;
    private FileDescriptor serverToken;
    SocketChannel channel;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        if (server != null || channel != null) {
            throw new IOException("already bound");
        }
        Path path = path(address);
        // As libcutils does for FILESYSTEM names: a stale socket file would make bind fail.
        Files.deleteIfExists(path);
        ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.bind(UnixDomainSocketAddress.of(path)); // binds and listens
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        server = ch;
        serverToken = new FileDescriptor();
        BOUND.put(serverToken, ch);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        // A bare token with no OS descriptor behind it, null unless bind() ran, even on a
        // connected socket; the real LocalSocket returns its socket's own descriptor.
        return serverToken;
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        if (server != null || channel != null) {
            throw new IOException("already connected");
        }
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.connect(UnixDomainSocketAddress.of(path(address)));
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        channel = ch;
    }

    // Plain streams on the channel: Channels.newInputStream/newOutputStream share the channel's
    // blocking lock, so a read blocked in one thread would hold up a write from another.
    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel ch = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : ch.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                ch.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel ch = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                while (bb.hasRemaining()) {
                    ch.write(bb);
                }
            }

            @Override
            public void close() throws IOException {
                ch.close();
            }
        };
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            BOUND.remove(serverToken);
            server.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        return channel;
    }

    private static Path path(LocalSocketAddress address) throws IOException {
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM names are supported: " + address.getName());
        }
        return Path.of(address.getName());
    }
}
