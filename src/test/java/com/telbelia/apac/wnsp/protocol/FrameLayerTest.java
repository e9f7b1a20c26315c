/*
 * Runs FrameLayer over a loopback socket against a raw peer. A sent message must appear on the
 * wire as STX, type, two-byte length, data, CRC-8 and ETX, and the same bytes written back must
 * come out of recv as the same message. A frame with a changed CRC or without STX must make recv
 * throw IOException.
 */
package com.telbelia.apac.wnsp.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

import org.junit.jupiter.api.Test;

class FrameLayerTest {

    @Test
    void sendThenRecvOverLoopbackAndRejectBadFrames() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The server is bound on port 0 and its real port is read back. The 2000 ms timeout
            // bounds the connect and each read, so a recv that waits too long fails instead of
            // hanging the test.
            FrameLayer layer = new FrameLayer(new SocketLink(SocketFactory.getDefault(), "127.0.0.1", server.getLocalPort(), 2000));
            layer.open();
            try (Socket peer = server.accept()) {
                InputStream in = peer.getInputStream();
                OutputStream out = peer.getOutputStream();

                layer.send(new Message(MessageType.SERVICE_REQUEST, "123456789".getBytes(StandardCharsets.US_ASCII)));
                // Four bytes come before the data, then nine data bytes, then CRC and ETX: 15
                // bytes in all.
                byte[] frame = in.readNBytes(4 + 9 + 2);
                // SERVICE_REQUEST goes out as type byte 'E', and length 9 is sent low byte first,
                // as 9 then 0.
                assertArrayEquals(new byte[]{0x02, 'E', 9, 0}, java.util.Arrays.copyOf(frame, 4));
                // CRC-8 (poly 0x07, init 0) over type, length and data
                assertEquals((byte) 0x18, frame[13]);
                assertEquals(0x03, frame[14]);

                out.write(frame);
                Message echoed = layer.recv();
                assertEquals(MessageType.SERVICE_REQUEST, echoed.getType());
                assertEquals("123456789", new String(echoed.getData(), StandardCharsets.US_ASCII));

                byte[] badCrc = frame.clone();
                // Flipping a single bit of the CRC byte is enough for recv to reject the frame.
                badCrc[13] ^= 0x01;
                out.write(badCrc);
                assertThrows(IOException.class, layer::recv);

                byte[] noStx = frame.clone();
                // Only the first byte differs from the good frame, and recv must still throw.
                noStx[0] = 0x00;
                out.write(noStx);
                assertThrows(IOException.class, layer::recv);
            }
        }
    }
}
