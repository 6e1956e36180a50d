package com.cyvenia.mintegrate.sdk.validations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Wraps an existing socket object so that certain methods can be overridden
 * in subclasses.
 */
public class DelegatingSslSocket extends SSLSocket {
    /**
     * Delegate object that serves as the basis of the implementation.
     */
    protected final SSLSocket delegate;

    /**
     * Create a new DelegatingSslSocket that serves as a wrapper around a delegate
     * object.
     *
     * @param delegate object this is meant to augment.
     */
    DelegatingSslSocket(SSLSocket delegate) {
        // Every call is forwarded unchanged to this delegate; subclasses override individual
        // methods to alter behaviour.
        this.delegate = delegate;
    }

    /**
     * Get supported cipher suites.
     *
     * @return supported cipher suites.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    /**
     * Get enabled cipher suites.
     *
     * @return enabled cipher suites.
     */
    @Override
    public String[] getEnabledCipherSuites() {
        return this.delegate.getEnabledCipherSuites();
    }

    /**
     * Set enabled cipher suites.
     *
     * @param suites to enable.
     */
    @Override
    public void setEnabledCipherSuites(String[] suites) {
        this.delegate.setEnabledCipherSuites(suites);
    }

    /**
     * Get supported protocols.
     *
     * @return supported protocols.
     */
    @Override
    public String[] getSupportedProtocols() {
        return this.delegate.getSupportedProtocols();
    }

    /**
     * Get enabled protocols.
     *
     * @return enabled protocols.
     */
    @Override
    public String[] getEnabledProtocols() {
        return this.delegate.getEnabledProtocols();
    }

    /**
     * Set enabled protocols.
     *
     * @param protocols to enable.
     */
    @Override
    public void setEnabledProtocols(String[] protocols) {
        // Overridden in EnforcedTlsSocket, which always passes TLSv1.2 here instead of the
        // caller's list.
        this.delegate.setEnabledProtocols(protocols);
    }

    /**
     * Get ssl session.
     *
     * @return ssl session.
     */
    @Override
    public SSLSession getSession() {
        return this.delegate.getSession();
    }

    /**
     * Add a listener to be invoked when handshake is complete.
     *
     * @param listener to invoke.
     */
    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        this.delegate.addHandshakeCompletedListener(listener);
    }

    /**
     * Remove a listener previously added to the handshake complete listeners list.
     *
     * @param listener to remove from the list.
     */
    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        this.delegate.removeHandshakeCompletedListener(listener);
    }

    /**
     * Begin handshake.
     *
     * @throws IOException If there is error with connection.
     */
    @Override
    public void startHandshake() throws IOException {
        this.delegate.startHandshake();
    }

    /**
     * Set use client mode.
     *
     * @param mode to set.
     */
    @Override
    public void setUseClientMode(boolean mode) {
        this.delegate.setUseClientMode(mode);
    }

    /**
     * Get current client mode.
     *
     * @return client mode.
     */
    @Override
    public boolean getUseClientMode() {
        return this.delegate.getUseClientMode();
    }

    /**
     * Set whether client authentication needs to be requested.
     *
     * @param need to request authentication.
     */
    @Override
    public void setNeedClientAuth(boolean need) {
        this.delegate.setNeedClientAuth(need);
    }

    /**
     * Set wether client authentication should be requested.
     *
     * @param want to request authentication.
     */
    @Override
    public void setWantClientAuth(boolean want) {
        this.delegate.setWantClientAuth(want);
    }

    /**
     * Get current setting for client authentication need.
     *
     * @return need for client authentication setting.
     */
    @Override
    public boolean getNeedClientAuth() {
        return this.delegate.getNeedClientAuth();
    }

    /**
     * Get current setting for client authentication want.
     *
     * @return want for client authentication setting.
     */
    @Override
    public boolean getWantClientAuth() {
        return this.delegate.getWantClientAuth();
    }

    /**
     * Set current ability to enable session creation.
     *
     * @param flag to enable.
     */
    @Override
    public void setEnableSessionCreation(boolean flag) {
        this.delegate.setEnableSessionCreation(flag);
    }

    /**
     * Get current setting for enabling session creation.
     *
     * @return enable session creation setting.
     */
    @Override
    public boolean getEnableSessionCreation() {
        return this.delegate.getEnableSessionCreation();
    }

    /**
     * Bind the socket to a local address.
     *
     * @param localAddress to bind to.
     *
     * @throws IOException If there is an issue binding to the address.
     */
    @Override
    public void bind(SocketAddress localAddress) throws IOException {
        this.delegate.bind(localAddress);
    }

    /**
     * Close and release resources held by this socket.
     *
     * @throws IOException If there is a problem closing the socket.
     */
    @Override
    public synchronized void close() throws IOException {
        // Closing the wrapper closes the underlying socket, since the wrapper holds no connection
        // of its own.
        this.delegate.close();
    }

    /**
     * Connect the socket to the given address.
     *
     * @param remoteAddress to connect to.
     *
     * @throws IOException If there is an issue connecting.
     */
    @Override
    public void connect(SocketAddress remoteAddress) throws IOException {
        this.delegate.connect(remoteAddress);
    }

    /**
     * Connect the socket to a given address with a timeout.
     *
     * @param remoteAddr to connect to.
     * @param timeout to wait for.
     *
     * @throws IOException If there is a problem connecting.
     */
    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        this.delegate.connect(remoteAddr, timeout);
    }

    /**
     * Get associated channel object.
     *
     * @return the channel.
     */
    @Override
    public SocketChannel getChannel() {
        return this.delegate.getChannel();
    }

    /**
     * Get connected inet address.
     *
     * @return inet address.
     */
    @Override
    public InetAddress getInetAddress() {
        return this.delegate.getInetAddress();
    }

    /**
     * Get associated input stream.
     *
     * @return input stream.
     *
     * @throws IOException If stream is closed.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return this.delegate.getInputStream();
    }

    /**
     * Get whether the socket is configured to use keep alives.
     *
     * @return keep alives setting.
     *
     * @throws SocketException If there is an issue determining the setting.
     */
    @Override
    public boolean getKeepAlive() throws SocketException {
        return this.delegate.getKeepAlive();
    }

    /**
     * Get local address.
     *
     * @return local address.
     */
    @Override
    public InetAddress getLocalAddress() {
        return this.delegate.getLocalAddress();
    }

    /**
     * Get the local port.
     *
     * @return local port.
     */
    @Override
    public int getLocalPort() {
        return this.delegate.getLocalPort();
    }

    /**
     * Get local socket address.
     *
     * @return local socket address.
     */
    @Override
    public SocketAddress getLocalSocketAddress() {
        return this.delegate.getLocalSocketAddress();
    }

    /**
     * Get whether the tcp allows urgent data to be received inline.
     *
     * @return OOB inline setting.
     *
     * @throws SocketException If there is a problem determining the setting.
     */
    @Override
    public boolean getOOBInline() throws SocketException {
        return this.delegate.getOOBInline();
    }

    /**
     * Get output stream.
     *
     * @return output stream.
     *
     * @throws IOException If there is a problem.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.delegate.getOutputStream();
    }

    /**
     * Get associated remote port.
     *
     * @return remote port.
     */
    @Override
    public int getPort() {
        return this.delegate.getPort();
    }

    /**
     * Get receive buffer size.
     *
     * @return receive buffer size.
     *
     * @throws SocketException If there is a problem.
     */
    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return this.delegate.getReceiveBufferSize();
    }

    /**
     * Get remote socket address.
     *
     * @return remote socket address.
     */
    @Override
    public SocketAddress getRemoteSocketAddress() {
        return this.delegate.getRemoteSocketAddress();
    }

    /**
     * Get whether the reuse address setting is enabled.
     *
     * @return reuse address setting.
     *
     * @throws SocketException If there is a problem.
     */
    @Override
    public boolean getReuseAddress() throws SocketException {
        return this.delegate.getReuseAddress();
    }

    /**
     * Get send buffer size.
     *
     * @return buffer size.
     *
     * @throws SocketException If there is a problem.
     */
    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return this.delegate.getSendBufferSize();
    }

    /**
     * Get current SO linger setting.
     *
     * @return SO linger setting.
     *
     * @throws SocketException If there is a problem getting setting.
     */
    @Override
    public int getSoLinger() throws SocketException {
        return this.delegate.getSoLinger();
    }

    /**
     * Get socket timeout value in milliseconds.
     *
     * @return timeout value in milliseconds.
     *
     * @throws SocketException If there is a problem.
     */
    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return this.delegate.getSoTimeout();
    }

    /**
     * Get current TCP no delay setting.
     *
     * @return TCP no delay setting.
     *
     * @throws SocketException If there is a problem.
     */
    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return this.delegate.getTcpNoDelay();
    }

    /**
     * Get IP traffic class for the socket.
     *
     * @return IP traffic class.
     *
     * @throws SocketException If there is a problem getting the class.
     */
    @Override
    public int getTrafficClass() throws SocketException {
        return this.delegate.getTrafficClass();
    }

    /**
     * Get status for whether this socket is bound.
     *
     * @return true if bound, false otherwise.
     */
    @Override
    public boolean isBound() {
        return this.delegate.isBound();
    }

    /**
     * Get status for whether socket is closed.
     *
     * @return true if closed, false otherwise.
     */
    @Override
    public boolean isClosed() {
        return this.delegate.isClosed();
    }

    /**
     * Get status for whether socket is connected.
     *
     * @return true if connected, false otherwise.
     */
    @Override
    public boolean isConnected() {
        return this.delegate.isConnected();
    }

    /**
     * Get status for whether the socket input is closed.
     *
     * @return true if socket input is close, false otherwise.
     */
    @Override
    public boolean isInputShutdown() {
        return this.delegate.isInputShutdown();
    }

    /**
     * Get status for whether the socket output is closed.
     *
     * @return true if socket output is closed, false otherwise.
     */
    @Override
    public boolean isOutputShutdown() {
        return this.delegate.isOutputShutdown();
    }

    /**
     * Send one byte of urgent data on the socket.
     *
     * @param value to send.
     *
     * @throws IOException If there is a problem.
     */
    @Override
    public void sendUrgentData(int value) throws IOException {
        this.delegate.sendUrgentData(value);
    }

    /**
     * Enable/disable SO KEEPALIVE.
     *
     * @param keepAlive enable/disable.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        this.delegate.setKeepAlive(keepAlive);
    }

    /**
     * Enables/disables SO_OOBINLINE.
     *
     * @param oobinline enable/disable.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public void setOOBInline(boolean oobinline) throws SocketException {
        this.delegate.setOOBInline(oobinline);
    }

    /**
     * Set relative preferences for connection time, latency and bandwidth.
     *
     * @param connectionTime relative importance of a short connection time.
     * @param latency relative importance of low latency.
     * @param bandwidth relative importance of high bandwidth.
     */
    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        this.delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    /**
     * Set the receive buffer size.
     *
     * @param size of buffer.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        this.delegate.setReceiveBufferSize(size);
    }

    /**
     * Enable/Dissable SO_REUSEADDR.
     *
     * @param reuseAddr enable/disable.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public void setReuseAddress(boolean reuseAddr) throws SocketException {
        this.delegate.setReuseAddress(reuseAddr);
    }

    /**
     * Set size of send buffer.
     *
     * @param size of buffer.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        this.delegate.setSendBufferSize(size);
    }

    /**
     * Enable/disable SO_LINGER with the specified linger time in seconds.
     *
     * @param on enable/disable.
     * @param timeout in seconds.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        this.delegate.setSoLinger(on, timeout);
    }

    /**
     * Set timeout in milliseconds.
     *
     * @param timeout in milliseconds.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        this.delegate.setSoTimeout(timeout);
    }

    /**
     * Enable/disable TCP_NODELAY.
     *
     * @param on enable/disable.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        this.delegate.setTcpNoDelay(on);
    }

    /**
     * Set the IP traffic class.
     *
     * @param value traffic class.
     *
     * @throws SocketException If there is an issue.
     */
    @Override
    public void setTrafficClass(int value) throws SocketException {
        this.delegate.setTrafficClass(value);
    }

    /**
     * Shutdown the input stream.
     *
     * @throws IOException If there is an issue.
     */
    @Override
    public void shutdownInput() throws IOException {
        this.delegate.shutdownInput();
    }

    /**
     * Shutdown the output stream.
     *
     * @throws IOException If there is an issue.
     */
    @Override
    public void shutdownOutput() throws IOException {
        this.delegate.shutdownOutput();
    }

    /**
     * To string.
     *
     * @return string value.
     */
    @Override
    public String toString() {
        // Returns the delegate's text, so logs show the underlying socket rather than the wrapper.
        return this.delegate.toString();
    }

    /**
     * Equals.
     *
     * @param object to compare to.
     *
     * @return true if the delegate equals the param.
     */
    @Override
    public boolean equals(Object object) {
        // Compares the delegate with the argument, so a wrapper is never equal to itself unless
        // the delegate's equals says so; hashCode is not overridden to match.
        return this.delegate.equals(object);
    }
}
