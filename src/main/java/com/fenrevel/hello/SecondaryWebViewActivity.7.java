package com.fenrevel.hello;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton btnClose;
    private ImageButton btnMenu;
    private Bitmap mFavicon;
    private boolean mFaviconLoaded = false;
    private ValueCallback<Uri[]> mUploadCallback = null;
    private Tag currentDiscoveredTag = null;
    private IsoDep currentIsoDep = null;
    private NfcA currentNfcA = null;
    private MifareClassic currentMifareClassic = null;
    private NfcAdapter nfcAdapter;
    private SensorManager sensorManager;
    private SensorEventListener motionListener;
    public String pendingFingerprintCallback = null;
    public JSONObject pendingFingerprintOptions = null;
    private boolean isBiometricInProgress = false;

    public void startFingerprintAuthentication(JSONObject options) {
        String callback = jsCallbackName(pendingFingerprintCallback);

        // While a prompt is showing, a second request is answered at once with error_code -2. It
        // returns before the pending callback fields are cleared, so the running prompt keeps
        // them.
        if (isBiometricInProgress) {
            try {
                JSONObject resultJson = new JSONObject();
                resultJson.put("action", "authenticateBiometric");
                resultJson.put("success", false);
                resultJson.put("error_code", -2);
                resultJson.put("error", "Authentication already in progress");
                final String js = String.format(
                    Locale.getDefault(),
                    "if(window.%1$s){ window.%1$s(%2$s); } else if(window.onFingerprintResult){ window.onFingerprintResult(%2$s); }",
                    callback,
                    resultJson.toString()
                );
                runOnUiThread(() -> webView.evaluateJavascript(js, null));
            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
            return;
        }

        isBiometricInProgress = true;

        String title = "Authenticate";
        String subtitle = "";
        String description = "";
        String negativeText = "Cancel";
        boolean allowDeviceCredential = false;
        try {
            if (options != null) {
                title = options.optString("title", "Authenticate");
                subtitle = options.optString("subtitle", "");
                description = options.optString("description", "");
                negativeText = options.optString("negativeText", "Cancel");
                allowDeviceCredential = options.optBoolean("allowDeviceCredential", false);
            }

            int authenticators = allowDeviceCredential
                    ? (BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    : BiometricManager.Authenticators.BIOMETRIC_WEAK;

            BiometricManager bm = BiometricManager.from(this);
            int canAuth = bm.canAuthenticate(authenticators);
            // Any result other than BIOMETRIC_SUCCESS is passed to the page unchanged as
            // error_code.
            if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
                sendFailureFingerprint(callback, canAuth, "Biometric unavailable or not enrolled");
                isBiometricInProgress = false;
                return;
            }

            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title);
            if (!subtitle.isEmpty()) builder.setSubtitle(subtitle);
            if (!description.isEmpty()) builder.setDescription(description);
            builder.setAllowedAuthenticators(authenticators);

            // BiometricPrompt requires negative button text when only biometrics are allowed, and
            // rejects it when device credential is allowed. The text is therefore set only in the
            // biometric-only case.
            if (!allowDeviceCredential) {
                builder.setNegativeButtonText(negativeText);
            }

            BiometricPrompt.PromptInfo promptInfo = builder.build();

            // The callbacks run on the main thread, so the in-progress flag is only changed from
            // that thread here.
            Executor executor = ContextCompat.getMainExecutor(this);
            final String cb = callback;
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        sendResult(false, errorCode, errString.toString(), cb);
                        isBiometricInProgress = false;
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        sendResult(true, 0, null, cb);
                        isBiometricInProgress = false;
                    }

                    // A rejected finger is not final. The prompt stays open for another try, so no
                    // result is sent and the in-progress flag stays set.
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // Do not resolve yet; allow retry when allowed
                    }

                    // Both success and error clear the pending callback and options, so each
                    // request receives exactly one final result.
                    private void sendResult(boolean success, int errorCode, String errText, String callback) {
                        try {
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("action", "authenticateBiometric");
                            resultJson.put("success", success);
                            if (!success) {
                                resultJson.put("error_code", errorCode);
                                resultJson.put("error", errText);
                            } else {
                                resultJson.put("authenticator", "biometric");
                            }
                            final String js = String.format(
                                Locale.getDefault(),
                                "if(window.%1$s){ window.%1$s(%2$s); } else if(window.onFingerprintResult){ window.onFingerprintResult(%2$s); }",
                                callback,
                                resultJson.toString()
                            );
                            runOnUiThread(() -> webView.evaluateJavascript(js, null));
                        } catch (JSONException e) {
                            Log.e("SecondaryWebView", "Exception occurred", e);
                        }
                        pendingFingerprintCallback = null;
                        pendingFingerprintOptions = null;
                    }
                }
            );
            biometricPrompt.authenticate(promptInfo);
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Exception occurred", e);
            sendFailureFingerprint(callback, -1, e.getMessage());
            isBiometricInProgress = false;
        }
    }

    private static String jsCallbackName(String name) {
        // Only a plain or dotted JavaScript identifier such as "app.onAuth" is accepted, because
        // the name is spliced unquoted into evaluated script. Anything else, including null, falls
        // back to the global onFingerprintResult handler.
        if (name != null && name.matches("^[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*$")) {
            return name;
        }
        return "onFingerprintResult";
    }

    private void sendFailureFingerprint(String callback, int code, String message) {
        callback = jsCallbackName(callback);
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put("action", "authenticateBiometric");
            resultJson.put("success", false);
            resultJson.put("error_code", code);
            resultJson.put("error", message);
            final String js = String.format(
                "if(window.%1$s){ window.%1$s(%2$s); } else if(window.onFingerprintResult){ window.onFingerprintResult(%2$s); }",
                callback,
                resultJson.toString()
            );
            runOnUiThread(() -> webView.evaluateJavascript(js, null));
        } catch (JSONException e) {
            Log.e("SecondaryWebView", "Exception occurred", e);
        }
        pendingFingerprintCallback = null;
        pendingFingerprintOptions = null;
    }

    private void setDrawableColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        if (drawable != null) {
            drawable.setColorFilter(color, mode);
        }
    }

    private void setTopBarForegroundColor(String colorString) {
        try {
            // parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name. Any other
            // string throws, and the current tint is left unchanged.
            int color = Color.parseColor(colorString);
            if (progressBar != null) {
                progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(color));
                progressBar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(color));
            }
            tintImageButton(btnMenu, color);
            tintImageButton(btnClose, color);
        } catch (IllegalArgumentException e) {
            Log.d("setTopBarForegroundColor", "Invalid color for top bar foreground: " + colorString);
        } catch (Exception e) {
            Log.d("setTopBarForegroundColor", "Error setting top bar foreground color: " + e.getMessage());
        }
    }

    private void tintImageButton(ImageButton button, int color) {
        if (button == null) return;
        try {
            button.setImageTintList(android.content.res.ColorStateList.valueOf(color));
        } catch (Exception e) {
            Log.d("tintImageButton", "Failed to tint imagebutton: " + e.getMessage());
        }
    }

    private void createDesktopShortcut() {
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        String showbar = getIntent().getStringExtra("showbar");
        if (showbar == null || showbar.isEmpty()) {
            showbar = "show";
        }
        // The same URL always gives the same id, so pinning it again reuses one shortcut id. The
        // hash can be negative, for example "-12345".
        final String id = url != null ? Integer.toString(url.hashCode()) : "";
        
        // Pinned ids are recorded in this preference file as true once a shortcut request has been
        // made.
        SharedPreferences prefs = getSharedPreferences("shortcuts", MODE_PRIVATE);
        if (prefs.getBoolean(id, false)) {
           Toast.makeText(this, "Shortcut already exists I tried to create it anyway lol", Toast.LENGTH_SHORT).show();
        }

        Intent shortcutIntent = new Intent(this, SecondaryWebViewActivity.class);
        shortcutIntent.putExtra("url", url)
                     .putExtra("title", title)
                     .putExtra("showbar", showbar)
                     .setAction(Intent.ACTION_VIEW)
                     .setData(android.net.Uri.parse("miniapp://" + (url != null ? url.hashCode() : 0)))
                     .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                             Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        Bitmap iconBitmap = null;
        if (mFavicon != null) {
            iconBitmap = scaleFaviconForShortcut(mFavicon);
        } else {
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(this, id)
                    .setShortLabel(title)
                    .setIcon(Icon.createWithBitmap(iconBitmap))
                    .setIntent(shortcutIntent)
                    .build();
                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }
        } else {
            // Legacy shortcut creation for older Android versions
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(addIntent);
        }

        prefs.edit().putBoolean(id, true).apply();
        Toast.makeText(this, "Shortcut created", Toast.LENGTH_SHORT).show();
    }

    private Bitmap scaleFaviconForShortcut(Bitmap favicon) {
        // The favicon is scaled to a fixed 512 x 512 square whatever its original aspect ratio.
        int desiredSize = 512;
        return Bitmap.createScaledBitmap(favicon, desiredSize, desiredSize, true);
    }

    private void handleError() {
        progressBar.setVisibility(View.GONE);
        // Loading about:blank replaces the failed page with an empty one.
        webView.loadUrl("about:blank");
        Toast.makeText(this, "Failed to load page", Toast.LENGTH_SHORT).show();
    }

    private void injectWeUILibraries(WebView webView) {
        try {
            runOnUiThread(() -> {
                // The bootstrap runs 100 ms after being posted to the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The ready and injecting flags make repeated calls no-ops on the same page.
                    // loadScript always calls its callback, even on a load error, so finish still
                    // runs. The order is weui, then camera-api, then finish, which moves
                    // window.weui to Atlayo.UI and signals readiness.
                    String injectJS = "(function() {"
                    + "  if (window.__atlayoWeuiReady || window.__atlayoWeuiInjecting) return;"
                    + "  window.__atlayoWeuiInjecting = true;"
                    + "  var base = 'https://atlayo.local/__injected__/';"
                    + "  function setupAlertOverride() {"
                    + "    if (window.__atlayoAlertOverride) return;"
                    + "    window.__atlayoAlertOverride = true;"
                    + "    var originalAlert = window.alert;"
                    + "    window.alert = function(message) {"
                    + "      if (window.Atlayo && window.Atlayo.UI && typeof window.Atlayo.UI.alert === 'function') {"
                    + "        window.Atlayo.UI.alert(message, {title: '', buttons: [{label: 'OK', type: 'primary'}]});"
                    + "      } else {"
                    + "        originalAlert.call(window, message);"
                    + "      }"
                    + "    };"
                    + "  }"
                    + "  function finish() {"
                    + "    window.Atlayo = window.Atlayo || {};"
                    + "    if (window.weui) {"
                    + "      window.Atlayo.UI = window.weui;"
                    + "      try { delete window.weui; } catch (e) { window.weui = undefined; }"
                    + "    } else {"
                    + "      window.Atlayo.UI = window.Atlayo.UI || {};"
                    + "    }"
                    + "    setupAlertOverride();"
                    + "    window.__atlayoWeuiReady = true;"
                    + "    window.__atlayoWeuiInjecting = false;"
                    + "    if (typeof window.__onAtlayoUIReady === 'function') {"
                    + "      try { window.__onAtlayoUIReady(window.Atlayo.UI); } catch (e) { console.error('[Atlayo] __onAtlayoUIReady error', e); }"
                    + "    }"
                    + "    try {"
                    + "      document.dispatchEvent(new CustomEvent('atlayo-ui-ready', { detail: { UI: window.Atlayo.UI } }));"
                    + "    } catch (e) {}"
                    + "  }"
                    + "  function loadScript(src, cb) {"
                    + "    if (document.querySelector('script[src=\"' + src + '\"]')) { cb(); return; }"
                    + "    var s = document.createElement('script');"
                    + "    s.src = src;"
                    + "    s.onload = function() { cb(); };"
                    + "    s.onerror = function() { console.error('[Atlayo] failed to load', src); cb(); };"
                    + "    (document.head || document.documentElement).appendChild(s);"
                    + "  }"
                    + "  if (!document.getElementById('weui-injected-css')) {"
                    + "    var link = document.createElement('link');"
                    + "    link.id = 'weui-injected-css';"
                    + "    link.rel = 'stylesheet';"
                    + "    link.type = 'text/css';"
                    + "    link.href = base + 'weui.css';"
                    + "    (document.head || document.documentElement).appendChild(link);"
                    + "  }"
                    + "  loadScript(base + 'weui.min.js', function() {"
                    + "    loadScript(base + 'camera-api.js', finish);"
                    + "  });"
                    + "})();";
                    webView.evaluateJavascript(injectJS, (result) -> {
                        Log.d("SecondaryWebView", "WeUI injection bootstrap executed");
                    });
                }, 100);
            });
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Failed to inject WeUI libraries", e);
        }
    }

    private String readAssetFile(String fileName) {
        try {
            InputStream inputStream = getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder content = new StringBuilder();
            String line;
            // Every line, including the last, gets a trailing newline. The method returns null on
            // any read failure.
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();
            inputStream.close();
            return content.toString();
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Failed to read asset file: " + fileName, e);
            return null;
        }
    }

    private WebResourceResponse serveAssetFile(String fileName, String mimeType) {
        try {
            InputStream inputStream = getAssets().open(fileName);
            // The open stream is handed to the response and is not closed here. On failure it
            // returns null.
            return new WebResourceResponse(mimeType, "UTF-8", inputStream);
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Failed to serve asset file: " + fileName, e);
            return null;
        }
    }

    private String escapeForJavaScript(String input) {
        if (input == null) return "";
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled. For example, a'b becomes a\'b. Closing script and style tags are broken so the
        // text can sit inside an inline block. Null becomes an empty string.
        return input.replace("\\", "\\\\")
                   .replace("'", "\\'")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t")
                   .replace("</script>", "<\\/script>")
                   .replace("</style>", "<\\/style>");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (sensorManager != null && motionListener != null) {
            sensorManager.unregisterListener(motionListener);
            motionListener = null;
        }
        
        // WebView expects the file chooser callback to be answered exactly once. Passing null
        // cancels a pending upload before the activity goes away.
        if (mUploadCallback != null) {
            mUploadCallback.onReceiveValue(null);
            mUploadCallback = null;
        }
        
        if (nfcAdapter != null) {
            // A failure here is only logged, so the NFC, emulation and task cleanup below still
            // runs.
            try {
                nfcAdapter.disableReaderMode(this);
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }
        currentDiscoveredTag = null;
        currentNfcA = null;
        currentMifareClassic = null;
        currentIsoDep = null;
        
        MiniAppHceService.stopEmulation();
        mFavicon = null;
        mFaviconLoaded = false;
        String url = getIntent().getStringExtra("url");
        // The task is unregistered by the same "url" extra the activity was started with.
        SecondaryActivityLauncher.unregisterTask(url);
    }

    private void handleScanResult(int requestCode, Intent data) {
    }

    private void setTopBarBackgroundColor(String colorString) {
    }

    /**
     * JavaScript Interface for WebApp communication with security validation
     */
    public class WebAppInterface {
        private final SecondaryWebViewActivity activity;
        private String miniAppId;
        
        public WebAppInterface(SecondaryWebViewActivity activity) {
            this.activity = activity;
            
            Intent intent = activity.getIntent();
            String webAppUrl = intent.getStringExtra("url");
            
            Uri uri = Uri.parse(webAppUrl);
            String path = uri.getPath();
            
            miniAppId = null;
            
            if (path != null && !path.isEmpty()) {

                // Any path that starts with a slash followed by at least one other character
                // matches here, so the first segment wins. For "/myapp/dev/index.html" the id is
                // "myapp", and the suffix step below turns it into "myapp_dev".
                Pattern patternStartSlash = Pattern.compile("^/([^/]+)");
                Matcher matcherStartSlash = patternStartSlash.matcher(path);
                if (matcherStartSlash.find()) {
                    miniAppId = matcherStartSlash.group(1);
                    Log.d("SecondaryWebView", "Extracted miniAppId from miniapp path: " + miniAppId);
                } else {
                    Pattern patternEndSlash = Pattern.compile("/([^/]+?)(?:/index\\.html)?/?$");
                    Matcher matcherEndSlash = patternEndSlash.matcher(path);
                    if (matcherEndSlash.find()) {
                        String potentialMiniAppId = matcherEndSlash.group(1);
                        if (!"index.html".equals(potentialMiniAppId)) {
                            miniAppId = potentialMiniAppId;
                            Log.d("SecondaryWebView", "Extracted miniAppId from path fallback: " + miniAppId);
                        }
                    }
                }
                if (miniAppId == null) {
                    // Used only when neither pattern produced an id. Slashes at either end are
                    // stripped, inner slashes become dots and other characters become underscores,
                    // so "/a/b c/" becomes "a.b_c".
                    miniAppId = path.replaceAll("^/|/$", "").replace("/", ".").replaceAll("[^a-zA-Z0-9.-]", "_");
                    Log.d("SecondaryWebView", "Using full path normalization for miniAppId: " + miniAppId);
                }
            }
            
            if (miniAppId == null || miniAppId.isEmpty()) {
                String appIdParam = uri.getQueryParameter("appId");
                if (appIdParam != null && !appIdParam.isEmpty()) {
                    miniAppId = appIdParam;
                    Log.d("SecondaryWebView", "Using appId from query parameter: " + miniAppId);
                } else {
                    miniAppId = "default_app";
                    Log.w("SecondaryWebView", "Could not extract miniAppId, using default_app");
                }
            }
            
            // Check if path contains "/dev/" and append "_dev" suffix to miniAppId
            if (path != null && path.contains("/dev/")) {
                miniAppId = miniAppId + "_dev";
                Log.d("SecondaryWebView", "Detected developer app, appending _dev suffix: " + miniAppId);
            }
            
            // The query parameter and "_dev" paths bypass the earlier normalization, so every
            // character outside letters, digits, dot, underscore and hyphen is replaced here,
            // before the length check.
            miniAppId = miniAppId.replaceAll("[^a-zA-Z0-9._-]", "_");
            
            // The id must be 3 to 50 characters long. Anything outside that range throws from the
            // constructor, so the interface cannot be built for such a URL.
            if (!isValidMiniAppId(miniAppId)) {
                Log.e("SecondaryWebView", "Invalid miniAppId format: " + miniAppId);
                throw new SecurityException("Invalid mini-app ID format: " + miniAppId);
            }
            
            Log.d("SecondaryWebView", "Final miniAppId: " + miniAppId + " for URL: " + uri.toString());
        }
        
        private boolean isValidMiniAppId(String appId) {
            return appId.matches("^[a-zA-Z0-9._-]{3,50}$");
        }

        /**
         * Get hardware availability and enabled status
         */
        @JavascriptInterface
        public void getHardwareStatus(String hardware) {
            try {
                boolean supported = true;
                boolean enabled = false;
                // Location counts as enabled if either the GPS or the network provider is on. An
                // unrecognized hardware name reports supported false and enabled false.
                if ("gps".equalsIgnoreCase(hardware) || "location".equalsIgnoreCase(hardware)) {
                    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    if (lm == null) {
                        supported = false;
                    } else {
                        enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    }
                } else if ("bluetooth".equalsIgnoreCase(hardware)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null) {
                        supported = false;
                    } else {
                        enabled = adapter.isEnabled();
                    }
                } else if ("nfc".equalsIgnoreCase(hardware)) {
                    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
                    if (nfc == null) {
                        supported = false;
                    } else {
                        enabled = nfc.isEnabled();
                    }
                } else {
                    supported = false;
                }

                JSONObject status = new JSONObject();
                status.put("hardware", hardware);
                status.put("supported", supported);
                status.put("enabled", enabled);

                final String js = String.format("if(window.onHardwareStatus){window.onHardwareStatus(%s);}", status.toString());
                // JavascriptInterface methods are called off the UI thread, so the result is
                // posted to the UI thread before calling evaluateJavascript.
                activity.runOnUiThread(() -> activity.webView.evaluateJavascript(js, null));
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error getting hardware status", e);
            }
        }

    }
}
