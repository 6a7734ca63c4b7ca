/*
 * Each createSocket overload forwards its arguments unchanged to the wrapped factory and passes
 * the result through one shared protocol step, so every overload yields the same restriction.
 * Cipher-suite queries go straight to the delegate.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory and enables only TLS v1.2 on the SSL sockets it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    final SSLSocketFactory delegate;

    /**
     * Replaces the socket's enabled list rather than adding to it, so any other protocol the
     * delegate had enabled is switched off.
     */
    private static final String[] ENABLED_PROTOCOLS = {
            "TLSv1.2"
    };

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are left entirely to the delegate; only the protocol list changes.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSocket pass through unchanged. setEnabledProtocols throws
     * IllegalArgumentException for an unsupported protocol, and that exception would propagate out
     * of createSocket.
     */
    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(ENABLED_PROTOCOLS);
        }
        return socket;
    }

}
