package example;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat HTTP API, chat.example:8443 (not the app's code). POST
 * /api/chat/mark_seen_by_message_id {message_id} marks the message seen; POST
 * /api/chat/reply_by_message_id {message_id, msg} records the reply to it. JSON in and out.
 */
public final class ChatServer {

    /** Ids of the messages marked seen. */
    public static final Set<String> SEEN = ConcurrentHashMap.newKeySet();
    /** Replies by the id of the message they answer. */
    public static final Map<String, List<String>> REPLIES = new ConcurrentHashMap<>();

    private ChatServer() {}

    static void start() throws Exception {
        Servers.https("127.0.0.5", 8443, exchange -> {
            String path = exchange.getRequestURI().getPath();
            JSONObject request;
            try {
                request = new JSONObject(Servers.body(exchange));
            } catch (Exception e) {
                Servers.json(exchange, 400, "{\"success\":false,\"error\":\"invalid_json\"}");
                return;
            }
            String messageId = request.optString("message_id");
            if (!"POST".equals(exchange.getRequestMethod()) || messageId.isEmpty()) {
                Servers.json(exchange, 400, "{\"success\":false,\"error\":\"bad_request\"}");
            } else if (path.equals("/api/chat/mark_seen_by_message_id")) {
                SEEN.add(messageId);
                Servers.json(exchange, 200, "{\"success\":true}");
            } else if (path.equals("/api/chat/reply_by_message_id") && !request.optString("msg").isEmpty()) {
                REPLIES.computeIfAbsent(messageId, k -> new CopyOnWriteArrayList<>()).add(request.optString("msg"));
                Servers.json(exchange, 200, "{\"success\":true}");
            } else {
                Servers.json(exchange, 404, "{\"success\":false,\"error\":\"not_found\"}");
            }
        });
    }
}
