/*
 * Runs a small HTTP/1.1 server on the local network that lets a client holding a per-session token
 * list, read, write, rename, move and delete phone files through a MainActivity.MobileFileBridge.
 * start binds a port in a fixed range, creates a cached thread pool and runs an accept loop on it.
 * Each accepted socket gets its own pool task, which parses one request, answers OPTIONS, checks
 * the token, dispatches by path to a handler and closes the connection. The bridge, token and
 * session id are fields set by the synchronized start and cleared by stopInternal, while worker
 * threads read them without a lock, so handlers copy bridge into a local before use.
 */
package com.fenrevel.hello;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网 HTTP 服务：同一局域网内的客户端凭会话令牌访问手机端文件，传输不经过远程服务器。
 */
public final class MobileFileLanServer {

    private static final String TAG = "MobileFileLanServer";
    /**
     * Ports are tried upward from here, one per attempt, so with 20 tries the server listens on
     * the first free port from 18765 to 18784.
     */
    private static final int PORT_START = 18765;
    private static final int PORT_TRIES = 20;
    /**
     * This timeout applies only while the request line and headers are read; handleClient then
     * sets it to 0 so slow uploads and long file streams are not cut off.
     */
    private static final int HEADER_READ_TIMEOUT_MS = 30_000;

    /**
     * Lazily created by the synchronized getInstance; volatile so other threads see the assigned
     * reference.
     */
    private static volatile MobileFileLanServer instance;

    /**
     * The accept loop reads this without a lock; it is set false before the socket is closed, so
     * the accept exception caused by stopping is not logged as an error.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ServerSocket serverSocket;
    private ExecutorService executor;
    private MainActivity.MobileFileBridge bridge;
    private String sessionToken;
    private String sessionId;

    private MobileFileLanServer() {
    }

    public static synchronized MobileFileLanServer getInstance() {
        if (instance == null) {
            instance = new MobileFileLanServer();
        }
        return instance;
    }

    /**
     * Always stops any previous server first, so each call issues a new token and clients holding
     * the old one get 401. Returns a JSON string. A null bridge gives success false. When the
     * helper says not to start, it gives success true with sameNetwork false and no host, port or
     * token. On success it carries host, hosts, port, token and sessionId for the client.
     */
    public synchronized String start(MainActivity.MobileFileBridge bridge, String sessionId, String lanHostHint) {
        stopInternal();
        JSONObject out = new JSONObject();
        try {
            if (bridge == null) {
                out.put("success", false);
                out.put("sameNetwork", false);
                out.put("error", "File bridge unavailable");
                return out.toString();
            }
            if (!MobileFileLanHelper.shouldStartLanServer()) {
                out.put("success", true);
                out.put("sameNetwork", false);
                return out.toString();
            }
            this.bridge = bridge;
            this.sessionId = sessionId != null ? sessionId : "";
            // A random UUID with its dashes removed, so the token is 32 hex characters.
            this.sessionToken = UUID.randomUUID().toString().replace("-", "");
            // bindServer throws when every port fails, so that failure reaches the catch block
            // below with the exception's message as the error.
            int port = bindServer();
            if (port <= 0) {
                out.put("success", false);
                out.put("sameNetwork", false);
                out.put("error", "Could not start LAN server");
                return out.toString();
            }
            List<String> hosts = MobileFileLanHelper.getLanHostCandidates(lanHostHint);
            boolean sameNet = MobileFileLanHelper.isSameLocalNetwork(lanHostHint);
            // The first candidate host is reported as primary; the helper's preferred host is used
            // only when the candidate list is empty.
            String primary = hosts.isEmpty()
                    ? MobileFileLanHelper.getPreferredLanHost(lanHostHint)
                    : hosts.get(0);
            JSONArray hostsJson = new JSONArray();
            for (String h : hosts) {
                hostsJson.put(h);
            }
            out.put("success", true);
            out.put("sameNetwork", sameNet);
            // sameSubnet carries the same value as sameNetwork.
            out.put("sameSubnet", sameNet);
            out.put("host", primary);
            out.put("hosts", hostsJson);
            out.put("port", port);
            out.put("token", sessionToken);
            out.put("sessionId", this.sessionId);
            Log.i(TAG, "LAN server started http://" + primary + ":" + port
                    + " sameSubnet=" + sameNet + " hosts=" + hosts);
        } catch (Exception e) {
            Log.e(TAG, "start failed", e);
            // Undoes a half-started server: closes a bound socket, shuts down the pool and clears
            // the token so no request can authorize.
            stopInternal();
            try {
                out.put("success", false);
                out.put("sameNetwork", false);
                out.put("error", e.getMessage() != null ? e.getMessage() : "LAN start failed");
            } catch (Exception ignored) {
            }
        }
        return out.toString();
    }

    public synchronized void stop() {
        stopInternal();
    }

    public synchronized boolean isRunning() {
        // Checks the socket as well as the flag, because stopInternal nulls the socket and a
        // closed socket cannot accept.
        return running.get() && serverSocket != null && !serverSocket.isClosed();
    }

    private int bindServer() throws IOException {
        IOException last = null;
        for (int i = 0; i < PORT_TRIES; i++) {
            int port = PORT_START + i;
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port));
                executor = Executors.newCachedThreadPool();
                running.set(true);
                executor.execute(this::acceptLoop);
                return port;
            } catch (IOException e) {
                last = e;
                closeServerSocketQuietly();
            }
        }
        throw last;
    }

    /**
     * Runs on a pool thread until stopInternal clears running or closes the socket; closing makes
     * accept throw, and the loop condition then exits.
     */
    private void acceptLoop() {
        while (running.get() && serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                // The executor is copied to a local because stopInternal may set the field to null
                // between accept and execute; then the client socket is just closed.
                ExecutorService ex = executor;
                if (ex != null) {
                    ex.execute(() -> handleClient(client));
                } else {
                    closeQuietly(client);
                }
            } catch (IOException e) {
                if (running.get()) {
                    Log.w(TAG, "accept error", e);
                }
            }
        }
    }

    /**
     * Handles exactly one request per connection; try-with-resources closes the socket after the
     * response. A request that cannot be parsed, such as an empty first line or a line with no
     * target, closes silently with no response.
     */
    private void handleClient(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(HEADER_READ_TIMEOUT_MS);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            HttpRequest req = HttpRequest.readHeaders(in);
            if (req == null) {
                return;
            }
            s.setSoTimeout(0);
            // OPTIONS is answered before the token check because browser CORS preflight requests
            // carry no Authorization header.
            if ("OPTIONS".equalsIgnoreCase(req.method)) {
                writeJson(out, 204, "{}");
                return;
            }
            if (!authorized(req)) {
                writeJson(out, 401, errorJson("Unauthorized"));
                return;
            }
            // Paths match exactly and exclude the query string, so /api/list/ or /API/list fall
            // through to 404.
            switch (req.path != null ? req.path : "") {
                case "/api/ping":
                    handlePing(out);
                    break;
                case "/api/list":
                    handleList(out, req.query.get("path"));
                    break;
                case "/api/read":
                    handleRead(out, req);
                    break;
                case "/api/write":
                    handleWrite(out, req, in);
                    break;
                case "/api/rename":
                    handleRename(out, req, in);
                    break;
                case "/api/move":
                    handleMove(out, req, in);
                    break;
                case "/api/delete":
                    handleDelete(out, req.query.get("path"));
                    break;
                default:
                    writeJson(out, 404, errorJson("Not found"));
                    break;
            }
        } catch (Exception e) {
            // Any failure, including a header read timeout or an oversized JSON body, is only
            // logged; the client gets no response and the socket still closes.
            Log.e(TAG, "client handler error", e);
        }
    }

    private void handlePing(OutputStream out) throws IOException {
        JSONObject o = new JSONObject();
        try {
            o.put("success", true);
            o.put("sessionId", sessionId != null ? sessionId : "");
        } catch (Exception e) {
            writeJson(out, 500, errorJson("Ping failed"));
            return;
        }
        writeJson(out, 200, o.toString());
    }

    private void handleList(OutputStream out, String path) throws IOException {
        MainActivity.MobileFileBridge b = bridge;
        if (b == null) {
            writeJson(out, 503, errorJson("Bridge unavailable"));
            return;
        }
        writeJson(out, 200, b.listDirectory(path != null ? path : ""));
    }

    /**
     * Two modes: stream=1 or an Accept header containing application/octet-stream sends raw bytes
     * after a binary header, otherwise the bridge returns base64 inside JSON. A negative length
     * from the bridge means the file was not found, and in that case no binary header has been
     * written yet.
     */
    private void handleRead(OutputStream out, HttpRequest req) throws IOException {
        MainActivity.MobileFileBridge b = bridge;
        if (b == null) {
            writeJson(out, 503, errorJson("Bridge unavailable"));
            return;
        }
        String path = req.query.get("path");
        if (path == null) {
            path = "";
        }
        boolean stream = "1".equals(req.query.get("stream"))
                || wantsOctetStream(req);
        if (stream) {
            long len = b.getFileLength(path);
            if (len < 0) {
                writeJson(out, 404, errorJson("File not found"));
                return;
            }
            writeBinaryResponse(out, len, b.getFileName(path));
            b.streamFileToOutput(path, out);
            return;
        }
        // maxBytes defaults to Integer.MAX_VALUE; a value that does not parse, such as
        // maxBytes=abc, keeps that default instead of failing the request.
        int maxBytes = Integer.MAX_VALUE;
        try {
            String mb = req.query.get("maxBytes");
            if (mb != null && !mb.isEmpty()) {
                maxBytes = Integer.parseInt(mb);
            }
        } catch (NumberFormatException ignored) {
        }
        writeJson(out, 200, b.readFileBase64(path, maxBytes));
    }

    private static boolean wantsOctetStream(HttpRequest req) {
        String accept = req.headers.get("accept");
        return accept != null && accept.toLowerCase(Locale.US).contains("application/octet-stream");
    }

    /**
     * POST only. A Content-Type starting with application/octet-stream (any case) streams the raw
     * body from the socket into the bridge, with dirPath and fileName taken from the query and
     * contentLength as the declared size. Any other type is read as a JSON body with dirPath,
     * fileName and base64 fields.
     */
    private void handleWrite(OutputStream out, HttpRequest req, InputStream in) throws IOException {
        if (!"POST".equalsIgnoreCase(req.method)) {
            writeJson(out, 405, errorJson("POST required"));
            return;
        }
        MainActivity.MobileFileBridge b = bridge;
        if (b == null) {
            writeJson(out, 503, errorJson("Bridge unavailable"));
            return;
        }
        String contentType = req.headers.get("content-type");
        if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("application/octet-stream")) {
            String dirPath = req.query.get("dirPath");
            String fileName = req.query.get("fileName");
            writeJson(out, 200, b.writeFileStream(
                    dirPath != null ? dirPath : "",
                    fileName != null ? fileName : "",
                    in,
                    req.contentLength));
            return;
        }
        // The body can be read here because readHeaders consumes bytes one at a time and stops
        // right after the blank line, leaving the body unread in the stream.
        String body = readRequestBody(in, req);
        JSONObject bodyJson;
        try {
            bodyJson = new JSONObject(body);
        } catch (Exception e) {
            writeJson(out, 400, errorJson("Invalid JSON body"));
            return;
        }
        writeJson(out, 200, b.writeFileBase64(
                bodyJson.optString("dirPath", ""),
                bodyJson.optString("fileName", ""),
                bodyJson.optString("base64", "")));
    }

    /**
     * POST only; takes path and newName from a JSON body, with missing fields passed to the bridge
     * as empty strings.
     */
    private void handleRename(OutputStream out, HttpRequest req, InputStream in) throws IOException {
        if (!"POST".equalsIgnoreCase(req.method)) {
            writeJson(out, 405, errorJson("POST required"));
            return;
        }
        MainActivity.MobileFileBridge b = bridge;
        if (b == null) {
            writeJson(out, 503, errorJson("Bridge unavailable"));
            return;
        }
        String body = readRequestBody(in, req);
        JSONObject bodyJson;
        try {
            bodyJson = new JSONObject(body);
        } catch (Exception e) {
            writeJson(out, 400, errorJson("Invalid JSON body"));
            return;
        }
        writeJson(out, 200, b.renameFile(
                bodyJson.optString("path", ""),
                bodyJson.optString("newName", "")));
    }

    /**
     * POST only; takes path and destDir from a JSON body, with missing fields passed to the bridge
     * as empty strings.
     */
    private void handleMove(OutputStream out, HttpRequest req, InputStream in) throws IOException {
        if (!"POST".equalsIgnoreCase(req.method)) {
            writeJson(out, 405, errorJson("POST required"));
            return;
        }
        MainActivity.MobileFileBridge b = bridge;
        if (b == null) {
            writeJson(out, 503, errorJson("Bridge unavailable"));
            return;
        }
        String body = readRequestBody(in, req);
        JSONObject bodyJson;
        try {
            bodyJson = new JSONObject(body);
        } catch (Exception e) {
            writeJson(out, 400, errorJson("Invalid JSON body"));
            return;
        }
        writeJson(out, 200, b.moveFile(
                bodyJson.optString("path", ""),
                bodyJson.optString("destDir", "")));
    }

    /**
     * A missing, zero or negative Content-Length gives an empty string, which JSONObject rejects,
     * so callers answer 400. A length above Integer.MAX_VALUE throws, and handleClient only logs
     * it.
     */
    private static String readRequestBody(InputStream in, HttpRequest req) throws IOException {
        if (req.contentLength <= 0) {
            return "";
        }
        if (req.contentLength > Integer.MAX_VALUE) {
            throw new IOException("Request body too large for JSON handler");
        }
        byte[] buf = HttpRequest.readFully(in, (int) req.contentLength);
        return new String(buf, StandardCharsets.UTF_8);
    }

    /**
     * Accepts any method and takes the path from the query string.
     */
    private void handleDelete(OutputStream out, String path) throws IOException {
        MainActivity.MobileFileBridge b = bridge;
        if (b == null) {
            writeJson(out, 503, errorJson("Bridge unavailable"));
            return;
        }
        writeJson(out, 200, b.deleteFile(path != null ? path : ""));
    }

    /**
     * A header of the form Bearer <token> takes precedence, and when it is present the query token
     * is ignored. Otherwise the token query parameter is compared; a missing one is null and
     * fails. Before start or after stop the token is null and every request is refused.
     */
    private boolean authorized(HttpRequest req) {
        if (sessionToken == null || req == null) {
            return false;
        }
        String auth = req.headers.get("authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            // "Bearer " is 7 characters, so substring(7) is the token, trimmed of surrounding
            // spaces.
            return sessionToken.equals(auth.substring(7).trim());
        }
        String token = req.query.get("token");
        return sessionToken.equals(token);
    }

    /**
     * Order matters: running goes false first so the accept loop treats the close as a stop, then
     * the socket close unblocks accept, then shutdownNow interrupts workers. Clearing token and
     * bridge makes requests still in flight fail authorization or get 503.
     */
    private void stopInternal() {
        running.set(false);
        closeServerSocketQuietly();
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                Log.w(TAG, "executor shutdown failed", e);
            }
            executor = null;
        }
        sessionToken = null;
        sessionId = null;
        bridge = null;
    }

    /**
     * Nulls the field even if close throws, so the next bind attempt starts from a fresh socket.
     */
    private void closeServerSocketQuietly() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                Log.w(TAG, "serverSocket.close failed", e);
            }
            serverSocket = null;
        }
    }

    private static void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Falls back to a fixed literal if building the JSON throws.
     */
    private static String errorJson(String msg) {
        try {
            return new JSONObject()
                    .put("success", false)
                    .put("error", msg)
                    .toString();
        } catch (Exception e) {
            return "{\"success\":false,\"error\":\"error\"}";
        }
    }

    /**
     * Maps the codes this class sends to reason phrases; any other code keeps its number but is
     * labelled OK.
     */
    private static String httpStatusForCode(int code) {
        switch (code) {
            case 200:
                return "OK";
            case 204:
                return "No Content";
            case 400: return "Bad Request";
            case 401:
                return "Unauthorized";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 503:
                return "Service Unavailable";
            default:
                return "OK";
        }
    }

    /**
     * Added to every response so pages from any origin can call the API with Authorization and
     * Content-Type headers.
     */
    private static void appendCorsHeaders(StringBuilder b) {
        b.append("Access-Control-Allow-Origin: *\r\n");
        b.append("Access-Control-Allow-Headers: Authorization, Content-Type, Accept\r\n");
        b.append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n");
    }

    /**
     * Writes only the status line and headers; the caller writes the body right after.
     * Content-Length is left out when the length is negative, and the file name goes into
     * X-File-Name as given.
     */
    private static void writeBinaryResponse(OutputStream out, long contentLength, String fileName) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("HTTP/1.1 200 OK\r\n");
        b.append("Content-Type: application/octet-stream\r\n");
        if (fileName != null && !fileName.isEmpty()) {
            b.append("X-File-Name: ").append(fileName).append("\r\n");
        }
        appendCorsHeaders(b);
        b.append("Connection: close\r\n");
        if (contentLength >= 0) {
            b.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        b.append("\r\n");
        out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * A 204 gets neither a Content-Length nor a body, so the "{}" passed for OPTIONS is dropped.
     * Other codes send the UTF-8 byte length, not the character count.
     */
    private static void writeJson(OutputStream out, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        String status = httpStatusForCode(code);

        StringBuilder b = new StringBuilder();
        b.append("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
        b.append("Content-Type: application/json; charset=utf-8\r\n");
        appendCorsHeaders(b);
        b.append("Connection: close\r\n");
        if (code != 204) {
            b.append("Content-Length: ").append(body.length).append("\r\n");
        }
        b.append("\r\n");

        out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        if (code != 204 && body.length > 0) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * One parsed request. Header names are lowercased and, like query keys, a repeated name keeps
     * only its last value because the maps are plain HashMaps.
     */
    private static final class HttpRequest {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        long contentLength;

        /**
         * Example: "GET /api/list?path=%2Fsdcard HTTP/1.1" splits into method GET, path /api/list
         * and query path=/sdcard; the version part is ignored. The method is uppercased, so "post"
         * matches the POST checks. A Content-Length that does not parse leaves the length at 0.
         */
        static HttpRequest readHeaders(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ", 3);
            if (parts.length < 2) {
                return null;
            }
            HttpRequest req = new HttpRequest();
            req.method = parts[0].trim().toUpperCase(Locale.US);
            parseTarget(parts[1].trim(), req);
            req.contentLength = 0;
            for (;;) {
                String h = readLine(in);
                if (h == null || h.isEmpty()) {
                    break;
                }
                int idx = h.indexOf(':');
                // Lines with no colon, or starting with one, are skipped rather than rejected.
                if (idx <= 0) {
                    continue;
                }
                String name = h.substring(0, idx).trim().toLowerCase(Locale.US);
                String value = h.substring(idx + 1).trim();
                req.headers.put(name, value);
                if ("content-length".equals(name)) {
                    try {
                        req.contentLength = Long.parseLong(value.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            return req;
        }

        /**
         * Splits at the first '?'. Pairs without '=' or with an empty key are dropped, and
         * URLDecoder turns '+' into a space.
         */
        private static void parseTarget(String target, HttpRequest req) {
            String path = target;
            String qs = null;
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                qs = target.substring(q + 1);
            }
            req.path = path;
            if (qs != null) {
                for (String pair : qs.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        String k = decode(pair.substring(0, eq));
                        String v = decode(pair.substring(eq + 1));
                        req.query.put(k, v);
                    }
                }
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                // Malformed percent escapes make URLDecoder throw; the raw text is kept instead.
                return s;
            }
        }

        /**
         * Reads one byte at a time so nothing past the header block leaves the stream. Only CRLF
         * ends a line: a lone CR is kept together with the byte after it, and a bare LF stays in
         * the line. End of stream with nothing read gives null; a partial line at end of stream is
         * returned as is.
         */
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\r') {
                    int n = in.read();
                    if (n == '\n') {
                        break;
                    }
                    buf.write('\r');
                    if (n != -1) {
                        buf.write(n);
                    }
                    continue;
                }
                buf.write(c);
            }
            if (buf.size() == 0 && c == -1) {
                return null;
            }
            return buf.toString(StandardCharsets.UTF_8.name());
        }

        /**
         * Reads until length bytes arrive or the stream ends; on an early end it returns the
         * shorter array without error. The buffer's initial capacity is capped at 8192.
         */
        private static byte[] readFully(InputStream in, int length) throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream(Math.max(0, Math.min(length, 8192)));
            byte[] chunk = new byte[8192];
            int off = 0;
            while (off < length) {
                int n = in.read(chunk, 0, Math.min(chunk.length, length - off));
                if (n < 0) {
                    break;
                }
                all.write(chunk, 0, n);
                off += n;
            }
            return all.toByteArray();
        }
    }
}
