/*
 * Keeps one process-wide Socket.IO connection that syncs browser history, workspaces, bookmarks
 * and passwords for the account whose sub is stored in the auth preferences. persistAuth and
 * ensureSocket post ensureSocketOnMain to the main thread, which either disconnects, re-registers
 * the live socket when only sub or txn changed, or builds and connects a new socket. On connect it
 * emits register_session and then the history, workspace, bookmark and password loads. Server
 * events arrive on the client's thread and are reposted to the main handler, where the handlers
 * merge into the history, bookmark and password stores and notify the single Listener. Outgoing
 * history rows are batched in a queue and flushed in chunks, while workspace saves carry a base
 * revision kept in the BrowserProfile preferences.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single Socket.IO client for browser sync.
 * Syncs full browser history (paginated via {@code hasMore}/{@code nextCursor}), workspaces,
 * bookmarks and passwords.
 * Only creates the socket after auth prefs contain {@code sub}.
 */
public final class BrowserSocketCoordinator {

    private static final String TAG = "AcmeBrowserSocket";
    /** SharedPreferences meta: last successful password sync (ms). */
    private static final String KEY_PW_LAST_SYNC = "passwords_last_sync_ms";
    private static final String SERVER_URL = "https://sync.example:8443";

    /** SharedPreferences filename for socket auth. */
    public static final String PREFS_AUTH = "AtlayoSocketAuth";
    /** Local browser workspace timestamp for conflict detection. */
    public static final String PREF_BROWSER_WORKSPACE_SERVER_REV_MS = "browser_mobile_workspace_server_rev_ms";
    /**
     * Separate from the auth file; the code here keeps only the password sync time in it, read by
     * emitSyncPasswords and written on a successful sync response.
     */
    private static final String PREFS_META = "AtlayoSocketMeta";
    /**
     * Both keys are written trimmed by persistAuth and read trimmed again by getSub and getTxn; an
     * empty sub counts as signed out and stops every emit and the connection itself.
     */
    public static final String KEY_SUB = "sub";
    public static final String KEY_TXN = "txn";

    /**
     * Holds the workspace server revision, which is written on a save success or a stale_revision
     * reply and sent as baseUpdatedAtMs with the next save.
     */
    public static final String PREFS_BROWSER_PROFILE = "BrowserProfile";
    /** Max serialized length of a bookmark snapshot that is pushed upstream. */
    private static final int BROWSER_BOOKMARKS_SNAPSHOT_MAX_CHARS = 1_500_000;

    /**
     * Created lazily in the synchronized get and bound to the application context, so an Activity
     * passed to get is not kept alive by it.
     */
    private static BrowserSocketCoordinator sInstance;

    private final Context appCtx;
    /**
     * Socket callbacks and listener notifications are reposted to the main looper, so the handlers
     * and the session state they touch run on one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Outgoing history rows awaiting a batched emit; queueHistoryUpsert appends to it and
     * flushHistoryWork drains it oldest first.
     */
    private final ArrayList<JSONObject> pendingHistoryRows = new ArrayList<>();
    /**
     * Stored as one instance so that removeCallbacks in queueHistoryUpsert and disconnect can
     * match it; a new method reference would be a different object.
     */
    private final Runnable flushHistoryRunnable = this::flushHistoryWork;

    /**
     * Callbacks are delivered on the main thread, and every method has an empty default so an
     * implementer overrides only what it needs.
     */
    public interface Listener {
        /**
         * anyChanged is the merge result from BrowserBookmarkStore and is false when the response
         * failed or the payload was null.
         */
        default void onBrowserBookmarksSynced(boolean anyChanged) {}

        default void onBrowserHistorySynced() {}

        /**
         * anyChanged is false when the response failed or carried no passwords.
         */
        default void onBrowserPasswordsSynced(boolean anyChanged) {}

        /** After register + initial history/workspace/bookmark/password emits. */
        default void onBrowserSocketSessionReady() {}

        /**
         * payload is the first event argument converted by coerceFirstJsonObject and is null when
         * it could not be converted.
         */
        default void onBrowserWorkspaceRemoteUpdate(@Nullable JSONObject payload) {}

        /**
         * May arrive late, through setListener, when the response came in while no listener was
         * registered.
         */
        default void onBrowserWorkspacesResponse(@Nullable JSONObject payload) {}
    }

    /**
     * Only one listener is held; setting it to null also discards any buffered workspaces
     * response.
     */
    @Nullable
    private Listener listener;
    /** Workspaces response that arrived while no listener was set. */
    @Nullable
    private JSONObject pendingBrowserWorkspacesResponse;
    /**
     * updatedAtMs of the most recent workspace save emit; a success reply copies it into the
     * profile preferences as the known server revision.
     */
    private long lastPendingWorkspaceSaveAtMs;

    /**
     * Null while signed out or after disconnect; emit methods read it into a local and check
     * connected() before sending.
     */
    @Nullable
    private Socket socket;
    /** Last sub+txn for which we emitted register_session (reconnect / token refresh). */
    private String lastSessionSub = "";
    /**
     * disconnect resets both to empty, so a new socket never matches an old session in
     * ensureSocketOnMain.
     */
    private String lastSessionTxn = "";

    private BrowserSocketCoordinator(Context appCtx) {
        this.appCtx = appCtx;
    }

    /**
     * Sends at most 500 queued rows per save browser history emit and reschedules itself while
     * rows remain; for example 1,200 queued rows go out as 500, 500 and 200 over three runs 200 ms
     * apart.
     */
    private void flushHistoryWork() {
        Socket s = socket;
        String sub = getSub();
        // Rows stay queued while offline or signed out; onSocketConnected runs this flush again
        // after the next connect.
        if (s == null || !s.connected() || sub.isEmpty()) return;
        if (pendingHistoryRows.isEmpty()) return;
        JSONArray rows = new JSONArray();
        int n = 0;
        Iterator<JSONObject> it = pendingHistoryRows.iterator();
        while (it.hasNext() && n < 500) {
            rows.put(it.next());
            // Each row leaves the queue as it joins the batch, so after the loop the queue holds
            // only rows beyond the first 500.
            it.remove();
            n++;
        }
        if (rows.length() == 0) return;
        JSONObject meta = new JSONObject();
        try {
            meta.put("sub", sub);
            meta.put("rows", rows);
        } catch (Exception ignored) {}
        Log.d(TAG, "emit save browser history rows=" + rows.length());
        try {
            s.emit("save browser history", meta);
        } catch (Exception e) {
            Log.e(TAG, "save browser history emit failed", e);
        }
        // The remaining rows are drained by a later run, which repeats the socket and sub checks
        // above.
        if (!pendingHistoryRows.isEmpty()) {
            mainHandler.postDelayed(this::flushHistoryWork, 200L);
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized BrowserSocketCoordinator get(Context ctx) {
        if (sInstance == null) sInstance = new BrowserSocketCoordinator(ctx.getApplicationContext());
        return sInstance;
    }

    /**
     * A workspaces response buffered while no listener was set is replayed once through a post,
     * and only if the same listener is still installed when that post runs.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
        if (listener == null) {
            pendingBrowserWorkspacesResponse = null;
            return;
        }
        final JSONObject pending = pendingBrowserWorkspacesResponse;
        if (pending != null) {
            pendingBrowserWorkspacesResponse = null;
            mainHandler.post(() -> {
                if (this.listener == listener) {
                    listener.onBrowserWorkspacesResponse(pending);
                }
            });
        }
    }

    /** Stores sub + txn and (idempotently) connects; call from any thread. */
    public static void persistAuth(Context ctx, @Nullable String sub, @Nullable String txn) {
        // A null sub or txn is stored as empty; an empty sub makes ensureSocketOnMain disconnect
        // instead of connecting.
        String s = sub == null ? "" : sub;
        String t = txn == null ? "" : txn;
        // apply() updates the in-memory preferences at once, so the ensureSocket work below
        // already reads the new values through getSub.
        authPrefs(ctx).edit()
                .putString(KEY_SUB, s.trim())
                .putString(KEY_TXN, t.trim())
                .apply();
        BrowserSocketCoordinator.get(ctx.getApplicationContext()).ensureSocket();
    }

    /**
     * Resolves against the application context, so callers may pass any Context.
     */
    public static SharedPreferences authPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE);
    }

    private SharedPreferences metaPrefs() {
        return appCtx.getSharedPreferences(PREFS_META, Context.MODE_PRIVATE);
    }

    /**
     * Read from preferences on each call rather than cached, so a persistAuth from another thread
     * is seen by the next check.
     */
    public String getSub() {
        return authPrefs(appCtx).getString(KEY_SUB, "").trim();
    }

    String getTxn() {
        return authPrefs(appCtx).getString(KEY_TXN, "").trim();
    }

    /** Connect when authPrefs have sub (creates socket lazily). */
    public void ensureSocket() {
        // Posting keeps socket creation and teardown on the main thread whichever thread calls
        // this.
        mainHandler.post(this::ensureSocketOnMain);
    }

    /**
     * With no sub it disconnects; a connected socket whose registered sub and txn still match is
     * left alone, while a changed pair re-registers on the same socket; otherwise any old socket
     * is torn down and a new one created and connected.
     */
    private synchronized void ensureSocketOnMain() {
        String sub = getSub();
        if (sub.isEmpty()) {
            disconnect();
            return;
        }
        // A socket that exists but is not yet connected falls through and is replaced by a fresh
        // one.
        if (socket != null && socket.connected()) {
            String txn = getTxn();
            if (sub.equals(lastSessionSub) && txn.equals(lastSessionTxn)) {
                return;
            }
            maybeReregister(sub);
            return;
        }
        // Tearing down first removes the old socket's handlers, so its events cannot reach this
        // instance alongside the new socket's.
        disconnect();

        IO.Options opts = new IO.Options();
        // forceNew gives this socket its own manager, and reconnection with Integer.MAX_VALUE
        // attempts keeps retrying; each reconnect raises connect again, which repeats the session
        // setup.
        opts.forceNew = true;
        opts.reconnection = true;
        opts.reconnectionAttempts = Integer.MAX_VALUE;
        // WebSocket is listed first, with HTTP long-polling as the other transport.
        opts.transports = new String[]{"websocket", "polling"};

        try {
            socket = IO.socket(URI.create(SERVER_URL), opts);
        } catch (Exception e) {
            Log.e(TAG, "IO.socket failed", e);
            // socket stays null, so nothing is registered; a later ensureSocket call tries again.
            return;
        }

        // Every handler reposts to the main thread and first reduces the event arguments to a
        // JSONObject or null through coerceFirstJsonObject.
        socket.on("connect", args -> mainHandler.post(this::onSocketConnected));
        // Only logged; queued rows are kept and the client's own reconnection raises connect
        // again.
        socket.on("disconnect", args -> Log.i(TAG, "socket disconnected"));

        socket.on("load browser history response",
                args -> mainHandler.post(() -> handleLoadHistoryResponse(coerceFirstJsonObject(args))));
        socket.on("sync browser passwords response",
                args -> mainHandler.post(() -> handleSyncPasswordsResponse(coerceFirstJsonObject(args))));
        socket.on("load browser workspaces response",
                args -> mainHandler.post(() -> handleLoadWorkspacesResponse(coerceFirstJsonObject(args))));
        socket.on("browser workspace updated",
                args -> mainHandler.post(() -> handleBrowserWorkspaceRemoteUpdate(coerceFirstJsonObject(args))));
        socket.on("save browser workspace response",
                args -> mainHandler.post(() -> handleSaveBrowserWorkspaceResponse(coerceFirstJsonObject(args))));
        socket.on("load browser bookmarks response",
                args -> mainHandler.post(() -> handleLoadBookmarksResponse(coerceFirstJsonObject(args))));
        socket.on("browser bookmarks updated",
                args -> mainHandler.post(() -> handleBrowserBookmarksRemoteUpdate(coerceFirstJsonObject(args))));

        try {
            socket.connect();
            Log.i(TAG, "socket.connect()");
        } catch (Exception e) {
            Log.e(TAG, "socket.connect failed", e);
        }
    }

    /** When sub/txn changed but the socket stayed up, re-register and reload browser sync. */
    private void maybeReregister(String sub) {
        // Repeats the session setup of onSocketConnected on the live socket, without running the
        // history flush.
        if (!socket.connected() || sub.isEmpty()) {
            return;
        }
        socket.emit("register_session", sub, getTxn());
        JSONObject opts = makeHistoryLoadOpts(null);
        // Resetting the counter restarts the 120-page limit for this full history load.
        historyPageDepth = 0;
        socket.emit("load browser history", sub, opts);
        emitLoadBrowserWorkspaces();
        emitLoadBrowserBookmarks();
        emitSyncPasswords();
        // Recording the pair makes a later ensureSocket with unchanged auth return early.
        markSessionRegistered();
        notifyBrowserSocketSessionReady();
    }

    private void markSessionRegistered() {
        lastSessionSub = getSub();
        lastSessionTxn = getTxn();
    }

    /**
     * Runs on each connect, including the client's reconnects; register_session is emitted on the
     * socket before the load requests.
     */
    private void onSocketConnected() {
        String sub = getSub();
        String txn = getTxn();
        Log.i(TAG, "connected");
        // A sign-out between the connect event and this post leaves the socket connected but
        // unregistered.
        if (sub.isEmpty()) return;

        socket.emit("register_session", sub, txn);
        historyPageDepth = 0;
        socket.emit("load browser history", sub, makeHistoryLoadOpts(null));
        emitLoadBrowserWorkspaces();
        emitLoadBrowserBookmarks();
        // Sends the rows queued while offline once the loads have been requested.
        flushHistoryRunnable.run();
        emitSyncPasswords();
        markSessionRegistered();
        notifyBrowserSocketSessionReady();
    }

    /**
     * Posted rather than called directly, and skipped if the listener was replaced before the post
     * runs.
     */
    private void notifyBrowserSocketSessionReady() {
        final Listener L = listener;
        if (L == null) {
            return;
        }
        mainHandler.post(() -> {
            if (listener == L) {
                L.onBrowserSocketSessionReady();
            }
        });
    }

    /**
     * Every page uses the same limit and clientLocalCap; only the cursor differs, passed on as the
     * server's nextCursor object.
     */
    private JSONObject makeHistoryLoadOpts(@Nullable JSONObject cursor) {
        JSONObject opts = new JSONObject();
        try {
            opts.put("limit", 15000);
            opts.put("clientLocalCap", 100000);
            if (cursor != null) {
                opts.put("cursor", cursor);
            }
        } catch (Exception ignored) {}
        return opts;
    }

    /**
     * Merges each page into BrowserHistoryStore and requests the next page while the server
     * reports hasMore with a nextCursor; a failed response or the last page notifies the listener
     * once.
     */
    private void handleLoadHistoryResponse(@Nullable JSONObject obj) {
        Socket s = socket;
        // A response arriving after disconnect is ignored and the listener is not notified.
        if (s == null) return;
        if (obj == null || !obj.optBoolean("success", false)) {
            Log.w(TAG, "load browser history failed");
            notifyHistorySynced();
            return;
        }
        JSONArray hist = obj.optJSONArray("history");
        if (hist != null && hist.length() > 0) {
            BrowserHistoryStore.getInstance(appCtx).mergeCloudHistory(hist);
        }
        String sub = getSub();
        JSONObject nc = obj.optJSONObject("nextCursor");
        boolean hasMore = obj.optBoolean("hasMore", false);
        // historyPageDepth counts follow-up pages since the last reset, so one load requests at
        // most 121 pages, the first plus 120; at depth 120 the chain stops and reports synced even
        // if hasMore is still true.
        if (hasMore && nc != null && !sub.isEmpty() && historyPageDepth < 120) {
            historyPageDepth++;
            s.emit("load browser history", sub, makeHistoryLoadOpts(nc));
            return;
        }
        notifyHistorySynced();
    }

    /**
     * Touched only on the main thread: reset by the session setup paths and incremented per
     * follow-up page.
     */
    private int historyPageDepth;

    /**
     * Its reply goes to handleLoadWorkspacesResponse; called at session setup and again after a
     * stale_revision save reply.
     */
    public void emitLoadBrowserWorkspaces() {
        Socket s = socket;
        if (s == null || !s.connected()) {
            return;
        }
        String sub = getSub();
        if (sub.isEmpty()) {
            return;
        }
        try {
            s.emit("load browser workspaces", sub);
        } catch (Exception e) {
            Log.e(TAG, "load browser workspaces emit failed", e);
        }
    }

    /** Emits the workspace snapshot as {@code save browser workspace}. */
    public void emitSaveBrowserWorkspace(@Nullable String workspaceKey, @Nullable String label, @Nullable JSONObject state) {
        Socket s = socket;
        if (s == null || !s.connected()) {
            return;
        }
        String sub = getSub();
        if (sub.isEmpty() || workspaceKey == null || workspaceKey.isEmpty() || state == null) {
            return;
        }
        // This timestamp labels the save and is kept for handleSaveBrowserWorkspaceResponse.
        long updatedAtMs = System.currentTimeMillis();
        lastPendingWorkspaceSaveAtMs = updatedAtMs;
        SharedPreferences pr = appCtx.getSharedPreferences(PREFS_BROWSER_PROFILE, Context.MODE_PRIVATE);
        // 0 means no known server revision, in which case baseUpdatedAtMs is left out of the
        // payload.
        long baseUpdatedAtMs = pr.getLong(PREF_BROWSER_WORKSPACE_SERVER_REV_MS, 0L);
        try {
            JSONObject payload = new JSONObject();
            payload.put("sub", sub);
            payload.put("workspaceKey", workspaceKey);
            payload.put("label", label == null ? "Window" : label);
            payload.put("state", state);
            payload.put("updatedAtMs", updatedAtMs);
            if (baseUpdatedAtMs > 0L) {
                payload.put("baseUpdatedAtMs", baseUpdatedAtMs);
            }
            try {
                s.emit("save browser workspace", payload);
            } catch (Exception e) {
                Log.e(TAG, "save browser workspace emit failed", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "save browser workspace build payload failed", e);
        }
    }

    /**
     * On success the last save time becomes the known server revision; on stale_revision the
     * server's revision is stored if it is positive and the workspaces are reloaded, reaching the
     * listener through onBrowserWorkspacesResponse; any other error is ignored.
     */
    private void handleSaveBrowserWorkspaceResponse(@Nullable JSONObject obj) {
        if (obj == null) {
            return;
        }
        if (obj.optBoolean("success", false)) {
            appCtx.getSharedPreferences(PREFS_BROWSER_PROFILE, Context.MODE_PRIVATE).edit()
                    .putLong(PREF_BROWSER_WORKSPACE_SERVER_REV_MS, lastPendingWorkspaceSaveAtMs)
                    .apply();
            return;
        }
        if ("stale_revision".equals(obj.optString("error"))) {
            long serverMs = obj.optLong("serverUpdatedAtMs", 0L);
            if (serverMs > 0L) {
                appCtx.getSharedPreferences(PREFS_BROWSER_PROFILE, Context.MODE_PRIVATE).edit()
                        .putLong(PREF_BROWSER_WORKSPACE_SERVER_REV_MS, serverMs)
                        .apply();
            }
            emitLoadBrowserWorkspaces();
        }
    }

    /**
     * Only the latest unclaimed response is buffered; a newer one overwrites it until setListener
     * replays it.
     */
    private void handleLoadWorkspacesResponse(@Nullable JSONObject obj) {
        Listener l = listener;
        if (l != null) {
            l.onBrowserWorkspacesResponse(obj);
            return;
        }
        pendingBrowserWorkspacesResponse = obj;
    }

    /**
     * Remote updates are not buffered, so with no listener they are dropped.
     */
    private void handleBrowserWorkspaceRemoteUpdate(@Nullable JSONObject payload) {
        Listener l = listener;
        if (l != null) {
            l.onBrowserWorkspaceRemoteUpdate(payload);
        }
    }

    /** Emits {@code save browser password}; skipped if not connected. */
    public void emitSaveBrowserPassword(@Nullable JSONObject payload) {
        // The caller's payload object is changed in place when sub is added.
        Socket s = socket;
        if (s == null || !s.connected() || payload == null) return;
        try {
            // A sub already in the payload is kept; otherwise the stored sub is added, and an
            // empty result skips the emit.
            if (!payload.has("sub")) {
                payload.put("sub", getSub());
            }
        } catch (Exception ignored) {}
        if (payload.optString("sub").isEmpty()) return;
        s.emit("save browser password", payload);
    }

    /**
     * Emits {@code save browser bookmarks}; snapshots over the size limit are skipped.
     */
    public void emitSaveBrowserBookmarks(@Nullable JSONObject snapshot, long updatedAtMs) {
        Socket s = socket;
        if (s == null || !s.connected()) {
            return;
        }
        String sub = getSub();
        if (sub.isEmpty() || snapshot == null) {
            return;
        }
        // Serialized here only to measure the size in UTF-16 chars; for example a 1,600,000-char
        // snapshot is logged and not sent.
        String snap = snapshot.toString();
        if (snap.length() > BROWSER_BOOKMARKS_SNAPSHOT_MAX_CHARS) {
            Log.w(TAG, "bookmark snapshot too large, skip push");
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("sub", sub);
            payload.put("snapshot", snapshot);
            payload.put("updatedAtMs", updatedAtMs);
            try {
                s.emit("save browser bookmarks", payload);
            } catch (Exception e) {
                Log.e(TAG, "save browser bookmarks emit failed", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "save browser bookmarks build payload failed", e);
        }
    }

    public void emitLoadBrowserBookmarks() {
        Socket s = socket;
        if (s == null || !s.connected()) {
            return;
        }
        String sub = getSub();
        if (sub.isEmpty()) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("sub", sub);
            // Here sub goes inside a JSON object, whereas the workspace load sends it as a bare
            // string argument.
            s.emit("load browser bookmarks", payload);
        } catch (Exception e) {
            Log.e(TAG, "load browser bookmarks emit failed", e);
        }
    }

    /**
     * A failed response or a merge that changed nothing both yield false; the listener is notified
     * in every case.
     */
    private void handleLoadBookmarksResponse(@Nullable JSONObject obj) {
        boolean any = false;
        if (obj != null && obj.optBoolean("success", false)) {
            JSONObject snap = obj.optJSONObject("snapshot");
            long ms = obj.optLong("updatedAtMs", 0L);
            // Passes the server's updatedAtMs, or 0 when absent, together with the snapshot, which
            // may be null.
            any = BrowserBookmarkStore.getInstance(appCtx).mergeFromRemoteIfNewer(snap, ms);
        }
        notifyBookmarksSynced(any);
    }

    /**
     * Pushed updates merge the same way as load responses; a null payload still notifies with
     * false.
     */
    private void handleBrowserBookmarksRemoteUpdate(@Nullable JSONObject payload) {
        if (payload == null) {
            notifyBookmarksSynced(false);
            return;
        }
        JSONObject snap = payload.optJSONObject("snapshot");
        long ms = payload.optLong("updatedAtMs", 0L);
        boolean any = BrowserBookmarkStore.getInstance(appCtx).mergeFromRemoteIfNewer(snap, ms);
        notifyBookmarksSynced(any);
    }

    private void notifyBookmarksSynced(boolean any) {
        final Listener L = listener;
        // Posts without checking again whether the listener has changed in between.
        if (L != null) mainHandler.post(() -> L.onBrowserBookmarksSynced(any));
    }

    /**
     * last_sync is added only once a sync has succeeded; a stored 0 leaves it out.
     */
    private void emitSyncPasswords() {
        Socket s = socket;
        if (s == null || !s.connected()) return;
        String sub = getSub();
        if (sub.isEmpty()) return;
        long last = metaPrefs().getLong(KEY_PW_LAST_SYNC, 0L);
        JSONObject payload = new JSONObject();
        try {
            payload.put("sub", sub);
            if (last > 0L) payload.put("last_sync", last);
        } catch (Exception ignored) {}
        socket.emit("sync browser passwords", payload);
    }

    private void handleSyncPasswordsResponse(@Nullable JSONObject obj) {
        boolean any = false;
        if (obj != null && obj.optBoolean("success", false)) {
            JSONArray pw = obj.optJSONArray("passwords");
            if (pw != null && pw.length() > 0) {
                any = BrowserPasswordStore.getInstance(appCtx).mergeFromServer(pw);
            }
            // The time is recorded on any success, even with an empty list, and comes from the
            // device clock when the response is handled.
            metaPrefs().edit().putLong(KEY_PW_LAST_SYNC, System.currentTimeMillis()).apply();
            notifyPasswordsSynced(any);
            return;
        }
        notifyPasswordsSynced(false);
    }

    /**
     * Queues a history row for a batched {@code save browser history} emit.
     */
    public void queueHistoryUpsert(String urlIn, String titleIn, long visitedAtMs) {
        // Visits are not queued while signed out.
        String sub = getSub();
        if (sub.isEmpty()) return;
        JSONObject row = new JSONObject();
        try {
            row.put("url", urlIn);
            row.put("title", titleIn == null ? "" : titleIn);
            row.put("visited_at_ms", visitedAtMs);
        } catch (Exception ignored) { }
        synchronized (pendingHistoryRows) {
            pendingHistoryRows.add(row);
            // Once the queue passes 1000 rows, everything from index 500 on is cleared, leaving
            // the 500 oldest rows; the row just added is among those cleared.
            if (pendingHistoryRows.size() > 1000) {
                pendingHistoryRows.subList(500, pendingHistoryRows.size()).clear();
            }
        }
        // Each call restarts a 1.2 s delay, so a burst of visits goes out together; visits 0.5 s
        // apart keep postponing the flush until 1.2 s after the last one.
        mainHandler.removeCallbacks(flushHistoryRunnable);
        mainHandler.postDelayed(flushHistoryRunnable, 1200L);
    }

    /** Clears remote history for this sub via {@code clear browser history}. */
    public void emitClearBrowserHistoryRemote() {
        Socket s = socket;
        if (s == null || !s.connected()) return;
        String sub = getSub();
        if (sub.isEmpty()) return;
        // Sends sub and txn as two bare arguments, as register_session does; local history is not
        // changed here.
        s.emit("clear browser history", sub, getTxn());
    }

    /**
     * Cancels the pending debounced flush, drops the buffered workspaces response, removes all
     * handlers before disconnecting and clears the registered session; queued history rows are
     * kept.
     */
    public void disconnect() {
        mainHandler.removeCallbacks(flushHistoryRunnable);
        pendingBrowserWorkspacesResponse = null;
        Socket s = socket;
        // socket is cleared before the teardown, so the emit methods see null while it closes.
        socket = null;
        if (s != null) {
            try {
                s.off();
                s.disconnect();
            } catch (Exception ignored) {}
        }
        lastSessionSub = "";
        lastSessionTxn = "";
    }

    private void notifyHistorySynced() {
        Listener l = listener;
        if (l != null) mainHandler.post(l::onBrowserHistorySynced);
    }

    private void notifyPasswordsSynced(boolean any) {
        Listener l = listener;
        if (l != null) mainHandler.post(() -> l.onBrowserPasswordsSynced(any));
    }

    /**
     * Uses only the first event argument; extra arguments are ignored and a missing one gives
     * null.
     */
    @Nullable
    private static JSONObject coerceFirstJsonObject(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        return coerceJsonObject(args[0]);
    }

    /**
     * Accepts a JSONObject, a JSON string or a Map payload.
     */
    @Nullable
    private static JSONObject coerceJsonObject(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        if (o instanceof String) {
            try {
                return new JSONObject((String) o);
            } catch (Exception e) {
                Log.w(TAG, "coerceJsonObject: invalid JSON string");
                return null;
            }
        }
        if (o instanceof Map) {
            try {
                // deepWrap's result is cast to JSONObject; a failed conversion or cast is logged
                // and gives null.
                return (JSONObject) BrowserMobileWorkspace.deepWrap((Map) o);
            } catch (Exception e) {
                Log.w(TAG, "coerceJsonObject: Map to JSONObject failed", e);
                return null;
            }
        }
        // Any other type, for example a JSONArray, ends here as null.
        return null;
    }
}
