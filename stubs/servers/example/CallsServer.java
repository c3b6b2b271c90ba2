package example;

import io.socket.socketio.server.SocketIoSocket;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the calls server, calls-server.example:8443 (Socket.IO; not the app's code). A socket
 * registers its user with register_session(sub, token); call_reject(sub, callerId, callId) ends the
 * call and tells the caller's registered sockets (callerId is the caller's sub or token, as the app
 * passes the caller's push token) with call_rejected(callId, sub).
 */
public final class CallsServer {

    /** The calls that a call_reject has ended. */
    public static final Set<String> ENDED = ConcurrentHashMap.newKeySet();
    /** The registered sockets by their user's sub and token. */
    public static final Map<String, Set<SocketIoSocket>> SOCKETS_BY_USER = new ConcurrentHashMap<>();

    private CallsServer() {}

    static void start() throws Exception {
        Servers.socketIo("127.0.0.4", namespace -> namespace.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.on("register_session", a -> {
                for (Object key : a) {
                    SOCKETS_BY_USER.computeIfAbsent(String.valueOf(key), k -> ConcurrentHashMap.newKeySet()).add(socket);
                }
            });
            socket.on("call_reject", a -> {
                String sub = String.valueOf(a[0]), callerId = String.valueOf(a[1]), callId = String.valueOf(a[2]);
                ENDED.add(callId);
                for (SocketIoSocket caller : SOCKETS_BY_USER.getOrDefault(callerId, Set.of())) {
                    caller.send("call_rejected", callId, sub);
                }
            });
            socket.on("disconnect", a -> SOCKETS_BY_USER.values().forEach(sockets -> sockets.remove(socket)));
        }));
    }
}
