/*
 * Sends audio bytes over TCP from one background looper thread. writeSamples and writeBytes post
 * tasks to a handler, the looper runs them one at a time in posting order, and each task connects,
 * writes and disconnects. start must be called before either write method, since it creates the
 * handler. Apart from quit, only the looper thread touches the socket fields.
 */
package com.talnolix.ivrjack.audio;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketWriterThread extends HandlerThread {

    private String host = "192.168.28.237";
    private static final int port = 20001;

    private Handler handler;

    private Socket socket;
    private OutputStream stream;

    public SocketWriterThread() {
        super("socket");
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper waits until the new thread's looper exists, so the handler is bound to that
        // thread.
        handler = new Handler(getLooper());
    }

    @Override
    public boolean quit() {
        // Runs on the caller's thread. Quitting the looper drops writes that are still queued; a
        // write under way fails on its closed socket, and the looper thread clears the fields.
        Socket socket = this.socket;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
        return super.quit();
    }

    public void writeSamples(short[] samples, int offset, int length) {
        final byte[] bytes = new byte[length * 2];
        for (int i = 0, j = 0; i < length; ++i, j += 2) {
            // Samples are copied high byte first before posting, so the caller may reuse its
            // array. writeBytes posts the caller's array itself, which must stay unchanged until
            // it is sent.
            bytes[j + 0] = (byte) (samples[i + offset] >>> 8);
            bytes[j + 1] = (byte) samples[i + offset];
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeNow(bytes, 0, bytes.length);
            }
        });
    }

    public void writeBytes(final byte[] bytes, final int offset, final int length) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeNow(bytes, offset, length);
            }
        });
    }

    private void writeNow(byte[] bytes, int offset, int length) {
        try {
            connect();
            stream.write(bytes, offset, length);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        } finally {
            disconnect();
        }
    }

    private void connect() throws IOException {
        if (socket == null) {
            socket = new Socket();
            // A connection attempt gives up after 5 seconds, and later blocking reads also time
            // out after 5 seconds.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            stream = socket.getOutputStream();
        }
    }

    private void disconnect() {
        try {
            if (socket != null)
                socket.close();
            if (stream != null)
                stream.close();
        } catch (IOException e) {
        } finally {
            // Clearing both fields in finally makes the next task open a new connection even if
            // closing failed.
            socket = null;
            stream = null;
        }
    }
}
