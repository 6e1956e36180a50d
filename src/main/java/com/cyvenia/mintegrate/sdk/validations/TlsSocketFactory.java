package com.cyvenia.mintegrate.sdk.validations;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL Socket factory that restricts to TLS protocol only.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Socket factory to delegate socket creation to.
     */
    private final SSLSocketFactory delegate;

    /**
     * Create a socket factory that delegates to the default SSL socket
     * factory.
     */
    public TlsSocketFactory() {
        // Every created socket is passed through wrapSocket before it is returned, so all
        // overloads share one TLS policy.
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * Create a socket factory with the specified delegate.
     *
     * @param delegate socket factory to delegate socket creation to.
     */
    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Get the default cipher suites enabled.
     *
     * @return the default cipher suites enabled.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    /**
     * Get the cipher suites supported.
     *
     * @return the cipher suites supported.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    /**
     * Wrap a socket to restrict to TLS protocols.
     *
     * @param socket socket to wrap.
     *
     * @return wrapped socket.
     */
    private Socket wrapSocket(Socket socket) {
        // Only SSL sockets are wrapped; a plain socket from the delegate is returned unchanged.
        if (socket instanceof SSLSocket) {
            socket = new EnforcedTlsSocket((SSLSocket) socket);
        }

        return socket;
    }

    /**
     * Create a socket.
     *
     * @param socket original socket.
     * @param host host to connect to.
     * @param port port to connect to.
     * @param autoClose automatically close socket.
     *
     * @return wrapped socket.
     *
     * @throws IOException If there is an I/O error.
     */
    @Override
    public Socket createSocket(
        Socket socket,
        String host,
        int port,
        boolean autoClose) throws IOException {
        return this.wrapSocket(this.delegate.createSocket(socket, host, port, autoClose));
    }

    /**
     * Create a socket.
     *
     * @param host host to connect to.
     * @param port port to connect to.
     *
     * @return wrapped socket.
     *
     * @throws IOException If there is an I/O error.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return this.wrapSocket(this.delegate.createSocket(host, port));
    }

    /**
     * Create a socket.
     *
     * @param host host to connect to.
     * @param port port to connect to.
     * @param hostLocal host to bind to locally.
     * @param portLocal port to bind to locally.
     *
     * @return wrapped socket.
     *
     * @throws IOException If there is an I/O error.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress hostLocal, int portLocal)
        throws IOException {
        return this.wrapSocket(this.delegate.createSocket(host, port, hostLocal, portLocal));
    }

    /**
     * Create a socket.
     *
     * @param host host to connect to.
     * @param port port to connect to.
     *
     * @return wrapped socket.
     *
     * @throws IOException If there is an I/O error.
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.wrapSocket(this.delegate.createSocket(host, port));
    }

    /**
     * Create a socket.
     *
     * @param host host to connect to.
     * @param port port to connect to.
     * @param hostLocal host to bind to locally.
     * @param portLocal port to bind to locally.
     *
     * @return wrapped socket.
     *
     * @throws IOException If there is an I/O error.
     */
    @Override
    public Socket createSocket(InetAddress host,int port, InetAddress hostLocal, int portLocal)
        throws IOException {
        return this.wrapSocket(this.delegate.createSocket(host, port, hostLocal, portLocal));
    }

    /**
     * Wraps a socket, and restricts the socket to TLS protocols.
     */
    private class EnforcedTlsSocket extends DelegatingSslSocket {
        /**
         * Create a socket wrapping the specified socket.
         *
         * @param socket to wrap and restrict
         */
        private EnforcedTlsSocket(SSLSocket socket) {
            super(socket);
            super.setEnabledProtocols(new String[] {"TLSv1.2"});
        }

        /**
         * Set enabled protocols.
         *
         * @param protocols unused.
         */
        @Override
        public void setEnabledProtocols(String[] protocols) {
            // Any requested protocol list is ignored and replaced by TLSv1.2 alone, so a caller
            // cannot widen or narrow it.
            super.setEnabledProtocols(new String[] {"TLSv1.2"});
        }
    }
}
