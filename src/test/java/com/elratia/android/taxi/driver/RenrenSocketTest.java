/*
 * Checks that RenrenSocket.acceptOrder sends one framed message to a real loopback TCP peer, and
 * that the bytes match a hand-built frame exactly. The test opens the server socket first, then
 * the client connection, then accepts it. It sends through the client, closes only the client's
 * output, and reads the peer's input until end of stream. It then compares the result with the
 * expected hex list that the bytes helper parses.
 */
package com.elratia.android.taxi.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.elratia.android.entity.OrderInfo;
import com.elratia.android.socket.RenrenSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RenrenSocketTest extends AppTestBase {

    @Test
    public void acceptOrderWritesFramedEscapedBytes() throws Exception {
        ServiceLocation service = Robolectric.buildService(ServiceLocation.class).create().get();
        OrderInfo order = new OrderInfo();
        order.setOrderId("007E7D01");
        // Port 0 lets the system pick a free port, and the backlog of 1 is enough because exactly
        // one client connects before accept is called.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
             Socket peer = listener.accept()) {
            assertTrue(RenrenSocket.acceptOrder(client, order, service));
            // Closing only the output side makes the peer see end of stream, so the read loop
            // below ends at -1 instead of blocking forever.
            client.shutdownOutput();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            InputStream in = peer.getInputStream();
            for (int b; (b = in.read()) != -1; ) {
                got.write(b);
            }
            // 0B01 0004 100005138044 流水号0001 订单号 007E7D01，异或校验码 0xCF，7E/7D 转义，首尾 7E
            byte[] expected = bytes("7E 0B 01 00 04 10 00 05 13 80 44 00 01 00 7D 02 7D 01 01 CF 7E");
            // The order id 007E7D01 shows the escaping: 7E is sent as 7D 02 and 7D as 7D 01, so
            // neither can be mistaken for the 7E frame markers at either end.
            assertArrayEquals(expected, got.toByteArray());
        }
    }

    /**
     * Splits on single spaces and parses each piece as base 16; the cast wraps values above 7F, so
     * "CF" (207) becomes the byte -49.
     */
    private static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }
}
