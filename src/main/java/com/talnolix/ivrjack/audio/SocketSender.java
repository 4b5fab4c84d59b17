/*
 * Sends one block of samples over TCP as big-endian 16-bit bytes. It converts on the caller's
 * thread, then starts a new thread that connects to the host named by a system property, writes
 * once and closes. Every call opens its own connection, so blocks sent close together may arrive
 * in any order, and failures are only logged.
 */
package com.talnolix.ivrjack.audio;

import com.talnolix.ivrjack.log.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketSender {

    private static final Log log = Log.getLogger("socket");

    public static void sendSamples(short[] samples, int offset, int length) {
        // Two bytes per sample, high byte first: 0x1234 gives 0x12, 0x34 and -2 gives 0xFF, 0xFE.
        // Because of this copy, the caller can reuse samples at once.
        final byte[] bytes = new byte[length * 2];
        for (int i = 0, j = 0; i < length; ++i, j += 2) {
            bytes[j] = (byte) (samples[i + offset] >>> 8);
            bytes[j + 1] = (byte) samples[i + offset];
        }
        new Thread() {
            @Override
            public void run() {
                Socket socket = null;
                OutputStream stream = null;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(System.getProperty("ivrjack.socket.host", "192.168.28.237"), 20001));
                    socket.setSoTimeout(5000);
                    stream = socket.getOutputStream();
                    stream.write(bytes, 0, bytes.length);
                    log.info("AudioSocket send: " + bytes.length);
                } catch (IOException e) {
                    log.e("AudioSocket send failed: " + e.getMessage());
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }.start();
    }

}
