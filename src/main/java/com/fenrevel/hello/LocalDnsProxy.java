package com.fenrevel.hello;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Local HTTP proxy on 127.0.0.1 (ephemeral port) used by Gecko and {@link TabFaviconLoader}.
 * Plain HTTP requests (absolute-URI request line) and CONNECT tunnels are forwarded to the target
 * host, whose name the proxy resolves itself.
 *
 * <p>When a tunnel root CA is set, the first CONNECT to each host also starts a background TLS
 * handshake to that host that trusts only the root CA. A host whose handshake succeeds serves a
 * certificate issued under the tunnel, and {@link #isAtlayoTunnelHost} reports it from then on.</p>
 */
public final class LocalDnsProxy {

    private static final String TAG = "LocalDnsProxy";
    /** Request heads larger than this are rejected. */
    private static final int MAX_HEAD_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int HEAD_READ_TIMEOUT_MS = 30_000;

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "local-dns-proxy");
        t.setDaemon(true);
        return t;
    });
    /** Lowercase hosts whose certificate chains to the tunnel root CA. */
    private final Set<String> tunnelHosts = ConcurrentHashMap.newKeySet();
    /** Lowercase hosts already probed (or being probed), so each host is probed once. */
    private final Set<String> probedHosts = ConcurrentHashMap.newKeySet();

    private volatile X509Certificate atlayoTunnelRootCa;
    private volatile ServerSocket serverSocket;

    public void setAtlayoTunnelRootCa(X509Certificate rootCa) {
        atlayoTunnelRootCa = rootCa;
    }

    /** Binds 127.0.0.1 on an ephemeral port and starts accepting. A second call does nothing. */
    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket = ss;
        executor.execute(() -> acceptLoop(ss));
        Log.i(TAG, "listening on 127.0.0.1:" + ss.getLocalPort());
    }

    /** The listening port, or 0 when the proxy is not running. */
    public int getPort() {
        ServerSocket ss = serverSocket;
        return ss != null ? ss.getLocalPort() : 0;
    }

    /**
     * True once a CONNECT to this host has been seen and the host's TLS certificate chained to the
     * tunnel root CA. Always false without a root CA.
     */
    public boolean isAtlayoTunnelHost(String host) {
        if (host == null || atlayoTunnelRootCa == null) {
            return false;
        }
        return tunnelHosts.contains(host.toLowerCase(Locale.ROOT));
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket client = ss.accept();
                executor.execute(() -> handleClient(client));
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    Log.w(TAG, "accept failed", e);
                }
            }
        }
    }

    private void handleClient(Socket client) {
        Socket upstream = null;
        try {
            client.setSoTimeout(HEAD_READ_TIMEOUT_MS);
            // Buffered for the byte-wise head read; bytes read ahead (a request body) are relayed
            // from this same stream.
            InputStream clientIn = new BufferedInputStream(client.getInputStream());
            OutputStream clientOut = client.getOutputStream();
            String head = readHead(clientIn);
            if (head == null) {
                closeQuietly(client);
                return;
            }
            int lineEnd = head.indexOf("\r\n");
            String requestLine = lineEnd >= 0 ? head.substring(0, lineEnd) : head;
            String[] parts = requestLine.split(" ");
            if (parts.length != 3) {
                replyError(clientOut, "400 Bad Request");
                closeQuietly(client);
                return;
            }
            String method = parts[0];
            String target = parts[1];
            String version = parts[2];

            if ("CONNECT".equalsIgnoreCase(method)) {
                HostPort hp = HostPort.parse(target, 443);
                if (hp == null) {
                    replyError(clientOut, "400 Bad Request");
                    closeQuietly(client);
                    return;
                }
                upstream = connect(hp);
                if (upstream == null) {
                    replyError(clientOut, "502 Bad Gateway");
                    closeQuietly(client);
                    return;
                }
                clientOut.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                clientOut.flush();
                maybeProbeTunnelHost(hp);
            } else {
                // Only absolute http URIs can be forwarded; https always arrives as CONNECT.
                if (!target.regionMatches(true, 0, "http://", 0, 7)) {
                    replyError(clientOut, "400 Bad Request");
                    closeQuietly(client);
                    return;
                }
                int pathStart = target.indexOf('/', 7);
                String authority = pathStart >= 0 ? target.substring(7, pathStart) : target.substring(7);
                String path = pathStart >= 0 ? target.substring(pathStart) : "/";
                int at = authority.lastIndexOf('@');
                if (at >= 0) {
                    authority = authority.substring(at + 1);
                }
                HostPort hp = HostPort.parse(authority, 80);
                if (hp == null) {
                    replyError(clientOut, "400 Bad Request");
                    closeQuietly(client);
                    return;
                }
                upstream = connect(hp);
                if (upstream == null) {
                    replyError(clientOut, "502 Bad Gateway");
                    closeQuietly(client);
                    return;
                }
                // The request goes out in origin form. Proxy headers are dropped and the upstream
                // connection is closed after one response, so each client connection carries a
                // single request to a single host.
                StringBuilder sb = new StringBuilder();
                sb.append(method).append(' ').append(path).append(' ').append(version).append("\r\n");
                String[] lines = lineEnd >= 0 ? head.substring(lineEnd + 2).split("\r\n") : new String[0];
                for (String line : lines) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("proxy-connection:")
                            || lower.startsWith("proxy-authorization:")
                            || lower.startsWith("connection:")
                            || lower.startsWith("keep-alive:")) {
                        continue;
                    }
                    sb.append(line).append("\r\n");
                }
                sb.append("Connection: close\r\n\r\n");
                OutputStream upOut = upstream.getOutputStream();
                upOut.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
                upOut.flush();
            }

            client.setSoTimeout(0);
            relay(clientIn, client, upstream);
        } catch (IOException e) {
            Log.d(TAG, "connection ended: " + e.getMessage());
        } finally {
            closeQuietly(upstream);
            closeQuietly(client);
        }
    }

    /** Resolves the host with InetAddress and connects; null when either step fails. */
    private static Socket connect(HostPort hp) {
        Socket s = new Socket();
        try {
            InetAddress addr = InetAddress.getByName(hp.host);
            s.connect(new InetSocketAddress(addr, hp.port), CONNECT_TIMEOUT_MS);
            return s;
        } catch (IOException e) {
            Log.d(TAG, "connect " + hp.host + ":" + hp.port + " failed: " + e.getMessage());
            closeQuietly(s);
            return null;
        }
    }

    /**
     * Copies client to upstream on a second thread and upstream to client on this one. The end of
     * the client stream half-closes upstream; the end of the upstream stream ends the relay.
     */
    private void relay(InputStream clientIn, Socket client, Socket upstream) throws IOException {
        OutputStream upOut = upstream.getOutputStream();
        executor.execute(() -> {
            copy(clientIn, upOut);
            try {
                upstream.shutdownOutput();
            } catch (IOException ignored) {
                // already closed
            }
        });
        copy(upstream.getInputStream(), client.getOutputStream());
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[16 * 1024];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    /** Reads up to and including the blank line; the bytes after it stay in the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int matched = 0;
        while (buf.size() < MAX_HEAD_BYTES) {
            int b = in.read();
            if (b == -1) {
                return null;
            }
            buf.write(b);
            // Counts the CR LF CR LF sequence byte by byte.
            if ((b == '\r' && (matched == 0 || matched == 2)) || (b == '\n' && (matched == 1 || matched == 3))) {
                matched++;
                if (matched == 4) {
                    String s = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
                    return s.substring(0, s.length() - 4);
                }
            } else {
                matched = b == '\r' ? 1 : 0;
            }
        }
        return null;
    }

    private static void replyError(OutputStream out, String status) {
        try {
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException ignored) {
            // client gone
        }
    }

    private void maybeProbeTunnelHost(HostPort hp) {
        X509Certificate root = atlayoTunnelRootCa;
        if (root == null) {
            return;
        }
        String key = hp.host.toLowerCase(Locale.ROOT);
        if (!probedHosts.add(key)) {
            return;
        }
        executor.execute(() -> {
            if (handshakeTrustingOnly(root, hp)) {
                tunnelHosts.add(key);
            }
        });
    }

    /**
     * A TLS handshake whose only trust anchor is the root CA. It succeeds only when the host's
     * chain is issued under that root. No application data is sent.
     */
    private static boolean handshakeTrustingOnly(X509Certificate root, HostPort hp) {
        Socket raw = connect(hp);
        if (raw == null) {
            return false;
        }
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("atlayo_tunnel_root", root);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            try (SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(raw, hp.host, hp.port, true)) {
                tls.setSoTimeout(CONNECT_TIMEOUT_MS);
                tls.startHandshake();
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(raw);
        }
    }

    private static void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    /** host[:port] or [ipv6][:port]. */
    private static final class HostPort {
        final String host;
        final int port;

        private HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        static HostPort parse(String authority, int defaultPort) {
            if (authority == null || authority.isEmpty()) {
                return null;
            }
            String host;
            String portPart = null;
            if (authority.startsWith("[")) {
                int close = authority.indexOf(']');
                if (close < 0) {
                    return null;
                }
                host = authority.substring(1, close);
                if (close + 1 < authority.length()) {
                    if (authority.charAt(close + 1) != ':') {
                        return null;
                    }
                    portPart = authority.substring(close + 2);
                }
            } else {
                int colon = authority.lastIndexOf(':');
                if (colon >= 0) {
                    host = authority.substring(0, colon);
                    portPart = authority.substring(colon + 1);
                } else {
                    host = authority;
                }
            }
            if (host.isEmpty()) {
                return null;
            }
            int port = defaultPort;
            if (portPart != null) {
                try {
                    port = Integer.parseInt(portPart);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (port <= 0 || port > 65535) {
                return null;
            }
            return new HostPort(host, port);
        }
    }
}
