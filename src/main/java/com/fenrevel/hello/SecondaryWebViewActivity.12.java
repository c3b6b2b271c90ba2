package com.fenrevel.hello;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {

    private static final class StatusBarSnapshot {
        boolean statusBarOverlays;
        int statusBarViewColor;
        int windowStatusBarColor;
        int windowNavigationBarColor;
        int navigationBarViewColor;
    }

    public class WebAppInterface {
        private final SecondaryWebViewActivity activity;

        WebAppInterface(SecondaryWebViewActivity activity) {
            this.activity = activity;
        }

        /**
         * Set speaker mode (true for speaker/haut-parleur, false for earpiece/écouteur)
         */
        @JavascriptInterface
        public void setSpeakerMode(boolean useSpeaker) {
            activity.runOnUiThread(() -> {
                try {
                    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        audioManager.setSpeakerphoneOn(useSpeaker);
                        Log.d("AudioRouting", "Speaker mode set to: " + useSpeaker);
                    }
                } catch (Exception e) {
                    Log.e("AudioRouting", "Error setting speaker mode", e);
                }
            });
        }

        /**
         * Set earpiece mode (écouteur) - convenience method
         */
        @JavascriptInterface
        public void setEarpieceMode() {
            activity.runOnUiThread(() -> {
                try {
                    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        audioManager.setSpeakerphoneOn(false);
                        Log.d("AudioRouting", "Earpiece mode enabled");
                    }
                } catch (Exception e) {
                    Log.e("AudioRouting", "Error setting earpiece mode", e);
                }
            });
        }

        /**
         * Get saved language from SharedPreferences, falling back to MainActivity,
         * the Intent and finally the system locale
         */
        private String getSavedLangFromWebView() {
            SharedPreferences prefs = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
            String savedLang = prefs.getString("lang", null);

            if (savedLang != null && !savedLang.isEmpty()) {
                Log.d("SystemInfo", "Language from SharedPreferences: " + savedLang);
                return savedLang;
            }

            // Fallback: Try to get from MainActivity
            try {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    String mainAppLang = mainActivity.getLanguageFromMainApp();
                    if (mainAppLang != null && !mainAppLang.isEmpty()) {
                        Log.d("SystemInfo", "Language from MainActivity: " + mainAppLang);
                        return mainAppLang;
                    }
                }
            } catch (Exception e) {
                Log.e("SystemInfo", "Error getting language from MainActivity", e);
            }

            // Fallback: Try to get from Intent
            String intentLang = activity.getIntent().getStringExtra("language");
            if (intentLang != null && !intentLang.isEmpty()) {
                Log.d("SystemInfo", "Language from Intent: " + intentLang);
                return intentLang;
            }

            // Last fallback: use system locale
            Log.w("SystemInfo", "Language not available, using system locale");
            String systemLocale = activity.getResources().getConfiguration().locale.getLanguage();
            return systemLocale.isEmpty() ? "en" : systemLocale;
        }

        /**
         * Get dark mode from WebView's theme_color in SharedPreferences, falling back
         * to MainActivity, the Intent and finally light theme
         */
        private boolean getDarkModeFromWebView() {
            SharedPreferences prefs = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
            String themeColor = prefs.getString("theme_color", null);

            if (themeColor != null && !themeColor.isEmpty()) {
                // themeColor can be "light" or "dark"
                if (themeColor.equals("dark") || themeColor.equals("light")) {
                    boolean isDarkMode = "dark".equals(themeColor);
                    Log.d("SystemInfo", "Theme from SharedPreferences: " + themeColor + ", isDarkMode: " + isDarkMode);
                    return isDarkMode;
                }
            }

            // Fallback: Try to get from MainActivity
            try {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    String mainAppTheme = mainActivity.getThemeColorFromMainApp();
                    if (mainAppTheme != null && !mainAppTheme.isEmpty() &&
                            (mainAppTheme.equals("dark") || mainAppTheme.equals("light"))) {
                        boolean isDarkMode = "dark".equals(mainAppTheme);
                        Log.d("SystemInfo", "Theme from MainActivity: " + mainAppTheme + ", isDarkMode: " + isDarkMode);
                        return isDarkMode;
                    }
                }
            } catch (Exception e) {
                Log.e("SystemInfo", "Error getting theme from MainActivity", e);
            }

            // Fallback: Try to get from Intent
            String intentTheme = activity.getIntent().getStringExtra("theme_color");
            if (intentTheme != null && !intentTheme.isEmpty() &&
                    (intentTheme.equals("dark") || intentTheme.equals("light"))) {
                boolean isDarkMode = "dark".equals(intentTheme);
                Log.d("SystemInfo", "Theme from Intent: " + intentTheme + ", isDarkMode: " + isDarkMode);
                return isDarkMode;
            }

            // Default: use light theme (false for darkMode)
            Log.w("SystemInfo", "Theme not available, using default: light");
            boolean finalValue = false;
            Log.d("SystemInfo", "Final darkMode value: " + finalValue + " (theme was: light)");
            return finalValue;
        }

        /**
         * Set screen orientation to lock it to a specific orientation or auto-rotate
         * 
         * @param orientation "portrait" for portrait mode, "landscape" for landscape mode,
         *                    "auto" or "sensor" to enable auto-rotation, "locked" to lock current
         *                    orientation
         */
        @JavascriptInterface
        public void setOrientation(String orientation) {
            activity.runOnUiThread(() -> {
                try {
                    if ("portrait".equalsIgnoreCase(orientation)) {
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if ("landscape".equalsIgnoreCase(orientation)) {
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if ("auto".equalsIgnoreCase(orientation) || "sensor".equalsIgnoreCase(orientation)) {
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    } else if ("locked".equalsIgnoreCase(orientation)) {
                        // Lock to current orientation
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        // Default to portrait
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Error setting orientation: " + e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public String getSystemInfo() {
            try {
                JSONObject systemInfo = new JSONObject();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // === Device Info ===
                float pixelRatio = displayMetrics.density;
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                int windowWidth = activity.getWindow().getDecorView().getWidth();
                int windowHeight = activity.getWindow().getDecorView().getHeight();
                if (windowWidth == 0)
                    windowWidth = screenWidth;
                if (windowHeight == 0)
                    windowHeight = screenHeight;

                systemInfo.put("brand", Build.BRAND);
                systemInfo.put("model", Build.MODEL);
                systemInfo.put("pixelRatio", pixelRatio);
                systemInfo.put("screenWidth", screenWidth);
                systemInfo.put("screenHeight", screenHeight);
                systemInfo.put("windowWidth", windowWidth);
                systemInfo.put("windowHeight", windowHeight);

                // === Status Bar Height ===
                int statusBarHeight = 0;
                int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (statusBarId > 0) {
                    statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarId);
                }
                systemInfo.put("statusBarHeight", statusBarHeight);

                // === Language ===
                String lang = getSavedLangFromWebView();
                systemInfo.put("language", lang);

                // === App Version ===
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    String version = (pInfo.versionName != null) ? pInfo.versionName
                            : String.valueOf(pInfo.versionCode);
                    systemInfo.put("version", version);
                } catch (PackageManager.NameNotFoundException e) {
                    systemInfo.put("version", "unknown");
                }

                // === System (OS Version) ===
                systemInfo.put("system", "Android " + Build.VERSION.RELEASE);

                // === Platform ===
                systemInfo.put("platform", "android");

                // === Font Size Setting ===
                int fontSizeSetting = (int) (activity.getResources().getConfiguration().fontScale * 16);
                systemInfo.put("fontSizeSetting", fontSizeSetting);

                // === SDK Version ===
                systemInfo.put("SDKVersion", String.valueOf(Build.VERSION.SDK_INT));

                // === Dark Mode - Get from WebView's theme_color ===
                boolean darkMode = getDarkModeFromWebView();
                systemInfo.put("darkMode", darkMode);

                // === Permissions ===
                boolean albumAuth = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);

                boolean cameraAuth = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                boolean locationAuth = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                boolean micAuth = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

                boolean notifAuth = true;

                systemInfo.put("albumAuthorized", albumAuth);
                systemInfo.put("cameraAuthorized", cameraAuth);
                systemInfo.put("locationAuthorized", locationAuth);
                systemInfo.put("microphoneAuthorized", micAuth);
                systemInfo.put("notificationAuthorized", notifAuth);
                systemInfo.put("notificationAlertAuthorized", true);
                systemInfo.put("notificationBadgeAuthorized", true);
                systemInfo.put("notificationSoundAuthorized", true);

                // === Bluetooth ===
                boolean btEnabled = false;
                try {
                    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                    btEnabled = bt != null && bt.isEnabled();
                } catch (Exception e) { /* ignore */ }
                systemInfo.put("bluetoothEnabled", btEnabled);

                // === Location Enabled ===
                boolean locationEnabled = false;
                try {
                    LocationManager lm = (LocationManager) activity
                            .getSystemService(Context.LOCATION_SERVICE);
                    locationEnabled = lm != null &&
                            lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) { /* ignore */ }
                systemInfo.put("locationEnabled", locationEnabled);

                // === WiFi ===
                boolean wifiEnabled = false;
                try {
                    ConnectivityManager cm = (ConnectivityManager) activity
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        Network network = cm.getActiveNetwork();
                        if (network != null) {
                            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                            wifiEnabled = caps != null &&
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        }
                    }
                } catch (Exception e) { /* ignore */ }
                systemInfo.put("wifiEnabled", wifiEnabled);

                // === Safe Area ===
                JSONObject safeArea = new JSONObject();
                int navBarHeight = 0;
                int navBarId = activity.getResources().getIdentifier(
                        "navigation_bar_height", "dimen", "android");
                if (navBarId > 0) {
                    navBarHeight = activity.getResources().getDimensionPixelSize(navBarId);
                }
                safeArea.put("left", 0);
                safeArea.put("right", screenWidth);
                safeArea.put("top", statusBarHeight);
                safeArea.put("bottom", screenHeight - navBarHeight);
                safeArea.put("width", screenWidth);
                safeArea.put("height", screenHeight - statusBarHeight - navBarHeight);
                systemInfo.put("safeArea", safeArea);

                // === Token - Get from SharedPreferences ===
                String token = "";
                SharedPreferences prefs = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
                token = prefs.getString("token", "");
                systemInfo.put("token", token);
                return systemInfo.toString();

            } catch (JSONException e) {
                Log.e("SystemInfo", "Error building system info", e);
                try {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("error", e.getMessage());
                    return errorJson.toString();
                } catch (JSONException ex) {
                    return "{\"error\":\"Failed to get system info\"}";
                }
            }
        }

        /**
         * Extract app_id from URL (e.g., "music" from "https://miniapp.platform.example/music/
         * ..." or full URL)
         */
        private String extractAppIdFromUrl(String url) {
            if (url == null)
                return null;
            if (url.contains("miniapp.platform.example/")) {
                String[] parts = url.split("miniapp.platform.example/");
                if (parts.length > 1) {
                    String appPart = parts[1];
                    if (appPart.contains("/")) {
                        return appPart.split("/")[0];
                    }
                    return appPart;
                }
            }
            return null;
        }

        /**
         * Request notification from mini-app
         * 
         * This method allows mini-apps to request notifications via the mini-app SDK
         */
        @JavascriptInterface
        public void requestNotification(String notificationJson) {
            try {
                JSONObject notifRequest = new JSONObject(notificationJson);

                // Get app info from intent
                String appUrl = activity.getIntent().getStringExtra("url");
                String appTitle = activity.getIntent().getStringExtra("title");
                String appId = extractAppIdFromUrl(appUrl);

                // Build the notification payload
                JSONObject notificationJsonObj = new JSONObject();
                notificationJsonObj.put("app_id", appId != null ? appId : "unknown");
                notificationJsonObj.put("app_name", appTitle != null ? appTitle : "Mini-App");
                notificationJsonObj.put("app_url", appUrl != null ? appUrl : "");
                notificationJsonObj.put("title", notifRequest.optString("title", "Notification"));
                notificationJsonObj.put("body", notifRequest.optString("body", ""));
                notificationJsonObj.put("app_icon", notifRequest.optString("icon", ""));
                if (notifRequest.has("data")) {
                    notificationJsonObj.put("data", notifRequest.optJSONObject("data"));
                }
                notificationJsonObj.put("sound", notifRequest.optBoolean("sound", true));
                notificationJsonObj.put("vibrate", notifRequest.optBoolean("vibrate", true));
                notificationJsonObj.put("id", (int) System.currentTimeMillis());

                // Show notification through MainActivity's notification interface or its WebView
                activity.runOnUiThread(() -> {
                    try {
                        MainActivity mainActivity = MainActivity.getInstance();
                        if (mainActivity != null && mainActivity.getNotificationInterface() != null) {
                            mainActivity.getNotificationInterface().showNotification(notificationJsonObj.toString());
                            Log.d("SecondaryWebViewActivity", "Notification sent via NotificationInterface");
                        } else {
                            WebView mainWebView = mainActivity != null ? mainActivity.getMainWebView() : null;
                            if (mainWebView != null) {
                                // Fallback to direct JavaScript call
                                String js = String.format(
                                        "if (typeof window.handleMiniAppNotification === 'function') {" +
                                                "   window.handleMiniAppNotification(%s); " +
                                                "} else {" +
                                                "   console.warn('handleMiniAppNotification not available'); " +
                                                "}",
                                        notificationJsonObj.toString());
                                mainWebView.evaluateJavascript(js, null);
                                Log.d("SecondaryWebViewActivity", "Notification sent via JavaScript fallback");
                            } else {
                                Log.e("SecondaryWebViewActivity", "MainActivity or NotificationInterface not available");
                                Toast.makeText(activity, "Notification service not available.", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SecondaryWebViewActivity", "Error sending notification request", e);
                        Toast.makeText(activity, "Error sending notification.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (JSONException e) {
                Log.e("MiniAppNotification", "Error parsing notification JSON", e);
            }
        }

        /**
         * Request payment from mini-app
         * 
         * This method allows mini-apps to request payments via the mini-app SDK
         * It fetches the app_id from the mini-app URL and shows a payment
         * confirmation dialog
         */
        @JavascriptInterface
        public void requestPayment(String paymentJsonString) {
            try {
                JSONObject paymentRequest = new JSONObject(paymentJsonString);

                // Get app info from intent
                String appUrl = activity.getIntent().getStringExtra("url");
                String appTitle = activity.getIntent().getStringExtra("title");
                String appId = extractAppIdFromUrl(appUrl);

                // Extract payment details from request
                double amount = paymentRequest.optDouble("amount", 0);
                String currency = paymentRequest.optString("currency", "");
                String description = paymentRequest.optString("description", "");
                String recipient = paymentRequest.optString("recipient", "");
                String callbackFunction = paymentRequest.optString("callback", "onPaymentResult");
                String appApiKey = paymentRequest.optString("api_key", "");

                String finalAppTitle = appTitle != null ? appTitle : "Mini-App";
                String finalAppId = appId != null ? appId : "unknown";

                Log.d("SecondaryWebView", "Payment request from " + finalAppTitle + " - Amount: " + amount +
                        (currency.isEmpty() ? "" : " " + currency));

                // Validate payment request
                if (amount <= 0) {
                    sendPaymentError(callbackFunction, "Invalid payment amount");
                    return;
                }

                // Fetch user balance from API
                fetchBalanceFromAPI(amount, currency, description, recipient, finalAppTitle,
                        callbackFunction, finalAppId, appApiKey);

            } catch (JSONException e) {
                Log.e("MiniAppPayment", "Error parsing payment JSON", e);
                sendPaymentError("onPaymentResult", "Invalid payment request format");
            }
        }

        /**
         * Fetch user balance from API to display in payment dialog
         * Gets user's wallets and retrieves the default wallet's balance
         */
        private void fetchBalanceFromAPI(double amount, String currency, String description,
                String recipient, String miniAppName,
                String callbackFunction, String miniAppId, String apiKey) {
            new Thread(() -> {
                try {
                    // Get user's sub for API authentication
                    String sub = activity.getSubFromMainApp();
                    if (sub == null || sub.isEmpty()) {
                        activity.runOnUiThread(() -> {
                            sendPaymentError(callbackFunction, "User not authenticated. Please make sure you are logged in.");
                        });
                        return;
                    }

                    String apiUrl = "https://platform.example/api/wallets/list_wallets.php?sub=" +
                            Uri.encode(sub) + "&_time=" + System.currentTimeMillis();

                    URL urlObj = new URL(apiUrl);
                    HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json");

                    int responseCode = conn.getResponseCode();
                    BufferedReader reader = (responseCode >= 200 && responseCode < 300)
                            ? new BufferedReader(new InputStreamReader(conn.getInputStream()))
                            : new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String jsonResponse = response.toString();

                    activity.runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(jsonResponse);

                            // Check API response
                            if (responseCode < 200 || responseCode >= 300 || !json.optBoolean("success", false)) {
                                Log.w("PaymentBalance", "Failed to fetch wallets: " +
                                        json.optString("error", "Failed to fetch wallets"));
                                showPaymentDialog(amount, currency, description, recipient,
                                        miniAppName, 0.0, "EUR", 0, callbackFunction, miniAppId, apiKey);
                                return;
                            }

                            JSONArray wallets = json.optJSONArray("wallets");
                            JSONObject defaultWallet = null;

                            if (wallets != null && wallets.length() > 0) {
                                // Find default wallet or use first wallet
                                for (int i = 0; i < wallets.length(); i++) {
                                    JSONObject wallet = wallets.getJSONObject(i);
                                    if (wallet.optBoolean("default_wallet", false)) {
                                        defaultWallet = wallet;
                                        break;
                                    }
                                }
                                if (defaultWallet == null) {
                                    defaultWallet = wallets.getJSONObject(0);
                                }

                                if (defaultWallet != null) {
                                    final double finalBalance = defaultWallet.optDouble("balance", 0.0);
                                    String walletCurrency = defaultWallet.optString("currency", "EUR");
                                    int walletId = defaultWallet.optInt("id", 0);

                                    Log.d("PaymentBalance", "Balance fetched from wallet: " +
                                            defaultWallet.optString("name", "Unknown") +
                                            " (ID: " + walletId + ") - " + formatCurrency(finalBalance, walletCurrency));

                                    // Show payment dialog with actual wallet balance
                                    showPaymentDialog(amount, currency, description, recipient,
                                            miniAppName, finalBalance, walletCurrency, walletId,
                                            callbackFunction, miniAppId, apiKey);
                                    return;
                                }
                            } else {
                                Log.w("PaymentBalance", "No wallets found for user");
                            }

                            // No wallet found, show payment dialog with 0 balance
                            showPaymentDialog(amount, currency, description, recipient,
                                    miniAppName, 0.0, "EUR", 0, callbackFunction, miniAppId, apiKey);

                        } catch (JSONException e) {
                            Log.e("PaymentBalance", "Error parsing wallets response", e);
                            showPaymentDialog(amount, currency, description, recipient,
                                    miniAppName, 0.0, "EUR", 0, callbackFunction, miniAppId, apiKey);
                        }
                    });

                } catch (Exception e) {
                    Log.e("PaymentBalance", "Error fetching wallets from API", e);
                    activity.runOnUiThread(() -> {
                        // Fallback to showing dialog with 0 balance
                        showPaymentDialog(amount, currency, description, recipient,
                                miniAppName, 0.0, "EUR", 0, callbackFunction, miniAppId, apiKey);
                    });
                }
            }).start();
        }

        /**
         * Send payment error back to JavaScript
         */
        private void sendPaymentError(String callbackFunction, String error) {
            try {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("error", error);

                String js = String.format(Locale.getDefault(),
                        "if(typeof window.%s === 'function'){ window.%s(%s); }",
                        callbackFunction, callbackFunction, result.toString());

                activity.runOnUiThread(() -> {
                    activity.webView.evaluateJavascript(js, null);
                });
            } catch (JSONException e) {
                Log.e("MiniAppPayment", "Error sending payment error", e);
            }
        }

        /**
         * Send payment success back to JavaScript
         */
        private void sendPaymentSuccess(String callbackFunction, String transactionId, double amount) {
            try {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("transactionId", transactionId);
                result.put("amount", amount);
                result.put("timestamp", System.currentTimeMillis());

                String js = String.format(Locale.getDefault(),
                        "if(typeof window.%s === 'function'){ window.%s(%s); }",
                        callbackFunction, callbackFunction, result.toString());

                activity.runOnUiThread(() -> {
                    activity.webView.evaluateJavascript(js, null);
                });
            } catch (JSONException e) {
                Log.e("MiniAppPayment", "Error sending payment success", e);
            }
        }
    }
}
