package com.telbelia.apac.wnsp.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * The socket under a FrameLayer: plain or TLS, as the factory makes it. The timeout, in
 * milliseconds, bounds both the connect and every read, until setTimeout changes it.
 */
public final class SocketLink {

    private final SocketFactory factory;
    private final String ip;
    private final int port;
    private final long timeout;

    private Socket socket;

    public SocketLink(SocketFactory factory, String ip, int port, long timeout) {
        this.factory = factory;
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
    }

    public void open() throws IOException {
        socket = factory.createSocket();
        socket.connect(new InetSocketAddress(ip, port), (int) timeout);
        setTimeout(timeout);
    }

    public void setTimeout(long timeout) throws IOException {
        socket.setSoTimeout((int) timeout);
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
