package example;

import io.socket.socketio.server.SocketIoSocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the file relay between the phone and a desktop, server.example:8443 (Socket.IO; not the
 * app's code). The phone's mobile_file_access_response (it accepted a desktop's request) joins them:
 * the relay keeps the phone's socket under the sessionId and hands the response to the desktop, the
 * socket that its requestSocketId names. A desktop's mobile_file_*_request and mobile_file_access_stop
 * go to the session's phone with requestSocketId set to the desktop's socket id; the phone's
 * mobile_file_*_response and mobile_file_access_stop go to the socket their requestSocketId names.
 * The phone's mobile_file_session_ping keeps its socket under the session (a new socket after a
 * reconnect, when the phone sends register_session again but not its access response).
 * register_session needs no answer.
 */
public final class FileRelayServer {

    private static final String[] OPERATIONS = {"list", "read", "read_chunk", "write", "move", "rename", "delete"};
    private static final Map<String, SocketIoSocket> PHONES_BY_SESSION = new ConcurrentHashMap<>();

    private FileRelayServer() {}

    private static void toPhone(SocketIoSocket desktop, String event, JSONObject message) {
        SocketIoSocket phone = PHONES_BY_SESSION.get(message.optString("sessionId"));
        if (phone == null) return;
        try {
            message.put("requestSocketId", desktop.getId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        phone.send(event, message);
    }

    static void start() throws Exception {
        Servers.socketIo("127.0.0.3", namespace -> namespace.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.on("mobile_file_access_response", a -> {
                JSONObject response = (JSONObject) a[0];
                PHONES_BY_SESSION.put(response.optString("sessionId"), socket);
                namespace.broadcast(response.optString("requestSocketId"), "mobile_file_access_response", response);
            });
            for (String operation : OPERATIONS) {
                String request = "mobile_file_" + operation + "_request", response = "mobile_file_" + operation + "_response";
                socket.on(request, a -> toPhone(socket, request, (JSONObject) a[0]));
                socket.on(response, a -> namespace.broadcast(((JSONObject) a[0]).optString("requestSocketId"), response, a[0]));
            }
            socket.on("mobile_file_access_stop", a -> {
                JSONObject stop = (JSONObject) a[0];
                if (PHONES_BY_SESSION.remove(stop.optString("sessionId"), socket)) {
                    namespace.broadcast(stop.optString("requestSocketId"), "mobile_file_access_stop", stop);
                } else {
                    toPhone(socket, "mobile_file_access_stop", stop);
                }
            });
            socket.on("mobile_file_session_ping", a -> PHONES_BY_SESSION.put(((JSONObject) a[0]).optString("sessionId"), socket));
            socket.on("disconnect", a -> PHONES_BY_SESSION.values().remove(socket));
        }));
    }
}
