/*
 * Runs a loopback origin server next to the app's LocalDnsProxy and checks what the proxy passes
 * on. The origin thread takes one connection at a time. For each one it queues the request head it
 * read, answers a fixed 200 reply whose body is "hello", and closes the socket. Tests read that
 * queue to see exactly what the proxy forwarded. viaProxy acts as the proxy's client, sending
 * either a plain proxied request or a CONNECT followed by bytes meant for the tunnel.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDnsProxyTest {
    /**
     * Bound to a system-chosen loopback port in setUp. Closing it in tearDown is what ends the
     * origin thread's accept loop.
     */
    private ServerSocket origin;
    /** The request heads the origin received. */
    private final BlockingQueue<String> heads = new LinkedBlockingQueue<>();
    private final LocalDnsProxy proxy = new LocalDnsProxy();

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, so tests read the real one back with
        // getLocalPort. The backlog is 5.
        origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Once the socket is closed, accept throws. The catch swallows that, and this
            // condition then ends the thread.
            while (!origin.isClosed()) {
                try (Socket s = origin.accept()) {
                    // Without a read timeout, a request that never sends its blank line would
                    // block this thread for good.
                    s.setSoTimeout(5000);
                    heads.add(readHead(s.getInputStream()));
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException ignored) {
                    // closed
                }
            }
        });
        // A daemon thread still blocked in accept cannot keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        proxy.start();
    }

    @After
    public void tearDown() throws Exception {
        origin.close();
        // The proxy has no stop(): its listening socket is closed directly, which ends its accept loop.
        Field f = LocalDnsProxy.class.getDeclaredField("serverSocket");
        f.setAccessible(true);
        ((ServerSocket) f.get(proxy)).close();
    }

    /**
     * Reads one byte at a time until the text ends with the blank line that closes an HTTP head,
     * or until end of stream. Bytes after the head stay in the stream, which viaProxy relies on.
     * ISO-8859-1 maps each byte to one char, so the check sees the raw bytes.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (!b.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) break;
            b.write(c);
        }
        return b.toString("ISO-8859-1");
    }

    /** Sends the request through the proxy (then, in a tunnel, the second text) and returns all it answers. */
    private String viaProxy(String request, String inTunnel) throws IOException {
        try (Socket c = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
            c.setSoTimeout(5000);
            OutputStream out = c.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            String got = "";
            // For a tunnel, the proxy's own reply head is read before the inner text is written,
            // so that text only goes out once the tunnel is set up. got keeps that head at the
            // front of the result.
            if (inTunnel != null) {
                got = readHead(c.getInputStream());
                out.write(inTunnel.getBytes(StandardCharsets.ISO_8859_1));
            }
            // readAllBytes returns only at end of stream, so the test needs the proxy to close the
            // client side after the origin's reply. A stall shows up as a timeout after 5 s.
            return got + new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test(timeout = 20000)
    public void forwardsAPlainHttpRequestInOriginForm() throws Exception {
        int port = origin.getLocalPort();
        // An absolute-form request target plus a Proxy-Connection header. The origin should see
        // the origin-form target "/path?q=1" and no Proxy-Connection header.
        String reply = viaProxy("GET http://127.0.0.1:" + port + "/path?q=1 HTTP/1.1\r\nHost: 127.0.0.1:" + port
                + "\r\nProxy-Connection: keep-alive\r\n\r\n", null);
        // Waits up to 5 s for the origin thread to queue what it received.
        String head = heads.poll(5, TimeUnit.SECONDS);
        assertTrue(head, head.startsWith("GET /path?q=1 HTTP/1.1\r\n"));
        assertFalse(head, head.toLowerCase().contains("proxy-connection"));
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK") && reply.endsWith("hello"));
    }

    @Test(timeout = 20000)
    public void tunnelsAConnect() throws Exception {
        // A CONNECT with no headers. The second text is an ordinary request that travels through
        // the tunnel.
        String reply = viaProxy("CONNECT 127.0.0.1:" + origin.getLocalPort() + " HTTP/1.1\r\n\r\n",
                "GET /inside HTTP/1.1\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 Connection Established\r\n\r\nHTTP/1.1 200 OK"));
        // The origin must receive the inner request byte for byte, which shows tunnel data is
        // relayed without rewriting.
        assertEquals("GET /inside HTTP/1.1\r\n\r\n", heads.poll(5, TimeUnit.SECONDS));
        assertTrue(reply.endsWith("hello"));
    }
}
