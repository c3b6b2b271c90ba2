package com.fenrevel.hello;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Hostname checks for the native HTTPS requests to the mini-app and storage hosts (the SSL
 * warm-up and the client-certificate fetches).
 */
public final class MiniappSslHelper {

    private MiniappSslHelper() {}

    /**
     * Sets on conn a verifier that accepts the server only when the handshake is for the expected
     * host and the platform's default verifier accepts the certificate for that host. A
     * certificate whose names do not match is refused, as everywhere else.
     *
     * Must be called before connect(). A null or empty host leaves conn unchanged.
     */
    static void applyMiniappHostnameVerifier(HttpsURLConnection conn, String host) {
        if (conn == null || host == null || host.isEmpty()) {
            return;
        }
        final String expectedHost = host;
        final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        conn.setHostnameVerifier((hostname, session) ->
                expectedHost.equalsIgnoreCase(hostname)
                        && platformVerifier.verify(expectedHost, session));
    }
}
