package example;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the wallets API, platform.example:443, and the payments API, app.example:443 (HTTPS;
 * not the app's code). They share the balances: each sub gets two wallets when first seen (Main, 20.00
 * EUR, the default, and Savings, 500.00 CZK). GET /api/wallets/list_wallets.php?sub=… lists them;
 * POST /api/payments/process.php {sub, amount, wallet_id (else the default wallet), …} debits the
 * wallet and answers its transaction_id, or refuses an unknown wallet or an amount over the balance
 * with {success:false, error}.
 */
public final class WalletsServer {

    private static final Map<String, List<Wallet>> WALLETS_BY_SUB = new ConcurrentHashMap<>();
    private static final AtomicInteger WALLET_IDS = new AtomicInteger(), TRANSACTION_IDS = new AtomicInteger();

    private static final class Wallet {
        final int id = WALLET_IDS.incrementAndGet();
        final String name, currency;
        final boolean defaultWallet;
        BigDecimal balance;

        Wallet(String name, String currency, String balance, boolean defaultWallet) {
            this.name = name;
            this.currency = currency;
            this.balance = new BigDecimal(balance);
            this.defaultWallet = defaultWallet;
        }
    }

    private WalletsServer() {}

    static void start() throws Exception {
        Servers.https("127.0.0.8", 443, WalletsServer::list);
        Servers.https("127.0.0.9", 443, WalletsServer::pay);
    }

    private static List<Wallet> wallets(String sub) {
        return WALLETS_BY_SUB.computeIfAbsent(sub, s -> List.of(
                new Wallet("Main", "EUR", "20.00", true), new Wallet("Savings", "CZK", "500.00", false)));
    }

    private static void list(HttpExchange exchange) throws IOException {
        String sub = AppsServer.query(exchange, "sub");
        if (!exchange.getRequestURI().getPath().equals("/api/wallets/list_wallets.php") || sub == null) {
            Servers.json(exchange, 404, "{\"success\":false,\"error\":\"Not found\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"success\":true,\"wallets\":[");
        synchronized (WalletsServer.class) {
            for (Wallet w : wallets(sub)) {
                json.append(String.format("{\"id\":%d,\"name\":\"%s\",\"currency\":\"%s\",\"balance\":%s,\"default_wallet\":%b},",
                        w.id, w.name, w.currency, w.balance.toPlainString(), w.defaultWallet));
            }
        }
        json.setCharAt(json.length() - 1, ']');
        Servers.json(exchange, 200, json.append('}').toString());
    }

    private static void pay(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/payments/process.php")) {
            Servers.json(exchange, 404, "{\"success\":false,\"error\":\"Not found\"}");
            return;
        }
        String refusal;
        synchronized (WalletsServer.class) {
            try {
                JSONObject request = new JSONObject(Servers.body(exchange));
                BigDecimal amount = BigDecimal.valueOf(request.getDouble("amount"));
                int walletId = request.optInt("wallet_id", 0);
                Wallet wallet = null;
                for (Wallet w : wallets(request.getString("sub"))) {
                    if (walletId > 0 ? w.id == walletId : w.defaultWallet) wallet = w;
                }
                if (wallet == null) {
                    refusal = "Wallet not found";
                } else if (amount.signum() <= 0) {
                    refusal = "Invalid amount";
                } else if (wallet.balance.compareTo(amount) < 0) {
                    refusal = "Insufficient balance";
                } else {
                    wallet.balance = wallet.balance.subtract(amount);
                    Servers.json(exchange, 200,
                            "{\"success\":true,\"transaction_id\":\"txn_" + TRANSACTION_IDS.incrementAndGet() + "\"}");
                    return;
                }
            } catch (JSONException e) {
                refusal = "Invalid request";
            }
        }
        Servers.json(exchange, 400, "{\"success\":false,\"error\":\"" + refusal + "\"}");
    }
}
