/*
 * Stand-in for com.zebra.sdk.comm.TcpConnection of the Zebra printer SDK, which no registry
 * serves: a plain TCP connection to the printer's raw ZPL port.
 */
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** A TCP connection to a printer. */
public class TcpConnection {

    /** The printer's raw ZPL port. */
    public static final int DEFAULT_ZPL_TCP_PORT = 9100;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final String address;
    private final int port;
    private Socket socket;

    public TcpConnection(final String address, final int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /** Opens the connection. */
    public synchronized void open() throws ConnectionException {
        if (socket != null) {
            return;
        }
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to release
            }
            throw new ConnectionException("Could not connect to " + address + ":" + port, e);
        }
        socket = s;
    }

    /** Closes the connection; closing a closed connection does nothing. */
    public synchronized void close() throws ConnectionException {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            throw new ConnectionException("Could not close the connection to " + address, e);
        } finally {
            socket = null;
        }
    }

    /** Sends bytes to the printer. */
    public synchronized void write(final byte[] data) throws ConnectionException {
        write(data, 0, data.length);
    }

    /** Sends part of an array to the printer. */
    public synchronized void write(final byte[] data, final int offset, final int length) throws ConnectionException {
        if (socket == null) {
            throw new ConnectionException("The connection to " + address + " is not open");
        }
        try {
            final OutputStream out = socket.getOutputStream();
            out.write(data, offset, length);
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException("Could not write to " + address, e);
        }
    }

    /**
     * Sends bytes and reads the answer until the terminator character has come the given number
     * of times, the printer stops sending for maxTimeBetween ms, or nothing came within
     * initialTimeout ms.
     *
     * @return the bytes read, empty if the printer did not answer
     */
    public synchronized byte[] sendAndWaitForResponse(final byte[] data, final int initialTimeout, final int maxTimeBetween,
            final char terminator, final int count) throws ConnectionException {
        write(data);
        final ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            final InputStream in = socket.getInputStream();
            final byte[] buffer = new byte[4096];
            socket.setSoTimeout(initialTimeout);
            int seen = 0;
            while (true) {
                final int n;
                try {
                    n = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (n < 0) {
                    break;
                }
                answer.write(buffer, 0, n);
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == terminator) {
                        seen++;
                    }
                }
                if (seen >= count) {
                    break;
                }
                socket.setSoTimeout(maxTimeBetween);
            }
        } catch (IOException e) {
            throw new ConnectionException("Could not read from " + address, e);
        }
        return answer.toByteArray();
    }
}
