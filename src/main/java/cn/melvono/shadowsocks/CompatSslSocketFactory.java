/*
 * Wraps another SSLSocketFactory so that every SSLSocket it creates comes back inside a wrapper
 * whose setEnabledProtocols turns a request for SSLv3 alone into TLSv1.2. DelegatingSslSocket
 * forwards each SSLSocket method it overrides to the wrapped socket, and
 * ProtocolDowngradeFixSocket changes only the protocol setter. Each createSocket overload calls
 * the same overload on the underlying factory and passes the result through wrapSocket. Cipher
 * suite queries go straight to the underlying factory.
 */
package cn.melvono.shadowsocks;

import android.annotation.TargetApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class CompatSslSocketFactory extends SSLSocketFactory {


    /**
     * Forwards every method it overrides to the socket it holds, so reads, writes, the handshake
     * and socket options all act on that socket. It is a non-static inner class, so each wrapper
     * needs an enclosing factory instance.
     */
    public class DelegatingSslSocket extends SSLSocket {
        /**
         * The wrapped socket, set once in the constructor and never replaced.
         */
        protected final SSLSocket delegate;

        protected DelegatingSslSocket(final SSLSocket delegate) {
            this.delegate = delegate;
        }

        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            delegate.addHandshakeCompletedListener(listener);
        }

        public void bind(SocketAddress localAddr) throws IOException {
            delegate.bind(localAddr);
        }

        /**
         * synchronized locks this wrapper object, not the wrapped socket, so it does not serialise
         * with calls made on the delegate directly.
         */
        public synchronized void close() throws IOException {
            delegate.close();
        }

        public void connect(SocketAddress remoteAddr) throws IOException {
            delegate.connect(remoteAddr);
        }

        public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
            delegate.connect(remoteAddr, timeout);
        }

        /**
         * Comparison is left to the wrapped socket, which receives the other object unchanged.
         */
        public boolean equals(Object o) {
            return delegate.equals(o);
        }

        public SocketChannel getChannel() {
            return delegate.getChannel();
        }

        public boolean getEnableSessionCreation() {
            return delegate.getEnableSessionCreation();
        }

        public String[] getEnabledCipherSuites() {
            return delegate.getEnabledCipherSuites();
        }

        /**
         * Reports what the wrapped socket holds, so after a lone SSLv3 request this returns the
         * TLSv1.2 replacement.
         */
        public String[] getEnabledProtocols() {
            return delegate.getEnabledProtocols();
        }

        /**
         * The annotation only tells Android lint to check this method against API 24; it adds no
         * runtime guard.
         */
        @TargetApi(24)
        public SSLSession getHandshakeSession() {
            return delegate.getHandshakeSession();
        }

        public InetAddress getInetAddress() {
            return delegate.getInetAddress();
        }

        /**
         * The streams come straight from the wrapped socket, so traffic never passes through this
         * wrapper.
         */
        public InputStream getInputStream() throws IOException {
            return delegate.getInputStream();
        }

        public boolean getKeepAlive() throws SocketException {
            return delegate.getKeepAlive();
        }

        public InetAddress getLocalAddress() {
            return delegate.getLocalAddress();
        }

        public int getLocalPort() {
            return delegate.getLocalPort();
        }

        public SocketAddress getLocalSocketAddress() {
            return delegate.getLocalSocketAddress();
        }

        public boolean getNeedClientAuth() {
            return delegate.getNeedClientAuth();
        }

        public boolean getOOBInline() throws SocketException {
            return delegate.getOOBInline();
        }

        public OutputStream getOutputStream() throws IOException {
            return delegate.getOutputStream();
        }

        public int getPort() {
            return delegate.getPort();
        }

        /**
         * Like close, the buffer-size and timeout accessors synchronise on this wrapper object.
         */
        public synchronized int getReceiveBufferSize() throws SocketException {
            return delegate.getReceiveBufferSize();
        }

        public SocketAddress getRemoteSocketAddress() {
            return delegate.getRemoteSocketAddress();
        }

        public boolean getReuseAddress() throws SocketException {
            return delegate.getReuseAddress();
        }

        public SSLParameters getSSLParameters() {
            return delegate.getSSLParameters();
        }

        public synchronized int getSendBufferSize() throws SocketException {
            return delegate.getSendBufferSize();
        }

        /**
         * As with any SSLSocket, asking for the session can start a handshake on the wrapped
         * socket if none has taken place yet.
         */
        public SSLSession getSession() {
            return delegate.getSession();
        }

        public int getSoLinger() throws SocketException {
            return delegate.getSoLinger();
        }

        public synchronized int getSoTimeout() throws SocketException {
            return delegate.getSoTimeout();
        }

        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        public String[] getSupportedProtocols() {
            return delegate.getSupportedProtocols();
        }

        public boolean getTcpNoDelay() throws SocketException {
            return delegate.getTcpNoDelay();
        }

        public int getTrafficClass() throws SocketException {
            return delegate.getTrafficClass();
        }

        public boolean getUseClientMode() {
            return delegate.getUseClientMode();
        }

        public boolean getWantClientAuth() {
            return delegate.getWantClientAuth();
        }

        public boolean isBound() {
            return delegate.isBound();
        }

        public boolean isClosed() {
            return delegate.isClosed();
        }

        public boolean isConnected() {
            return delegate.isConnected();
        }

        public boolean isInputShutdown() {
            return delegate.isInputShutdown();
        }

        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            delegate.removeHandshakeCompletedListener(listener);
        }

        public void sendUrgentData(int value) throws IOException {
            delegate.sendUrgentData(value);
        }

        public void setEnableSessionCreation(boolean flag) {
            delegate.setEnableSessionCreation(flag);
        }

        public void setEnabledCipherSuites(String[] suites) {
            delegate.setEnabledCipherSuites(suites);
        }

        /**
         * This is the forward that ProtocolDowngradeFixSocket overrides, so its replacement runs
         * before this call.
         */
        public void setEnabledProtocols(String[] protocols) {
            delegate.setEnabledProtocols(protocols);
        }

        public void setKeepAlive(boolean keepAlive) throws SocketException {
            delegate.setKeepAlive(keepAlive);
        }

        public void setNeedClientAuth(boolean need) {
            delegate.setNeedClientAuth(need);
        }

        public void setOOBInline(boolean oobinline) throws SocketException {
            delegate.setOOBInline(oobinline);
        }

        public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
            delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
        }

        public synchronized void setReceiveBufferSize(int size) throws SocketException {
            delegate.setReceiveBufferSize(size);
        }

        public void setReuseAddress(boolean reuse) throws SocketException {
            delegate.setReuseAddress(reuse);
        }

        /**
         * Protocols set through SSLParameters reach the wrapped socket directly and are not
         * checked by the SSLv3 rule in the subclass.
         */
        public void setSSLParameters(SSLParameters p) {
            delegate.setSSLParameters(p);
        }

        public synchronized void setSendBufferSize(int size) throws SocketException {
            delegate.setSendBufferSize(size);
        }

        public void setSoLinger(boolean on, int timeout) throws SocketException {
            delegate.setSoLinger(on, timeout);
        }

        public synchronized void setSoTimeout(int timeout) throws SocketException {
            delegate.setSoTimeout(timeout);
        }

        public void setTcpNoDelay(boolean on) throws SocketException {
            delegate.setTcpNoDelay(on);
        }

        public void setTrafficClass(int value) throws SocketException {
            delegate.setTrafficClass(value);
        }

        public void setUseClientMode(boolean mode) {
            delegate.setUseClientMode(mode);
        }

        public void setWantClientAuth(boolean want) {
            delegate.setWantClientAuth(want);
        }

        public void shutdownInput() throws IOException {
            delegate.shutdownInput();
        }

        public void shutdownOutput() throws IOException {
            delegate.shutdownOutput();
        }

        /**
         * The handshake uses whatever protocols were enabled before it, so any protocol change has
         * to be made first.
         */
        public void startHandshake() throws IOException {
            delegate.startHandshake();
        }

        /**
         * Describes the wrapped socket, so logs show its details rather than the wrapper class.
         */
        public String toString() {
            return delegate.toString();
        }
    }

    /**
     * wrapSocket puts this around every SSLSocket; it changes only setEnabledProtocols and
     * inherits every other forward.
     */
    private final class ProtocolDowngradeFixSocket extends DelegatingSslSocket {
        public ProtocolDowngradeFixSocket(final SSLSocket delegate) {
            super(delegate);
        }

        // A request for SSLv3 only is replaced by TLSv1.2
        public final void setEnabledProtocols(final String[] protocols) {
            // Only an array with exactly one entry equal to "SSLv3" is replaced: {"SSLv3"} becomes
            // {"TLSv1.2"}, while {"SSLv3", "TLSv1"} or null reach the wrapped socket unchanged.
            if (protocols != null && protocols.length == 1 && protocols[0].equals("SSLv3")) {
                super.setEnabledProtocols(new String[]{"TLSv1.2"});
            }
            else {
                super.setEnabledProtocols(protocols);
            }
        }
    }

    /**
     * The factory that actually creates sockets; every createSocket and cipher suite call goes to
     * it.
     */
    private final SSLSocketFactory delegate;

    public CompatSslSocketFactory() {
        // Takes the HttpsURLConnection default as it stands when this constructor runs; a later
        // change to that default does not reach this instance.
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public CompatSslSocketFactory(final SSLSocketFactory socketFactory) {
        // The given factory is stored without a check; a null one makes later calls throw
        // NullPointerException.
        delegate = socketFactory;
    }

    // Every created socket passes through here so that SSL sockets get wrapped.
    private Socket wrapSocket(final Socket socket) {
        // Plain sockets are returned as they came, so a factory that yields non-SSL sockets passes
        // through unaltered.
        return socket instanceof SSLSocket ? new ProtocolDowngradeFixSocket((SSLSocket) socket) : socket;
    }

    public final Socket createSocket(final String host, final int port) throws IOException {
        // Each overload keeps the underlying factory's connect behaviour and exceptions and adds
        // only the wrap.
        return wrapSocket(delegate.createSocket(host, port));
    }

    public final Socket createSocket(final String host, final int port, final InetAddress localHost,
                                     final int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    public final Socket createSocket(final InetAddress host, final int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    public final Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
                                     final int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    public final Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
            throws IOException {
        // Layers a TLS socket over an existing connected socket; the result is wrapped like the
        // others and autoClose is forwarded unchanged.
        return wrapSocket(delegate.createSocket(socket, host, port, autoClose));
    }

    public final String[] getDefaultCipherSuites() {
        // Cipher suite lists are not altered; only the choice of protocol differs from the
        // underlying factory.
        return delegate.getDefaultCipherSuites();
    }

    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
