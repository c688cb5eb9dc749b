/*
 * Wraps another SSL socket factory. Each socket it creates is made by the wrapped factory, and
 * when that socket is an SSLSocket, the wrapper limits it to a fixed list of protocols before
 * returning it. The cipher suite queries pass straight through, so only the enabled protocols
 * differ from the wrapped factory.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that enables the given protocols on each socket it makes.
 */
class FlexibleSSLSocketFactory extends SSLSocketFactory {
    /**
     * The factory that does all the socket creation.
     */
    private final SSLSocketFactory factory;
    /**
     * Applied as is to every SSL socket; the array is not copied.
     */
    private final String[] protocols;

    FlexibleSSLSocketFactory(SSLSocketFactory factory, String[] protocols) {
        this.factory = factory;
        this.protocols = protocols;
    }

    /**
     * Only SSLSocket instances are changed; any other socket is returned untouched.
     */
    private Socket enable(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enable(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over an existing connected socket, and the protocols are set on the new
        // layered socket.
        return enable(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enable(factory.createSocket(address, port, localAddress, localPort));
    }
}
