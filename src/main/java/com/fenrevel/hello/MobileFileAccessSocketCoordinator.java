/*
 * Runs one phone-side file access session at a time. startSession reads the desktop's JSON, starts
 * the LAN server, shows a notification and opens a Socket.IO connection. Incoming request events
 * are parsed, run one by one on a worker thread against the file bridge, and answered on the main
 * thread. Socket callbacks and heartbeat are posted to the main looper and change shared state
 * under the instance lock: sessionActive, sessionId, the socket and the disconnect timer. The
 * access response built from the LAN result goes out once, on the first successful connect;
 * stopping clears the session fields so the next start begins from scratch.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native-owned mobile file access socket session. Serves desktop file requests through the
 * phone's file bridge and optionally a LAN server.
 */
public final class MobileFileAccessSocketCoordinator {

    private static final String TAG = "MobileFileAccessSocket";
    private static final String SERVER_URL = "https://server.example:8443";
    /**
     * Grace period counted from the first disconnect seen: if the disconnect is noted at 10_000
     * ms, the first heartbeat at or after 100_000 ms ends the session.
     */
    private static final long DISCONNECT_DISMISS_MS = 90_000L;

    /**
     * volatile plus the synchronized get gives one lazily created instance per process, and it
     * keeps the application context, not the caller's context.
     */
    private static volatile MobileFileAccessSocketCoordinator sInstance;

    private final Context appCtx;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs bridge calls one at a time in arrival order, so two requests never
     * touch the file bridge concurrently; it is a daemon so it does not keep the JVM alive.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(
                    r -> {
                        Thread t = new Thread(r, "MobileFileAccessSocketWorker");
                        t.setDaemon(true);
                        return t;
                    });

    /**
     * Replaced by each connectSocket and nulled by disconnectSocketInternal; read from both the
     * main thread and the worker.
     */
    private Socket socket;
    private boolean sessionActive;
    private String sessionId = "";
    private String requestSocketId = "";
    private String sub = "";
    private String txn = "";
    /**
     * Zero means connected or no disconnect seen yet; otherwise it holds the wall-clock millis of
     * the first disconnect seen.
     */
    private long disconnectedSinceMs;
    /**
     * Set only after a successful emit, so reconnects within one session do not resend
     * pendingAccessResponse.
     */
    private boolean accessResponseSent;
    private JSONObject pendingAccessResponse;

    private MainActivity.MobileFileBridge bridge;

    /**
     * Lets handler bodies throw JSON or bridge exceptions, which emitBridgeResponse turns into
     * error payloads.
     */
    private interface ResponseSupplier {
        JSONObject get() throws Exception;
    }

    private MobileFileAccessSocketCoordinator(Context appCtx) {
        this.appCtx = appCtx;
    }

    public static synchronized MobileFileAccessSocketCoordinator get(Context context) {
        if (sInstance == null) {
            sInstance = new MobileFileAccessSocketCoordinator(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized boolean isSessionActive() {
        // The flag alone is not enough; an active session must also carry a non-empty id.
        return sessionActive && sessionId != null && !sessionId.isEmpty();
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    /**
     * Starts a session from the given JSON payload, starts the LAN server and connects the socket.
     */
    public synchronized JSONObject startSession(String payloadJson) {
        JSONObject out = new JSONObject();
        try {
            // A null or blank payload becomes an empty object, so it ends in "Missing sessionId"
            // rather than a parse exception.
            JSONObject start =
                    payloadJson == null || payloadJson.trim().isEmpty()
                            ? new JSONObject()
                            : new JSONObject(payloadJson);
            String id = start.optString("sessionId", "").trim();
            if (id.isEmpty()) {
                out.put("success", false);
                out.put("error", "Missing sessionId");
                return out;
            }
            // Tears down any earlier session (socket, LAN server, notification) without telling
            // the desktop, before its fields are overwritten.
            stopSessionInternal(false);
            sessionId = id;
            requestSocketId = start.optString("requestSocketId", "").trim();
            String label = start.optString("desktopLabel", "Desktop").trim();
            if (label.isEmpty()) {
                label = "Desktop";
            }
            sub = resolveSub(start.optString("sub", ""));
            txn = resolveTxn(start.optString("txn", ""));
            // Marked active before the LAN server and socket start, so callbacks and requests that
            // arrive early find the session active.
            sessionActive = true;
            accessResponseSent = false;
            disconnectedSinceMs = 0L;
            bridge = createBridge();

            String remoteIps = "[]";
            // desktopLocalIps may come as a JSON array, which is serialized, or as a string, which
            // is passed through; any other type leaves "[]".
            if (start.has("desktopLocalIps")) {
                Object ips = start.get("desktopLocalIps");
                if (ips instanceof JSONArray) {
                    remoteIps = ips.toString();
                } else if (ips instanceof String) {
                    remoteIps = (String) ips;
                }
            }

            String lanJson =
                    MobileFileLanServer.getInstance().start(bridge, sessionId, remoteIps);
            JSONObject lan = new JSONObject(lanJson);
            // Built before the socket connects, so onSocketConnected has it ready to emit.
            pendingAccessResponse = buildAccessResponse(lan);

            // LAN details are returned only when the server reports success and host, port and
            // token are all present; buildAccessResponse applies the same test.
            boolean lanActive =
                    lan.optBoolean("success", false)
                            && lan.has("host")
                            && lan.has("port")
                            && lan.has("token");
            out.put("success", true);
            out.put("lanActive", lanActive);
            if (lanActive) {
                out.put("host", lan.optString("host"));
                out.put("port", lan.optInt("port"));
                out.put("token", lan.optString("token"));
            }
            MobileFileAccessNotifier.show(appCtx, sessionId, label);
            connectSocket();
            return out;
        } catch (Exception e) {
            Log.e(TAG, "startSession failed", e);
            try {
                out.put("success", false);
                out.put("error", e.getMessage() != null ? e.getMessage() : "Start failed");
            } catch (Exception ignore) {
            }
            stopSessionInternal(false);
            return out;
        }
    }

    public synchronized void stopSession(boolean notifyDesktop) {
        // Captured before stopSessionInternal clears it; the ended callback fires only if a
        // session id existed, with "stopped" when the desktop was told and "ended" otherwise.
        String id = sessionId;
        stopSessionInternal(notifyDesktop);
        if (id != null && !id.isEmpty()) {
            MainActivity.notifyMobileFileNativeSessionEnded(
                    appCtx, id, notifyDesktop ? "stopped" : "ended");
        }
    }

    /** Emits a session ping when connected; ends the session after a long disconnect. */
    public void heartbeat() {
        // Runs the check on the main thread, the same thread that handles socket callbacks and
        // emits.
        mainHandler.post(this::heartbeatOnMain);
    }

    /**
     * Three cases: connected resets the timer and pings; disconnected for at least
     * DISCONNECT_DISMISS_MS stops the session; a disconnect with no timer yet starts the timer, so
     * the first heartbeat while offline arms it and later ones compare against it.
     */
    private synchronized void heartbeatOnMain() {
        if (!sessionActive) {
            return;
        }
        Socket s = socket;
        if (s != null && s.connected()) {
            disconnectedSinceMs = 0L;
            try {
                s.emit("mobile_file_session_ping", pingPayload());
            } catch (Exception e) {
                Log.w(TAG, "session ping failed", e);
            }
        } else if (disconnectedSinceMs > 0L
                && System.currentTimeMillis() - disconnectedSinceMs >= DISCONNECT_DISMISS_MS) {
            Log.w(TAG, "socket disconnected too long — ending session " + sessionId);
            // stopSession is synchronized as well; the lock is already held here and Java monitors
            // are reentrant.
            stopSession(true);
        } else if (disconnectedSinceMs <= 0L) {
            disconnectedSinceMs = System.currentTimeMillis();
        }
    }

    private JSONObject buildAccessResponse(JSONObject lan) throws Exception {
        JSONObject response = new JSONObject();
        response.put("sessionId", sessionId);
        response.put("accepted", true);
        if (requestSocketId != null && !requestSocketId.isEmpty()) {
            response.put("requestSocketId", requestSocketId);
        }
        if (lan != null
                && lan.optBoolean("success", false)
                && lan.has("host")
                && lan.has("port")
                && lan.has("token")) {
            // The same flag is sent under both keys.
            boolean same = lan.optBoolean("sameSubnet", false);
            JSONObject lanPayload = new JSONObject();
            lanPayload.put("sameNetwork", same);
            lanPayload.put("sameSubnet", same);
            lanPayload.put("host", lan.optString("host"));
            lanPayload.put("port", lan.optInt("port"));
            lanPayload.put("token", lan.optString("token"));
            // hosts is copied through unchanged when the LAN result has it.
            if (lan.has("hosts")) {
                lanPayload.put("hosts", lan.get("hosts"));
            }
            response.put("lan", lanPayload);
        }
        return response;
    }

    private JSONObject pingPayload() throws Exception {
        JSONObject ping = new JSONObject();
        ping.put("sessionId", sessionId);
        return ping;
    }

    private MainActivity.MobileFileBridge createBridge() {
        // Prefers the bridge owned by a live MainActivity; otherwise builds one from the
        // application context, so a session can run without the activity.
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            return activity.getMobileFileBridge();
        }
        return new MainActivity.MobileFileBridge(appCtx);
    }

    private void connectSocket() {
        // Drops the previous socket and its listeners first, so handlers are not registered twice.
        disconnectSocketInternal();
        IO.Options opts = new IO.Options();
        // forceNew gives this session its own connection; reconnects are unlimited with a 400 ms
        // to 8 s backoff, a 20 s connect timeout, and websocket tried before polling.
        opts.forceNew = true;
        opts.reconnection = true;
        opts.reconnectionAttempts = Integer.MAX_VALUE;
        opts.reconnectionDelay = 400;
        opts.reconnectionDelayMax = 8000;
        opts.timeout = 20000;
        opts.transports = new String[] {"websocket", "polling"};
        try {
            socket = IO.socket(URI.create(SERVER_URL), opts);
        } catch (Exception e) {
            Log.e(TAG, "IO.socket failed", e);
            return;
        }

        // Socket.IO calls listeners on its own threads; posting to the main handler keeps them in
        // order with heartbeat and emit.
        socket.on(Socket.EVENT_CONNECT, a -> mainHandler.post(this::onSocketConnected));
        socket.on(Socket.EVENT_DISCONNECT, a -> mainHandler.post(this::onSocketDisconnected));
        socket.on(
                Socket.EVENT_CONNECT_ERROR,
                a -> {
                    Object err = a.length > 0 ? a[0] : null;
                    if (err instanceof Throwable) {
                        Log.w(TAG, "connect error", (Throwable) err);
                    } else {
                        Log.w(TAG, "connect error " + err);
                    }
                    // A connect error counts as a disconnect so the dismiss timer starts even if
                    // no connection was ever made.
                    mainHandler.post(this::onSocketDisconnected);
                });

        // Each request event is handled on the worker, and its handler replies with the matching
        // *_response event.
        registerHandler("mobile_file_list_request", this::handleListRequest);
        registerHandler("mobile_file_read_request", this::handleReadRequest);
        registerHandler("mobile_file_read_chunk_request", this::handleReadChunkRequest);
        registerHandler("mobile_file_write_request", this::handleWriteRequest);
        registerHandler("mobile_file_move_request", this::handleMoveRequest);
        registerHandler("mobile_file_rename_request", this::handleRenameRequest);
        registerHandler("mobile_file_delete_request", this::handleDeleteRequest);
        registerHandler("mobile_file_access_stop", this::handleAccessStop);

        try {
            // connect returns at once; the result comes later through EVENT_CONNECT or
            // EVENT_CONNECT_ERROR.
            socket.connect();
            Log.i(TAG, "socket.connect session=" + sessionId);
        } catch (Exception e) {
            Log.e(TAG, "socket.connect failed", e);
        }
    }

    private void registerHandler(String event, EventHandler handler) {
        socket.on(
                event,
                args -> {
                    // Payloads that cannot be turned into a JSONObject are dropped without any
                    // reply.
                    JSONObject data = coerceFirstJsonObject(args);
                    if (data == null) {
                        return;
                    }
                    worker.execute(() -> handler.handle(data));
                });
    }

    private interface EventHandler {
        void handle(JSONObject data);
    }

    private synchronized void onSocketConnected() {
        if (!sessionActive || socket == null) {
            return;
        }
        disconnectedSinceMs = 0L;
        // register_session is sent only with a non-empty sub; txn goes along even when empty.
        if (!sub.isEmpty()) {
            socket.emit("register_session", sub, txn);
        }
        maybeEmitAccessResponse();
        Log.i(TAG, "connected session=" + sessionId);
    }

    private synchronized void onSocketDisconnected() {
        if (!sessionActive) {
            return;
        }
        // Keeps the earliest disconnect time, so repeated errors while reconnecting do not push
        // the dismiss deadline back.
        if (disconnectedSinceMs <= 0L) {
            disconnectedSinceMs = System.currentTimeMillis();
        }
        Log.i(TAG, "disconnected session=" + sessionId);
    }

    private synchronized void maybeEmitAccessResponse() {
        // The flag is set only after the emit succeeds, so a failed emit is retried on the next
        // connect.
        if (accessResponseSent || pendingAccessResponse == null) {
            return;
        }
        Socket s = socket;
        if (s == null || !s.connected()) {
            return;
        }
        try {
            s.emit("mobile_file_access_response", pendingAccessResponse);
            accessResponseSent = true;
            Log.i(TAG, "emitted mobile_file_access_response session=" + sessionId);
        } catch (Exception e) {
            Log.e(TAG, "emit access response failed", e);
        }
    }

    private void handleListRequest(JSONObject data) {
        emitBridgeResponse(
                "mobile_file_list_response",
                data,
                () -> {
                    if (sessionMismatch(data)) {
                        return errorResponse(
                                "Session mismatch — approve the latest request on your phone");
                    }
                    if (!isSessionActive()) {
                        return errorResponse("File access session is not active on phone");
                    }
                    // Copied to a local because stopSessionInternal can null the field on the main
                    // thread while this runs on the worker.
                    MainActivity.MobileFileBridge b = bridge;
                    if (b == null) {
                        return errorResponse(
                                "File bridge unavailable — reopen the app on your phone and try again");
                    }
                    return parseBridgeJson(
                            b.listDirectory(data.optString("path", "")), "List failed");
                });
    }

    private void handleReadRequest(JSONObject data) {
        emitBridgeResponse(
                "mobile_file_read_response",
                data,
                () -> {
                    if (sessionMismatch(data)) {
                        return errorResponse("Session mismatch");
                    }
                    MainActivity.MobileFileBridge b = bridge;
                    if (b == null) {
                        return errorResponse("File bridge unavailable");
                    }
                    // Zero, negative or missing maxBytes means no limit (Integer.MAX_VALUE).
                    int maxBytes = data.optInt("maxBytes", 0);
                    if (maxBytes <= 0) {
                        maxBytes = Integer.MAX_VALUE;
                    }
                    return parseBridgeJson(
                            b.readFileBase64(data.optString("path", ""), maxBytes), "Read failed");
                });
    }

    private void handleReadChunkRequest(JSONObject data) {
        emitBridgeResponse(
                "mobile_file_read_chunk_response",
                data,
                () -> {
                    if (sessionMismatch(data)) {
                        return errorResponse("Session mismatch");
                    }
                    MainActivity.MobileFileBridge b = bridge;
                    if (b == null) {
                        return errorResponse("File bridge unavailable");
                    }
                    // Offset defaults to 0 and length to 262144 bytes (256 KiB) when the request
                    // omits them.
                    long offset = data.optLong("offset", 0L);
                    int maxBytes = data.optInt("length", 256 * 1024);
                    JSONObject chunk =
                            parseBridgeJson(
                                    b.readFileChunkBase64(
                                            data.optString("path", ""), offset, maxBytes),
                                    "Chunk read failed");
                    // transferId is echoed back so the desktop can match the chunk to its
                    // transfer.
                    if (data.has("transferId") && !data.isNull("transferId")) {
                        chunk.put("transferId", data.opt("transferId"));
                    }
                    return chunk;
                });
    }

    private void handleWriteRequest(JSONObject data) {
        emitBridgeResponse(
                "mobile_file_write_response",
                data,
                () -> {
                    if (sessionMismatch(data)) {
                        return errorResponse("Session mismatch");
                    }
                    if (!isSessionActive()) {
                        return errorResponse("File access session is not active on phone");
                    }
                    MainActivity.MobileFileBridge b = bridge;
                    if (b == null) {
                        return errorResponse("File bridge unavailable");
                    }
                    return parseBridgeJson(
                            b.writeFileBase64(
                                    data.optString("dirPath", ""),
                                    data.optString("fileName", ""),
                                    data.optString("base64", "")),
                            "Upload failed");
                });
    }

    private void handleMoveRequest(JSONObject data) {
        emitBridgeResponse(
                "mobile_file_move_response",
                data,
                () -> {
                    if (sessionMismatch(data)) {
                        return errorResponse("Session mismatch");
                    }
                    MainActivity.MobileFileBridge b = bridge;
                    if (b == null) {
                        return errorResponse("File bridge unavailable");
                    }
                    return parseBridgeJson(
                            b.moveFile(
                                    data.optString("path", ""), data.optString("destDir", "")),
                            "Move failed");
                });
    }

    private void handleRenameRequest(JSONObject data) {
        emitBridgeResponse(
                "mobile_file_rename_response",
                data,
                () -> {
                    if (sessionMismatch(data)) {
                        return errorResponse("Session mismatch");
                    }
                    MainActivity.MobileFileBridge b = bridge;
                    if (b == null) {
                        return errorResponse("File bridge unavailable");
                    }
                    return parseBridgeJson(
                            b.renameFile(
                                    data.optString("path", ""), data.optString("newName", "")),
                            "Rename failed");
                });
    }

    private void handleDeleteRequest(JSONObject data) {
        emitBridgeResponse(
                "mobile_file_delete_response",
                data,
                () -> {
                    if (sessionMismatch(data)) {
                        return errorResponse("Session mismatch");
                    }
                    MainActivity.MobileFileBridge b = bridge;
                    if (b == null) {
                        return errorResponse("File bridge unavailable");
                    }
                    return parseBridgeJson(b.deleteFile(data.optString("path", "")), "Delete failed");
                });
    }

    /**
     * Runs on the worker; the stop is posted to the main thread alongside socket callbacks, and
     * the desktop is not notified because it sent the stop.
     */
    private void handleAccessStop(JSONObject data) {
        if (sessionMismatch(data)) {
            return;
        }
        mainHandler.post(() -> stopSession(false));
    }

    private void emitBridgeResponse(String responseEvent, JSONObject data, ResponseSupplier supplier) {
        JSONObject response;
        try {
            // A supplier exception becomes an error payload carrying its message; if even that
            // cannot be built, a fixed "Request failed" payload is used.
            response = supplier.get();
        } catch (Exception e) {
            Log.e(TAG, responseEvent + " failed", e);
            try {
                response =
                        errorResponse(
                                e.getMessage() != null ? e.getMessage() : "Request failed");
            } catch (Exception ex) {
                response = new JSONObject();
                try {
                    response.put("success", false);
                    response.put("error", "Request failed");
                } catch (Exception ignore) {
                }
            }
        }
        try {
            // Metadata is added to every reply, errors included: the request's sessionId (falling
            // back to the current one), plus requestSocketId and token when the request had them.
            response.put("sessionId", data.optString("sessionId", sessionId));
            String rid = data.optString("requestSocketId", "");
            if (!rid.isEmpty()) {
                response.put("requestSocketId", rid);
            }
            if (data.has("token") && !data.isNull("token")) {
                response.put("token", data.opt("token"));
            }
        } catch (Exception e) {
            Log.e(TAG, "attach response metadata failed", e);
        }
        // emit posts to the main thread; if the socket has dropped by then, the reply is discarded
        // with a warning.
        emit(responseEvent, response);
    }

    private synchronized boolean sessionMismatch(JSONObject data) {
        if (data == null) {
            return true;
        }
        String sid = data.optString("sessionId", "");
        // Requires an active session and an exact id match; a missing sessionId reads as "", which
        // never matches because active ids are non-empty.
        return !sessionActive || !sid.equals(sessionId);
    }

    private JSONObject errorResponse(String message) throws Exception {
        JSONObject response = new JSONObject();
        response.put("success", false);
        response.put("error", message != null ? message : "Request failed");
        return response;
    }

    private JSONObject parseBridgeJson(String payload, String fallbackError) throws Exception {
        // Blank bridge output becomes fallbackError; anything else is parsed as-is, and invalid
        // JSON throws into emitBridgeResponse's error path.
        if (payload == null || payload.trim().isEmpty()) {
            return errorResponse(fallbackError);
        }
        return new JSONObject(payload);
    }

    private void emit(String event, JSONObject payload) {
        mainHandler.post(
                () -> {
                    Socket s = socket;
                    if (s == null || !s.connected()) {
                        Log.w(TAG, "skip emit " + event + " — socket not connected");
                        return;
                    }
                    try {
                        s.emit(event, payload);
                    } catch (Exception e) {
                        Log.e(TAG, "emit " + event + " failed", e);
                    }
                });
    }

    private synchronized void stopSessionInternal(boolean notifyDesktop) {
        // Returns early when there is nothing to stop, so repeated stop calls do nothing.
        if (!sessionActive && (sessionId == null || sessionId.isEmpty())) {
            return;
        }
        String id = sessionId;
        String rid = requestSocketId;
        Socket s = socket;
        // The stop event goes out only if notifyDesktop is set and the socket is connected right
        // now, and it is sent before the socket is torn down.
        if (notifyDesktop && id != null && !id.isEmpty() && s != null && s.connected()) {
            try {
                JSONObject stop = new JSONObject();
                stop.put("sessionId", id);
                if (rid != null && !rid.isEmpty()) {
                    stop.put("requestSocketId", rid);
                }
                s.emit("mobile_file_access_stop", stop);
            } catch (Exception e) {
                Log.w(TAG, "emit mobile_file_access_stop failed", e);
            }
        }
        disconnectSocketInternal();
        MobileFileLanServer.getInstance().stop();
        MobileFileAccessNotifier.dismiss(appCtx);
        // sub and txn are not reset here; the next startSession resolves them again.
        sessionActive = false;
        sessionId = "";
        requestSocketId = "";
        accessResponseSent = false;
        pendingAccessResponse = null;
        bridge = null;
        disconnectedSinceMs = 0L;
        Log.i(TAG, "session stopped notifyDesktop=" + notifyDesktop + " id=" + id);
    }

    private void disconnectSocketInternal() {
        Socket s = socket;
        socket = null;
        if (s == null) {
            return;
        }
        try {
            // off() removes every listener before disconnect, so this old socket's disconnect
            // callback never reaches the handlers.
            s.off();
            s.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "disconnect failed", e);
        }
    }

    /**
     * Checked in order: the requested value, then the auth prefs, then the UserData prefs; the
     * result can still be "".
     */
    private String resolveSub(String requestedSub) {
        if (requestedSub != null && !requestedSub.trim().isEmpty()) {
            return requestedSub.trim();
        }
        SharedPreferences auth = BrowserSocketCoordinator.authPrefs(appCtx);
        String v = auth.getString("sub", "").trim();
        if (!v.isEmpty()) {
            return v;
        }
        return appCtx.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE)
                .getString("sub", "")
                .trim();
    }

    /**
     * txn comes only from the request or the auth prefs, and can be "".
     */
    private String resolveTxn(String requestedTxn) {
        if (requestedTxn != null && !requestedTxn.trim().isEmpty()) {
            return requestedTxn.trim();
        }
        return BrowserSocketCoordinator.authPrefs(appCtx).getString("txn", "").trim();
    }

    private static JSONObject coerceFirstJsonObject(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        return coerceJsonObject(args[0]);
    }

    /**
     * Accepts a JSONObject, a JSON string or a Map; any other type, or a string or map that fails
     * to convert, yields null.
     */
    private static JSONObject coerceJsonObject(Object arg) {
        if (arg == null) {
            return null;
        }
        if (arg instanceof JSONObject) {
            return (JSONObject) arg;
        }
        if (arg instanceof String) {
            try {
                return new JSONObject((String) arg);
            } catch (Exception ignore) {
                return null;
            }
        }
        if (arg instanceof Map) {
            try {
                return new JSONObject((Map<?, ?>) arg);
            } catch (Exception ignore) {
                return null;
            }
        }
        return null;
    }
}
