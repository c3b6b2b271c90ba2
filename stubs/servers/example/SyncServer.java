/*
 * History is paged by offset: with 5 rows, cursor offset 2 and limit 2, rows 2 and 3 are sent back
 * with hasMore true and nextCursor offset 4, and an offset past the end gives an empty page. A
 * password sync sends only the rows whose updated_at is greater than last_sync. A workspace save
 * checks and writes under a lock on the sub's map, so two saves cannot both pass the stale test,
 * and the row keeps the createdAtMs of the first save of that key.
 */
package example;

import io.socket.socketio.server.SocketIoSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the browser sync server, sync.example:8443 (Socket.IO; not the app's code). A socket
 * registers its user with register_session(sub, txn). Per sub it keeps history rows, the last
 * bookmark snapshot, passwords by id and workspaces by key, answers each load or sync with its
 * response from them and stores each save. Bookmark and workspace saves go on to the sub's other
 * sockets as "browser bookmarks updated" and "browser workspace updated". A workspace save whose
 * baseUpdatedAtMs is older than the stored row's updatedAtMs is refused with stale_revision.
 */
public final class SyncServer {

    /** What a user (sub) has stored. */
    public static final class User {
        public final List<JSONObject> history = new CopyOnWriteArrayList<>();
        /** The last save browser bookmarks payload: {sub, snapshot, updatedAtMs}. */
        public volatile JSONObject bookmarks = new JSONObject();
        public final Map<String, JSONObject> passwords = new ConcurrentHashMap<>();
        public final Map<String, JSONObject> workspaces = new ConcurrentHashMap<>();
    }

    public static final Map<String, User> USERS = new ConcurrentHashMap<>();

    private SyncServer() {}

    private static User user(Object sub) {
        return USERS.computeIfAbsent(String.valueOf(sub), k -> new User());
    }

    private static JSONObject answer(Object... keysAndValues) {
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(fields);
    }

    static void start() throws Exception {
        Servers.socketIo("127.0.0.2", namespace -> namespace.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.on("register_session", a -> socket.joinRoom(String.valueOf(a[0])));

            socket.on("load browser history", a -> {
                List<JSONObject> rows = user(a[0]).history;
                JSONObject options = (JSONObject) a[1];
                JSONObject cursor = options.optJSONObject("cursor");
                int from = cursor == null ? 0 : cursor.optInt("offset");
                int to = Math.min(rows.size(), from + options.optInt("limit", rows.size()));
                socket.send("load browser history response", answer("success", true,
                        "history", new JSONArray(rows.subList(Math.min(from, to), to)),
                        "hasMore", to < rows.size(), "nextCursor", answer("offset", to)));
            });
            socket.on("save browser history", a -> {
                JSONObject saved = (JSONObject) a[0];
                JSONArray rows = saved.optJSONArray("rows");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    user(saved.opt("sub")).history.add(rows.optJSONObject(i));
                }
            });
            socket.on("clear browser history", a -> user(a[0]).history.clear());

            socket.on("load browser bookmarks", a -> {
                JSONObject saved = user(((JSONObject) a[0]).opt("sub")).bookmarks;
                socket.send("load browser bookmarks response", answer("success", true,
                        "snapshot", saved.opt("snapshot"), "updatedAtMs", saved.optLong("updatedAtMs")));
            });
            socket.on("save browser bookmarks", a -> {
                JSONObject saved = (JSONObject) a[0];
                user(saved.opt("sub")).bookmarks = saved;
                socket.broadcast(saved.optString("sub"), "browser bookmarks updated", saved);
            });

            socket.on("sync browser passwords", a -> {
                JSONObject request = (JSONObject) a[0];
                List<JSONObject> changed = new ArrayList<>();
                for (JSONObject row : user(request.opt("sub")).passwords.values()) {
                    if (row.optLong("updated_at") > request.optLong("last_sync")) changed.add(row);
                }
                socket.send("sync browser passwords response", answer("success", true, "passwords", new JSONArray(changed)));
            });
            socket.on("save browser password", a -> {
                JSONObject row = (JSONObject) a[0];
                user(row.opt("sub")).passwords.put(row.optString("id"), row);
            });

            socket.on("load browser workspaces", a -> socket.send("load browser workspaces response",
                    answer("success", true, "workspaces", new JSONArray(user(a[0]).workspaces.values()))));
            socket.on("save browser workspace", a -> {
                JSONObject saved = (JSONObject) a[0];
                String sub = saved.optString("sub"), key = saved.optString("workspaceKey");
                Map<String, JSONObject> workspaces = user(sub).workspaces;
                JSONObject row;
                synchronized (workspaces) {
                    JSONObject stored = workspaces.get(key);
                    long storedAtMs = stored == null ? 0L : stored.optLong("updatedAtMs");
                    if (saved.has("baseUpdatedAtMs") && saved.optLong("baseUpdatedAtMs") < storedAtMs) {
                        socket.send("save browser workspace response",
                                answer("success", false, "error", "stale_revision", "serverUpdatedAtMs", storedAtMs));
                        return;
                    }
                    row = answer("workspaceKey", key, "label", saved.opt("label"), "state", saved.opt("state"),
                            "createdAtMs", stored == null ? saved.opt("updatedAtMs") : stored.opt("createdAtMs"),
                            "updatedAtMs", saved.opt("updatedAtMs"));
                    workspaces.put(key, row);
                }
                socket.send("save browser workspace response", answer("success", true));
                socket.broadcast(sub, "browser workspace updated", row);
            });
        }));
    }
}
