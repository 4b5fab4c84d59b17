/*
 * Stand-in (test scope) for the report server of ReportSender.sendToServer and for the PC that
 * receives raw samples from SocketSender and SocketWriterThread: a loopback TCP sink that keeps
 * what each connection sent.
 */
package com.talnolix.ivrjack.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TcpSink implements Closeable {
    private final ServerSocket server = new ServerSocket();
    private final List<byte[]> received = new ArrayList<>();

    public TcpSink(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::acceptLoop, "tcp-sink");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                synchronized (received) {
                    received.add(bytes.toByteArray());
                    received.notifyAll();
                }
            } catch (IOException closed) {
                // the server was closed, or one connection failed: go on while open
            }
        }
    }

    /** What the first count connections sent, in the order they ended; waits up to timeoutMs. */
    public List<byte[]> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < count && System.currentTimeMillis() < end)
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
