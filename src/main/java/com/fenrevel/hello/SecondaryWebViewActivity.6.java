package com.fenrevel.hello;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 二级网页 Activity（Mini-App 容器）。
 */
public class SecondaryWebViewActivity extends AppCompatActivity {

    private WebView            webView;

    /** 收藏快捷菜单图标 */
    private Bitmap mFavicon;

    private boolean statusBarOverlaysWebView = false;

    private View statusBarOverlayView;
    private View navigationBarOverlayView;
    private FrameLayout rootFrameLayout;

    private int statusBarTransparentDepth = 0;
    private StatusBarSnapshot statusBarSnapshot = null;

    /**
     * 状态栏透明模式的保存快照，与 {@link #statusBarTransparentDepth} 配对使用。
     * 进入透明模式时保存当前颜色，退出时还原。
     */
    private static final class StatusBarSnapshot {
        int windowStatusBarColor;
        int windowNavigationBarColor;
        int statusBarViewColor;
        int navigationBarViewColor;
        boolean statusBarOverlays;
    }

    // ── 支付本地处理（可操作本地 SharedPreferences） ──

    /**
     * 本地处理支付：更新余额 + 发送成功回调
     */
    private void processPaymentLocal(double amount, String recipient, String description,
            String currency, double currentBalance, String callback, String requestId) {
        runOnUiThread(() -> {
            try {
                double newBalance = currentBalance - amount;
                SharedPreferences prefs = getSharedPreferences("UserData", MODE_PRIVATE);
                prefs.edit().putString("balance", String.format(Locale.getDefault(), "%.2f", newBalance)).apply();

                String txnId = "txn_" + requestId + "_" + System.currentTimeMillis();
                Log.d("PaymentProcessed", "Payment successful - Amount: " + amount +
                    ", New Balance: " + newBalance + ", Transaction ID: " + txnId);

                // 同步更新主界面 WebView 的余额
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    WebView mainWebView = mainActivity.getMainWebView();
                    if (mainWebView != null) {
                        mainWebView.post(() -> {
                            // 更新 JavaScript 中的余额显示（使用 '.' 作为小数点，保证是合法的 JS 数字）
                            String updateScript = String.format(Locale.US,
                                "if(typeof updateWalletBalance === 'function'){ updateWalletBalance(%.2f); }",
                                newBalance);
                            mainWebView.evaluateJavascript(updateScript, null);

                            // 更新 localStorage 中的余额
                            String storageScript = String.format(Locale.getDefault(),
                                "localStorage.setItem('balance', '%.2f');",
                                newBalance);
                            mainWebView.evaluateJavascript(storageScript, null);
                        });
                    }
                }

                // 显示成功消息
                Toast.makeText(SecondaryWebViewActivity.this,
                    "Payment successful: €" + String.format(Locale.getDefault(), "%.2f", amount),
                    Toast.LENGTH_SHORT).show();

                sendPaymentSuccessToWebView(callback, txnId, amount);

            } catch (Exception e) {
                Log.e("PaymentProcessing", "Error processing payment", e);
                sendPaymentErrorToWebView(callback, "Error processing payment: " + e.getMessage());
            }
        });
    }

    // ── WebView 事件回调 ──

    private void sendPaymentErrorToWebView(String requestId, String error) {
        try {
            org.json.JSONObject response = new org.json.JSONObject();
            response.put("success", false);
            response.put("error", error);

            String callbackName = org.json.JSONObject.quote(requestId);
            String jsCode = String.format(Locale.getDefault(),
                "if(typeof window[%s] === 'function'){ window[%s](%s); }",
                callbackName, callbackName, response.toString());

            runOnUiThread(() -> webView.evaluateJavascript(jsCode, null));

        } catch (org.json.JSONException e) {
            Log.e("MiniAppPayment", "Error sending payment error", e);
        }
    }

    private void sendPaymentSuccessToWebView(String requestId, String transactionId, double amount) {
        try {
            org.json.JSONObject response = new org.json.JSONObject();
            response.put("success", true);
            response.put("transactionId", transactionId);
            response.put("amount", amount);
            response.put("timestamp", System.currentTimeMillis());

            String callbackName = org.json.JSONObject.quote(requestId);
            String jsCode = String.format(Locale.getDefault(),
                "if(typeof window[%s] === 'function'){ window[%s](%s); }",
                callbackName, callbackName, response.toString());

            runOnUiThread(() -> webView.evaluateJavascript(jsCode, null));

        } catch (org.json.JSONException e) {
            Log.e("MiniAppPayment", "Error sending payment success", e);
        }
    }

    private void updateTaskIcon() {
        if (mFavicon == null) return;

        try {
            // Scale the favicon to 48dp
            Bitmap scaledIcon = scaleFavicon(mFavicon);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(
                    getTitle().toString(),
                    scaledIcon,
                    Color.WHITE
            );
            setTaskDescription(taskDesc);
        } catch (Exception e) {
            // Fallback to default icon
            Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(
                    getTitle().toString(),
                    defaultIcon,
                    Color.WHITE
            );
            setTaskDescription(taskDesc);
        }
    }

    /**
     * Scales the favicon to 48dp for use as a task icon.
     *
     * @param original The original favicon bitmap
     * @return The scaled bitmap, or the original if it already has the target size
     */
    private Bitmap scaleFavicon(Bitmap original) {
        if (original == null) return null;

        // Convert 48dp to pixels
        final float density = getResources().getDisplayMetrics().density;
        final int targetSize = (int) (density * 48.0F);

        // Check if scaling is needed
        if (original.getWidth() == targetSize && original.getHeight() == targetSize) {
            return original;
        }

        return Bitmap.createScaledBitmap(original, targetSize, targetSize, true);
    }

    // ── Share Token URL helpers ──

    /**
     * XORs the app id with a fixed key and encodes it as URL-safe Base64 without padding.
     */
    private String encryptAppId(String miniAppId) {
        String encrypted = "";
        if (miniAppId != null && !miniAppId.isEmpty()) {
            String key = "SHARE_KEY_PLACEHOLDER";
            byte[] bytes = new byte[miniAppId.length()];
            for (int i = 0; i < miniAppId.length(); i++) {
                bytes[i] = (byte) (key.charAt(i % key.length()) ^ miniAppId.charAt(i));
            }
            encrypted = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    .replace("+", "-").replace("/", "_").replace("=", "");
        }
        return encrypted;
    }

    /**
     * Derives the mini-app id from the "url" extra: the first path segment (with "_dev" appended
     * for dev paths), otherwise the "appId" query parameter, otherwise "unknown".
     */
    private String getMiniAppIdFromIntent() {
        String url = getIntent().getStringExtra("url");
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path != null && !path.isEmpty()) {
                Matcher firstSegmentMatcher = Pattern.compile("^/([^/]+)").matcher(path);
                if (firstSegmentMatcher.find()) {
                    String appId = firstSegmentMatcher.group(1);
                    if (path.contains("/dev/")) {
                        appId = appId + "_dev";
                    }
                    if (appId != null) {
                        return appId.replaceAll("[^a-zA-Z0-9._-]", "_");
                    }
                    return "";
                }
                Matcher lastSegmentMatcher = Pattern.compile("/([^/]+?)(?:/index\\.html)?/?$").matcher(path);
                if (lastSegmentMatcher.find()) {
                    String appId = lastSegmentMatcher.group(1);
                    if ("index.html".equals(appId)) {
                        String appIdParam = uri.getQueryParameter("appId");
                        if (appIdParam != null) {
                            return appIdParam;
                        }
                        return "unknown";
                    }
                    if (path.contains("/dev/")) {
                        appId = appId + "_dev";
                    }
                    if (appId != null) {
                        return appId.replaceAll("[^a-zA-Z0-9._-]", "_");
                    }
                    return "";
                }
                String appIdParam = uri.getQueryParameter("appId");
                if (appIdParam != null && !appIdParam.isEmpty()) {
                    return appIdParam;
                }
                return "unknown";
            }
            String appIdParam = uri.getQueryParameter("appId");
            if (appIdParam != null && !appIdParam.isEmpty()) {
                return appIdParam;
            }
        }
        return "unknown";
    }

    // ── Shortcut Menu ──

    private void showShortcutMenu() {
        // Create WeChat-style dialog
        LayoutInflater inflater = LayoutInflater.from(this);
        View menuView = inflater.inflate(R.layout.dialog_shortcut_menu, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WeChatDialog);
        builder.setView(menuView);
        AlertDialog dialog = builder.create();

        // Set window attributes for bottom positioning
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DialogAnimation);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Apply theme based on app's theme setting
        boolean isDark = isAppDarkMode();
        applyShortcutMenuTheme(menuView, isDark);

        // Set mini-app title from intent
        TextView titleView = menuView.findViewById(R.id.miniapp_name);
        String title = getIntent().getStringExtra("title");
        titleView.setText(title);

        // Set mini-app icon from favicon
        ImageView iconView = menuView.findViewById(R.id.miniapp_icon);
        if (mFavicon != null) {
            Bitmap scaledFavicon = scaleFavicon(mFavicon);
            iconView.setImageBitmap(scaledFavicon);
            // Use theme-appropriate icon background
            iconView.setBackgroundResource(isDark ? R.drawable.iab_menu_icon_box_dark : R.drawable.iab_menu_icon_box);
        } else {
            iconView.setImageResource(R.mipmap.ic_launcher);
        }

        // Handle "Add to Shortcut" button
        menuView.findViewById(R.id.action_add_shortcut).setOnClickListener(v -> {
            createDesktopShortcut();
            dialog.dismiss();
        });

        // Build Report URL
        String miniAppId = getMiniAppIdFromIntent();
        String reportUrl = "https://vendor.example/developer_portal/report.php?"
                + "app_id=" + Uri.encode(miniAppId)
                + "&timestamp=" + System.currentTimeMillis();
        menuView.findViewById(R.id.action_report).setOnClickListener(v -> {
            dialog.dismiss();
            Intent reportIntent = new Intent(SecondaryWebViewActivity.this, SimpleWebViewActivity.class);
            reportIntent.putExtra("url", reportUrl);
            reportIntent.putExtra("title", getString(R.string.report_web_title));
            startActivity(reportIntent);
        });

        // Handle "Share" button
        menuView.findViewById(R.id.action_share).setOnClickListener(v -> {
            dialog.dismiss();
            // Generate encrypted short code and shareable URL
            // Format: https://app.vendor.example/{encrypted}
            String miniAppTitle = getIntent().getStringExtra("title");
            String encryptedId = encryptAppId(miniAppId);
            String shareUrl = "https://app.vendor.example/" + encryptedId;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, miniAppTitle != null ? miniAppTitle : "Mini-App");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.shortcut_menu_share)));
        });

        // Handle cancel button
        View cancelBtn = menuView.findViewById(R.id.menu_cancel_button);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    /**
     * Checks if the current app is in dark mode.
     * Uses Intent extra (passed at startup) with SharedPreferences fallback.
     */
    private boolean isAppDarkMode() {
        // Try to get theme from Intent first
        String themeFromIntent = getIntent().getStringExtra("theme_color");
        String theme;

        if (themeFromIntent != null && !themeFromIntent.isEmpty()) {
            // Use theme from Intent (passed when launching the activity)
            theme = themeFromIntent;
        } else {
            // Fallback to SharedPreferences
            SharedPreferences userData = getSharedPreferences("UserData", MODE_PRIVATE);
            theme = userData.getString("theme_color", "light"); // Default to light
        }

        // Validate theme value
        if (!"dark".equals(theme) && !"light".equals(theme)) {
            theme = "light"; // Default to light for invalid values
        }

        return "dark".equals(theme);
    }

    /**
     * Applies dark/light theme to the shortcut menu (WeChat-style).
     * Sets backgrounds, colors, and icon backgrounds based on current theme.
     */
    private void applyShortcutMenuTheme(View menuView, boolean isDark) {
        if (!(menuView instanceof android.widget.LinearLayout)) {
            return;
        }

        // Main dialog background
        menuView.setBackgroundResource(isDark ? R.drawable.dialog_background_dark : R.drawable.dialog_background);

        // Title text color
        TextView titleView = menuView.findViewById(R.id.miniapp_name);
        if (titleView != null) {
            titleView.setTextColor(ContextCompat.getColor(this,
                    isDark ? R.color.dialog_text_secondary_dark : R.color.dialog_text_secondary));
        }

        // Divider color
        View divider = menuView.findViewById(R.id.menu_divider);
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this,
                    isDark ? R.color.dialog_divider_dark : R.color.dialog_divider));
        }

        // Cancel button color
        TextView cancelBtn = menuView.findViewById(R.id.menu_cancel_button);
        if (cancelBtn != null) {
            cancelBtn.setTextColor(ContextCompat.getColor(this,
                    isDark ? R.color.dialog_title_dark : R.color.dialog_title));
        }

        // Icon boxes background
        int[] iconBoxIds = {
            R.id.menu_icon_box_add_shortcut,
            R.id.menu_icon_box_report,
            R.id.menu_icon_box_share
        };
        // Action buttons
        int[] actionButtonIds = {
            R.id.action_add_shortcut,
            R.id.action_report,
            R.id.action_share
        };

        // Apply icon box background to direct icon boxes
        for (int id : iconBoxIds) {
            View iconBox = menuView.findViewById(id);
            if (iconBox != null) {
                iconBox.setBackgroundResource(isDark ? R.drawable.iab_menu_icon_box_dark : R.drawable.iab_menu_icon_box);
            }
        }

        // Apply text and icon colors inside action buttons
        for (int actionId : actionButtonIds) {
            View actionBtn = menuView.findViewById(actionId);
            if (actionBtn instanceof LinearLayout) {
                LinearLayout actionLayout = (LinearLayout) actionBtn;
                for (int i = 0; i < actionLayout.getChildCount(); i++) {
                    View child = actionLayout.getChildAt(i);
                    // Update text color in action buttons
                    if (child instanceof TextView) {
                        TextView textView = (TextView) child;
                        textView.setTextColor(ContextCompat.getColor(this,
                                isDark ? R.color.dialog_title_dark : R.color.dialog_title));
                    }
                    // Update icon color
                    else if (child instanceof android.widget.FrameLayout) {
                        android.widget.FrameLayout frameLayout = (android.widget.FrameLayout) child;
                        for (int j = 0; j < frameLayout.getChildCount(); j++) {
                            View frameChild = frameLayout.getChildAt(j);
                            if (frameChild instanceof ImageView) {
                                ImageView iconView = (ImageView) frameChild;
                                if (isDark) {
                                    iconView.setColorFilter(android.graphics.Color.parseColor("#E0E0E0"));
                                } else {
                                    iconView.clearColorFilter();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Desktop Shortcuts ──

    private boolean shortcutExists(String shortcutId) {
        android.content.SharedPreferences prefs = getSharedPreferences("shortcuts", MODE_PRIVATE);
        return prefs.contains(shortcutId);
    }

    private static int getViewBackgroundColor(View view) {
        if (view == null) return 0;
        Drawable bg = view.getBackground();
        if (bg instanceof ColorDrawable) return ((ColorDrawable) bg).getColor();
        return 0;
    }

    private static boolean isStatusBarColorLight(int color) {
        double luminance = (Color.red(color) / 255.0 * 0.299)
                + (Color.green(color) / 255.0 * 0.587)
                + (Color.blue(color) / 255.0 * 0.114);
        return luminance > 0.5;
    }

    private void applySystemBarInsets(Insets insets) {
        View webView = findViewById(R.id.secondary_webview);
        if (webView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
            int topInset = statusBarOverlaysWebView ? 0 : insets.top;
            int bottomInset = statusBarOverlaysWebView ? 0 : insets.bottom;
            params.setMargins(insets.left, topInset, insets.right, bottomInset);
            webView.setLayoutParams(params);
        }

        View topHeaders = findViewById(R.id.top_headers);
        if (topHeaders != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topHeaders.getLayoutParams();
            params.setMargins(insets.left, insets.top, insets.right, 0);
            topHeaders.setLayoutParams(params);
        }

        if (statusBarOverlayView != null) {
            FrameLayout.LayoutParams statusBarParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    insets.top,
                    Gravity.TOP
            );
            statusBarOverlayView.setLayoutParams(statusBarParams);
        }

        if (navigationBarOverlayView != null) {
            FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    insets.bottom,
                    Gravity.BOTTOM
            );
            navigationBarOverlayView.setLayoutParams(navParams);
        }
    }

    private void saveStatusBarSnapshot() {
        Window window = getWindow();
        if (window == null) return;

        statusBarSnapshot = new StatusBarSnapshot();
        statusBarSnapshot.windowStatusBarColor = window.getStatusBarColor();
        statusBarSnapshot.windowNavigationBarColor = window.getNavigationBarColor();
        statusBarSnapshot.statusBarViewColor = getViewBackgroundColor(statusBarOverlayView);
        statusBarSnapshot.navigationBarViewColor = getViewBackgroundColor(navigationBarOverlayView);
        statusBarSnapshot.statusBarOverlays = statusBarOverlaysWebView;
    }

    private void applyTransparentStatusBarOverlay() {
        statusBarOverlaysWebView = true;
        Window window = getWindow();
        if (window == null) return;

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (statusBarOverlayView != null) {
            statusBarOverlayView.setBackgroundColor(Color.TRANSPARENT);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false);

        if (rootFrameLayout != null) {
            ViewCompat.requestApplyInsets(rootFrameLayout);
        }
    }

    private void restoreStatusBarSnapshot() {
        if (statusBarSnapshot == null) return;

        statusBarOverlaysWebView = statusBarSnapshot.statusBarOverlays;
        Window window = getWindow();
        if (window == null) {
            statusBarSnapshot = null;
            return;
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarSnapshot.windowStatusBarColor);
        window.setNavigationBarColor(statusBarSnapshot.windowNavigationBarColor);
        if (statusBarOverlayView != null) {
            statusBarOverlayView.setBackgroundColor(statusBarSnapshot.statusBarViewColor);
        }
        if (navigationBarOverlayView != null) {
            navigationBarOverlayView.setBackgroundColor(statusBarSnapshot.navigationBarViewColor);
        }

        int statusColor = statusBarSnapshot.statusBarViewColor != 0
                ? statusBarSnapshot.statusBarViewColor
                : statusBarSnapshot.windowStatusBarColor;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(isStatusBarColorLight(statusColor));
        controller.setAppearanceLightNavigationBars(isStatusBarColorLight(
                statusBarSnapshot.navigationBarViewColor != 0
                        ? statusBarSnapshot.navigationBarViewColor
                        : statusBarSnapshot.windowNavigationBarColor));
        statusBarSnapshot = null;

        if (rootFrameLayout != null) {
            ViewCompat.requestApplyInsets(rootFrameLayout);
        }
    }

    void enterStatusBarTransparentMode() {
        if (statusBarTransparentDepth == 0) {
            saveStatusBarSnapshot();
            applyTransparentStatusBarOverlay();
        }
        statusBarTransparentDepth++;
    }

    void exitStatusBarTransparentMode() {
        if (statusBarTransparentDepth <= 0) return;

        statusBarTransparentDepth--;
        if (statusBarTransparentDepth == 0) {
            restoreStatusBarSnapshot();
        }
    }

}
