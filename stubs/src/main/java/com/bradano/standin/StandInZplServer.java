/*
 * The ZPL side of the stand-in printer (see StandInPrinter): a TCP port that answers the host
 * status command ~HS and the Set-Get-Do command "! U1 getvar", and takes any other data as a
 * firmware file, after which the printer restarts (the port closes for a few seconds).
 */
package com.bradano.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Answers ZPL status and setting requests and takes firmware files. */
final class StandInZplServer {

    private static final Logger LOG = LoggerFactory.getLogger(StandInZplServer.class);
    private static final Pattern GETVAR = Pattern.compile("! U1 getvar \"([^\"]*)\"");
    private static final long RESTART_MS = 3000L;

    private final StandInPrinter printer;
    private final InetAddress address;
    private final int port;
    private ServerSocket server;
    private boolean closed;
    private byte[] lastFirmware;

    StandInZplServer(final StandInPrinter printer, final String bindAddress, final int port) throws IOException {
        this.printer = printer;
        this.address = InetAddress.getByName(bindAddress);
        this.port = port;
        listen();
    }

    synchronized void close() {
        closed = true;
        closeServer();
    }

    synchronized byte[] lastFirmware() {
        return lastFirmware;
    }

    private synchronized void listen() throws IOException {
        final ServerSocket socket = new ServerSocket(port, 50, address);
        server = socket;
        final Thread acceptor = new Thread(() -> accept(socket), "stand-in ZPL " + address.getHostAddress() + ":" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept(final ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                final Thread handler = new Thread(() -> serve(client), "stand-in ZPL client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // the port was closed
            }
        }
    }

    private void serve(final Socket client) {
        try (Socket s = client) {
            final InputStream in = s.getInputStream();
            final OutputStream out = s.getOutputStream();
            final ByteArrayOutputStream pending = new ByteArrayOutputStream();
            final byte[] buffer = new byte[16384];
            boolean firmware = false;
            int n;
            while ((n = in.read(buffer)) > 0) {
                pending.write(buffer, 0, n);
                if (!firmware) {
                    firmware = answerCommands(pending, out);
                }
            }
            if (firmware && pending.size() > 0) {
                takeFirmware(pending.toByteArray());
            }
        } catch (IOException e) {
            LOG.debug("Stand-in ZPL connection ended", e);
        }
    }

    /**
     * Answers the complete commands at the start of pending and removes them.
     *
     * @return true once the data is no command, so the rest is taken as a firmware file
     */
    private boolean answerCommands(final ByteArrayOutputStream pending, final OutputStream out) throws IOException {
        String text = pending.toString(StandardCharsets.ISO_8859_1);
        while (true) {
            final String rest = text.replaceFirst("^[\\s]+", "");
            if (rest.isEmpty()) {
                text = rest;
                break;
            }
            if (rest.startsWith("~HS")) {
                out.write(hostStatus());
                text = rest.substring(3);
            } else if (rest.startsWith("! U1 getvar")) {
                final int end = rest.indexOf('\n');
                if (end < 0) {
                    text = rest;
                    break;
                }
                final Matcher m = GETVAR.matcher(rest.substring(0, end).trim());
                final String value = m.matches() ? printer.settings.get(m.group(1)) : null;
                out.write(("\"" + (value == null ? "?" : value) + "\"").getBytes(StandardCharsets.ISO_8859_1));
                text = rest.substring(end + 1);
            } else if ("~HS".startsWith(rest) || "! U1 getvar".startsWith(rest)) {
                text = rest;
                break;
            } else {
                text = rest;
                pending.reset();
                pending.write(text.getBytes(StandardCharsets.ISO_8859_1));
                return true;
            }
            out.flush();
        }
        pending.reset();
        pending.write(text.getBytes(StandardCharsets.ISO_8859_1));
        return false;
    }

    private byte[] hostStatus() {
        final StringBuilder sb = new StringBuilder();
        if (printer.hostStatus != null) {
            for (final String line : printer.hostStatus) {
                sb.append('\u0002').append(line.trim()).append('\u0003').append("\r\n");
            }
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Keeps the firmware file and restarts: the port is closed for a few seconds. */
    private void takeFirmware(final byte[] data) {
        synchronized (this) {
            lastFirmware = data;
            if (closed) {
                return;
            }
            closeServer();
        }
        LOG.info("Stand-in printer {}:{} took a firmware file of {} bytes, restarting", address.getHostAddress(), port, data.length);
        final Thread restart = new Thread(() -> {
            try {
                Thread.sleep(RESTART_MS);
                synchronized (this) {
                    if (!closed) {
                        listen();
                    }
                }
            } catch (InterruptedException | IOException e) {
                LOG.warn("Stand-in printer could not restart its ZPL port", e);
            }
        }, "stand-in ZPL restart");
        restart.setDaemon(true);
        restart.start();
    }

    private void closeServer() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            LOG.warn("Closing the stand-in ZPL port", e);
        }
    }
}
