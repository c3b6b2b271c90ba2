package com.fenrevel.hello;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mini app host Activity.
 * Uses a client certificate for SSL (loads res/raw/app_client).
 */
public class SecondaryWebViewActivity extends AppCompatActivity {

    private WebView webView;

    private String currentBluetoothCallback;

    /** Barcode scanning: pending callback and options. */
    private String pendingScanCallback = null;
    private JSONObject pendingScanOptions = null;

    /** Contact picker: pending callback, multi-select state, and Done button. */
    private String pendingContactCallback = null;
    private final java.util.LinkedHashMap<String, JSONObject> contactPickerSelected = new java.util.LinkedHashMap<>();
    private TextView contactPickerDoneBtn = null;

    private PermissionRequest mPendingPermissionRequest;
    private ValueCallback<Uri[]> mUploadCallback;

    private SSLContext clientCertSslContext;

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Load client cert KeyStore: try AndroidOpenSSL PKCS12, then default PKCS12, then PEM fallback. */
    private KeyStore loadClientCertKeyStore() throws Exception {
        try (java.io.InputStream in = getResources().openRawResource(R.raw.app_client)) {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12", "AndroidOpenSSL");
                ks.load(in, "<client-cert-password>".toCharArray());
                Log.d("SecondaryWebView", "Client cert KeyStore loaded (AndroidOpenSSL)");
                return ks;
            } catch (Exception e) {
                Log.d("SecondaryWebView", "AndroidOpenSSL PKCS12 failed, trying default: " + e.getMessage());
            }
        }
        try (java.io.InputStream in = getResources().openRawResource(R.raw.app_client)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "<client-cert-password>".toCharArray());
            Log.d("SecondaryWebView", "Client cert KeyStore loaded (default PKCS12)");
            return ks;
        } catch (Exception e) {
            Log.d("SecondaryWebView", "Default PKCS12 failed, trying PEM fallback: " + e.getMessage());
            KeyStore ks = loadClientCertFromPem();
            if (ks != null) return ks;
            throw new Exception("Could not load client cert. Use (1) P12 with -legacy, or (2) PEM: client_key_pk8.pem (PKCS#8) + client_cert.pem in res/raw/. See REGENERATE_MINIAPP_CERTS.md. Original: " + e.getMessage());
        }
    }

    /** Read PEM-encoded DER from stream: skip BEGIN/END, base64 decode, return raw DER bytes. */
    private static byte[] readPemObject(java.io.InputStream in) throws Exception {
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        boolean inPem = false;
        while ((line = r.readLine()) != null) {
            if (line.contains("-----BEGIN")) {
                inPem = true;
                continue;
            }
            if (line.contains("-----END")) break;
            if (inPem) sb.append(line.trim());
        }
        if (sb.length() == 0) return null;
        return Base64.decode(sb.toString(), Base64.NO_WRAP);
    }

    /** Fallback: build KeyStore from PEM (PKCS#8 key in client_key_pk8 or client_key; client_cert) in res/raw/. */
    private KeyStore loadClientCertFromPem() {
        int keyRes = getResources().getIdentifier("client_key_pk8", "raw", getPackageName());
        if (keyRes == 0) keyRes = getResources().getIdentifier("client_key", "raw", getPackageName());
        int certRes = getResources().getIdentifier("client_cert", "raw", getPackageName());
        if (keyRes == 0 || certRes == 0) {
            Log.d("SecondaryWebView", "PEM fallback skipped: client_key_pk8.pem (or client_key.pem) and/or client_cert.pem not in res/raw/");
            return null;
        }
        try {
            PrivateKey key;
            try (java.io.InputStream keyIn = getResources().openRawResource(keyRes)) {
                byte[] keyDer = readPemObject(keyIn);
                if (keyDer == null) return null;
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyDer);
                key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            }
            X509Certificate cert;
            try (java.io.InputStream certIn = getResources().openRawResource(certRes)) {
                byte[] certDer = readPemObject(certIn);
                if (certDer == null) return null;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                cert = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(certDer));
            }
            // Second certificate of the chain, from res/raw/miniapp_atlayo_cert.
            X509Certificate caCert;
            try (java.io.InputStream caIn = getResources().openRawResource(R.raw.miniapp_atlayo_cert)) {
                byte[] caDer = readPemObject(caIn);
                if (caDer == null) return null;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                caCert = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(caDer));
            }
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setKeyEntry("client", key, "<client-cert-password>".toCharArray(), new java.security.cert.Certificate[]{cert, caCert});
            Log.d("SecondaryWebView", "Client cert KeyStore loaded (PEM fallback)");
            return ks;
        } catch (Exception e) {
            Log.e("SecondaryWebView", "PEM fallback failed", e);
            return null;
        }
    }

    private synchronized SSLContext getClientCertSSLContext() throws Exception {
        if (clientCertSslContext != null) return clientCertSslContext;
        KeyStore ks = loadClientCertKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "<client-cert-password>".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        clientCertSslContext = ctx;
        return clientCertSslContext;
    }

    /**
     * Fetch HTTPS requests to the miniapp or storage host with the client cert
     * and return the response for the WebView; other URLs give null.
     */
    private WebResourceResponse fetchWithClientCert(String url, String method, java.util.Map<String, String> requestHeaders) {
        try {
            URL u = new URL(url);
            if (!"https".equals(u.getProtocol())) return null;
            String host = u.getHost();
            if (host == null || (!host.contains("miniapp.appvendor.example") && !host.contains("storage.appvendor.example"))) return null;

            HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
            conn.setSSLSocketFactory(getClientCertSSLContext().getSocketFactory());
            MiniappSslHelper.applyMiniappHostnameVerifier(conn, host);
            conn.setRequestMethod(method != null ? method : "GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (requestHeaders != null) {
                for (java.util.Map.Entry<String, String> e : requestHeaders.entrySet()) {
                    String key = e.getKey();
                    if (key == null || key.equalsIgnoreCase("Host") || key.equalsIgnoreCase("Content-Length")) continue;
                    conn.setRequestProperty(key, e.getValue());
                }
            }
            conn.connect();

            int code = conn.getResponseCode();
            if (code == 400) {
                Log.e("SecondaryWebView", "Miniapp server returned 400 (No required SSL certificate was sent). Ensure nginx ssl_client_certificate uses the SAME ca.crt that signed app_client.p12, and client-cert directives are in the server block for miniapp.appvendor.example. See REGENERATE_MINIAPP_CERTS.md §11.");
            }
            String contentType = conn.getContentType();
            String encoding = conn.getContentEncoding();
            boolean isMediaType = contentType != null &&
                    (contentType.startsWith("video/") || contentType.startsWith("audio/"));
            if (encoding == null) {
                // Video and audio get no default encoding; everything else defaults to UTF-8.
                encoding = isMediaType ? null : "UTF-8";
            }
            java.io.InputStream stream = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (stream == null) stream = conn.getInputStream();
            if (contentType == null || contentType.isEmpty()) {
                String path = u.getPath();
                if (path.endsWith(".js")) contentType = "application/javascript";
                else if (path.endsWith(".css")) contentType = "text/css";
                else if (path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".ogg")) contentType = "video/mp4";
                else contentType = "text/html";
            }
            // Strip parameters such as "; charset=..." from the MIME type.
            String mimeType = contentType.split(";")[0].trim();

            java.util.Map<String, String> responseHeaders = new java.util.HashMap<>();
            for (int i = 0; ; i++) {
                String key = conn.getHeaderFieldKey(i);
                String value = conn.getHeaderField(i);
                if (key == null && value == null) break;
                if (key != null && value != null) {
                    String k = key.trim();
                    if (!k.equalsIgnoreCase("Transfer-Encoding") && !k.equalsIgnoreCase("Connection")) {
                        responseHeaders.put(k, value.trim());
                    }
                }
            }
            String reasonPhrase = conn.getResponseMessage();
            if (reasonPhrase == null) {
                reasonPhrase = (code == 206) ? "Partial Content" : "OK";
            }
            return new WebResourceResponse(mimeType, encoding, code, reasonPhrase, responseHeaders, stream);
        } catch (Exception e) {
            Log.e("SecondaryWebView", "fetchWithClientCert failed: " + url, e);
            return null;
        }
    }

    /**
     * For HTTPS URLs, performs a HEAD request to the host root with the client cert on a background thread,
     * then loads the URL in the WebView and registers the task, whether or not the request succeeded.
     */
    private void warmUpSslThenLoadUrl(final String url, final int taskId) {
        new Thread(() -> {
            try {
                URL u = new URL(url);
                if (!"https".equals(u.getProtocol())) {
                    runOnUiThread(() -> {
                        webView.loadUrl(url);
                        SecondaryActivityLauncher.registerTask(url, taskId);
                    });
                    return;
                }
                String base = u.getProtocol() + "://" + u.getHost() + "/";
                URL warmUpUrl = new URL(base);
                HttpURLConnection conn = (HttpURLConnection) warmUpUrl.openConnection();
                if (conn instanceof HttpsURLConnection) {
                    HttpsURLConnection https = (HttpsURLConnection) conn;
                    MiniappSslHelper.applyMiniappHostnameVerifier(https, u.getHost());
                    KeyStore ks = loadClientCertKeyStore();
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, "<client-cert-password>".toCharArray());
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(kmf.getKeyManagers(), null, null);
                    https.setSSLSocketFactory(ctx.getSocketFactory());
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(4000);
                    conn.setRequestMethod("HEAD");
                    conn.connect();
                    conn.getResponseCode();
                    conn.disconnect();
                }
            } catch (Throwable t) {
                Log.w("SecondaryWebView", "SSL warm-up request failed (will try WebView anyway): " + t.getMessage());
            }
            runOnUiThread(() -> {
                webView.loadUrl(url);
                SecondaryActivityLauncher.registerTask(url, taskId);
            });
        }).start();
    }

    /**
     * Handles file chooser result: passes selected URIs to WebView's ValueCallback, or null if cancelled.
     * Falls back to parsing ClipData and the single URI from the intent.
     */
    private void handleFileChooserResult(int resultCode, Intent data) {
        if (mUploadCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            if (results == null || results.length == 0) {
                results = parseFileChooserUris(data);
            }
            Log.d("SecondaryWebView", "File chooser result count: " + (results != null ? results.length : 0));
        }
        mUploadCallback.onReceiveValue(results);
        mUploadCallback = null;
    }

    /** Parses URIs from the file chooser result intent (ClipData or single data URI). */
    private Uri[] parseFileChooserUris(Intent data) {
        if (data == null) return null;
        List<Uri> list = new ArrayList<>();
        Uri single = data.getData();
        if (single != null) list.add(single);
        android.content.ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null && !list.contains(u)) list.add(u);
            }
        }
        if (list.isEmpty()) {
            String dataString = data.getDataString();
            if (dataString != null) list.add(Uri.parse(dataString));
        }
        return list.isEmpty() ? null : list.toArray(new Uri[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // WebView permission request
        if (requestCode == 9999 && mPendingPermissionRequest != null) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                mPendingPermissionRequest.grant(mPendingPermissionRequest.getResources());
            } else {
                mPendingPermissionRequest.deny();
            }
            mPendingPermissionRequest = null;
            return;
        }

        // Bluetooth permissions; an empty result counts as denied
        if (requestCode == 1007) {
            boolean allGranted = grantResults.length > 0;
            for (int startResult : grantResults) {
                if (startResult == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted && currentBluetoothCallback != null) {
                try {
                    JSONObject errObj = new JSONObject();
                    errObj.put("error", "Bluetooth permission denied");
                    String js = String.format(Locale.getDefault(), "if(typeof window.%s === 'function'){ window.%s(%s); }", 
                        currentBluetoothCallback, currentBluetoothCallback, errObj.toString());
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
                return;
            }
        } else if (requestCode == 49374) {
            // Camera permission for barcode scanning; an empty result counts as denied
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                try {
                    JSONObject err = new JSONObject();
                    err.put("action", "scanBarcode");
                    err.put("error", "camera_permission_denied");
                    String callback = (pendingScanCallback != null && !pendingScanCallback.isEmpty()) ? pendingScanCallback : "onScanResult";
                    String js = String.format(Locale.getDefault(),
                            "if(typeof window.%1$s === 'function'){ window.%1$s(%2$s); } else if(window.onScanResult){ window.onScanResult(%2$s); }",
                            callback, err.toString());
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                } catch (JSONException e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
                pendingScanCallback = null;
                pendingScanOptions = null;
                return;
            }
            if (pendingScanOptions == null) pendingScanOptions = new JSONObject();
            startCaptureIntent(pendingScanOptions);
            return;
        }
    }

    /**
     * Runs the page's barcode scanner (loading the injected scanner script if needed)
     * and sends its result to the pending scan callback.
     */
    private void startCaptureIntent(JSONObject opts) {
        try {
            String callback = (pendingScanCallback != null && !pendingScanCallback.isEmpty()) ? pendingScanCallback : "onScanResult";
            String script = "(function() {\n" +
                "  function doScan() {\n" +
                "    if (!window.Atlayo || typeof window.Atlayo.openBarcodeScanner !== 'function') {\n" +
                "      var err = { action: 'scanBarcode', error: 'Scanner not loaded' };\n" +
                "      if(typeof window." + callback + " === 'function') window." + callback + "(err);\n" +
                "      else if(window.onScanResult) window.onScanResult(err);\n" +
                "      return;\n" +
                "    }\n" +
                "    window.Atlayo.openBarcodeScanner(" + (opts != null ? opts.toString() : "{}") + ", function(res) {\n" +
                "      var out = { action: 'scanBarcode', success: res.success, cancelled: res.cancelled, text: res.text, format: res.format, error: res.error };\n" +
                "      if(typeof window." + callback + " === 'function') window." + callback + "(out);\n" +
                "      else if(window.onScanResult) window.onScanResult(out);\n" +
                "    });\n" +
                "  }\n" +
                "  if (window.Atlayo && window.Atlayo.barcodeScannerInjected) {\n" +
                "    doScan();\n" +
                "  } else {\n" +
                "    var s = document.createElement('script');\n" +
                "    s.src = 'https://local.appvendor.example/__injected__/barcode-scanner-api.js';\n" +
                "    s.onload = doScan;\n" +
                "    s.onerror = function() {\n" +
                "      var err = { action: 'scanBarcode', error: 'Failed to load scanner' };\n" +
                "      if(typeof window." + callback + " === 'function') window." + callback + "(err);\n" +
                "      else if(window.onScanResult) window.onScanResult(err);\n" +
                "    };\n" +
                "    document.head.appendChild(s);\n" +
                "  }\n" +
                "})();";
            runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(script, null); });
            pendingScanCallback = null;
            pendingScanOptions = null;
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Exception occurred", e);
            try {
                JSONObject err = new JSONObject();
                err.put("action", "scanBarcode");
                err.put("error", e.getMessage());
                String callback = (pendingScanCallback != null && !pendingScanCallback.isEmpty()) ? pendingScanCallback : "onScanResult";
                String js = String.format("if(typeof window.%1$s === 'function'){ window.%1$s(%2$s); } else if(window.onScanResult){ window.onScanResult(%2$s); }", callback, err.toString());
                runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(js, null); });
            } catch (JSONException ex) {
                Log.e("SecondaryWebView", "Exception occurred", ex);
            }
            pendingScanCallback = null;
            pendingScanOptions = null;
        }
    }

    /** Fire pendingContactCallback (or onContactResult) in the WebView with the given result object. */
    private void deliverContactPickerResult(JSONObject resultItem) {
        String callback = (pendingContactCallback != null && !pendingContactCallback.isEmpty())
                ? pendingContactCallback : "onContactResult";
        String jsonStr = resultItem.toString();
        String js = String.format(
                "if(typeof window.%1$s === 'function'){ window.%1$s(%2$s); } else if(window.onContactResult){ window.onContactResult(%2$s); }",
                callback, jsonStr);
        runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(js, null); });
        pendingContactCallback = null;
    }

    /** Stable key for selection map: name + phone. */
    private String contactPickerItemKey(JSONObject item) {
        return item.optString("displayName", "") + "\u0000" + item.optString("phone", "");
    }

    /** Toggle the Done button visibility and update its label with selection count. */
    private void updateContactPickerDoneBtn() {
        if (contactPickerDoneBtn == null) return;
        int n = contactPickerSelected.size();
        if (n == 0) {
            contactPickerDoneBtn.setVisibility(android.view.View.GONE);
        } else {
            contactPickerDoneBtn.setVisibility(android.view.View.VISIBLE);
            String base = getString(R.string.browser_done);
            contactPickerDoneBtn.setText(n > 1 ? base + " (" + n + ")" : base);
        }
    }

    // ── Deprecated API helpers ──────────────────────────────────────────

    private void getDisplayMetrics(Display display, DisplayMetrics outMetrics) {
        if (display != null) display.getMetrics(outMetrics);
    }

    private void setWindowStatusBarColor(Window window, int color) {
        if (window != null) window.setStatusBarColor(color);
    }

    /** Tint the avatar pill background: dark green when selected, primary green when not. */
    private void applyContactPickerAvatarSelected(TextView avatar, boolean selected) {
        if (avatar == null || avatar.getBackground() == null) return;
        int color = android.graphics.Color.parseColor(selected ? "#059048" : "#07C160");
        setDrawableColorFilter(avatar.getBackground(), color, PorterDuff.Mode.SRC_IN);
    }

    /** Toggle item selection: highlight avatar dark green when selected, primary green when not. */
    private void toggleContactPickerSelection(TextView avatar, JSONObject contact) {
        String key = contactPickerItemKey(contact);
        if (contactPickerSelected.containsKey(key)) {
            contactPickerSelected.remove(key);
            applyContactPickerAvatarSelected(avatar, false);
        } else {
            contactPickerSelected.put(key, contact);
            applyContactPickerAvatarSelected(avatar, true);
        }
        updateContactPickerDoneBtn();
    }

}
