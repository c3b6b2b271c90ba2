package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-ins for the app's own servers (not the app's code): each answers on the loopback address that
 * stubs/servers/hosts gives its host name, over TLS with the certificate that the build makes
 * (target/servers.p12, trusted by the tests' JVM). Started once per JVM by the tests and the start
 * runner (AppRunner).
 */
public final class Servers {

    private static final String KEYSTORE = System.getProperty("javax.net.ssl.trustStore");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static boolean started;

    private Servers() {}

    /** Starts every stand-in, once. */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        CallsServer.start();
        ChatServer.start();
        AppsServer.start();
        WalletsServer.start();
        SyncServer.start();
        FileRelayServer.start();
    }

    /** A Socket.IO server on host:8443; setup gets its default namespace. */
    static void socketIo(String host, Consumer<SocketIoNamespace> setup) throws Exception {
        EngineIoServer engineIo = new EngineIoServer(EngineIoServerOptions.newFromDefault());
        setup.accept(new SocketIoServer(engineIo).namespace("/"));
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(KEYSTORE);
        ssl.setKeyStorePassword(new String(PASSWORD));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost(host);
        connector.setPort(8443);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIo.handleRequest(request, response);
            }
        }), "/socket.io/*");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, webSockets) ->
                webSockets.addMapping("/socket.io/*", (request, response) -> new JettyWebSocketHandler(engineIo)));
        WebSocketUpgradeFilter.configure(context);
        server.setHandler(context);
        server.start();
    }

    /** A plain HTTPS server on host:port with one handler for every path. */
    static void https(String host, int port, HttpHandler handler) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void json(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
