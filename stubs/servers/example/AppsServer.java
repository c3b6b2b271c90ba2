package example;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in for the apps API, vendor.example:443 and apps.example:443 (HTTPS; not the app's code).
 * GET /developer_portal/api/apps/get.php?app_id=… answers from the table of apps below, as compact
 * JSON (the app searches the body as text); an unknown app_id is a failure. Each app's icon path
 * serves its image from stubs/servers/icons.
 */
public final class AppsServer {

    private static final String ICONS = "/developer_portal/uploads/icons/";
    /** app_id → name, display mode and icon file (served under ICONS). */
    private static final Map<String, String[]> APPS = Map.of(
            "shop", new String[] {"Corner Shop", "show", "shop.png"},
            "tickets", new String[] {"City Tickets", "hide", "tickets.png"});

    private AppsServer() {}

    static void start() throws Exception {
        Servers.https("127.0.0.6", 443, AppsServer::handle);
        Servers.https("127.0.0.7", 443, AppsServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/developer_portal/api/apps/get.php")) {
            String id = query(exchange, "app_id");
            String[] app = id != null ? APPS.get(id) : null;
            if (app == null) {
                Servers.json(exchange, 404, "{\"success\":false,\"error\":\"App not found\"}");
                return;
            }
            Servers.json(exchange, 200, String.format("{\"success\":true,\"app_id\":\"%s\",\"app_name\":\"%s\","
                    + "\"display_mode\":\"%s\",\"icon_url\":\"%s%s\"}", id, app[0], app[1], ICONS, app[2]));
            return;
        }
        for (String[] app : APPS.values()) {
            if (path.equals(ICONS + app[2])) {
                Path icons = Path.of(System.getProperty("jdk.net.hosts.file")).resolveSibling("icons");
                Servers.reply(exchange, 200, "image/png", Files.readAllBytes(icons.resolve(app[2])));
                return;
            }
        }
        Servers.json(exchange, 404, "{\"success\":false,\"error\":\"Not found\"}");
    }

    /** The decoded value of a query parameter, or null. */
    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
