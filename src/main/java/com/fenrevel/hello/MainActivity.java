package com.fenrevel.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    /**
     * Status bar state captured before transparent mode, restored when the last exit brings the
     * depth back to 0.
     */
    private static final class StatusBarSnapshot {
        int windowStatusBarColor;
        int statusBarViewColor;
        boolean statusBarOverlays;
    }

    // Pending intent data (chat, call, mobile file access, identity) kept until it can be handled
    private static String pendingChatUid = null;
    private static String pendingChatTxn = null;
    private static String pendingChatName = null;
    private static String pendingChatSub = null;
    private static String pendingCallAction = null;
    private static String pendingCallId = null;
    private static String pendingCallChatUid = null;
    private static String pendingCallChatTxn = null;
    private static String pendingCallChatName = null;
    private static String pendingCallChatSub = null;
    private static String pendingCallType = null;
    private static String pendingMobileFileSessionId = null;
    private static String pendingMobileFileDesktopLabel = null;
    private static String pendingMobileFileDesktopLocalIps = null;
    private static String pendingMobileFileRequestSocketId = null;
    private static String pendingAtlayoIdentitySessionToken = null;
    private static String pendingAtlayoIdentityRequestedScopes = null;
    private static String pendingAtlayoIdentityScopeLabels = null;
    private static String pendingAtlayoIdentityClientId = null;
    private static String pendingAtlayoIdentityClientName = null;
    private static String pendingAtlayoIdentityExpiresAt = null;
    
    // Splash screen delay (in milliseconds)
    private static final long SPLASH_SCREEN_DELAY = 0;
    private static final int PHONE_PERMISSION_REQUEST_CODE = 1001;
    private static final int POST_NOTIFICATIONS_REQUEST_CODE = 1002;
    
    // Notification interface instance
    private NotificationInterface notificationInterface = null;
    private ImageViewerInterface imageViewerInterface = null;
    private MainActivityInterface mainActivityInterface = null;
    
    // Flag to track if notification was successfully handled
    private boolean notificationHandled = false;

    private boolean interfaceVerificationInProgress = false;
    private boolean interfaceVerificationSucceeded = false;
    private boolean chatIntentFromNotificationTap = false;

    // Set when onCreate has already handled the deep link so onResume does not handle it again.
    private boolean deepLinkHandledInOnCreate = false;

    // Store share data that was received before page was ready
    private String pendingShareData = null;

    MobileFileBridge getMobileFileBridge() {
        // Created on first use and reused afterwards.
        if (mobileFileBridgeInstance == null) {
            mobileFileBridgeInstance = new MobileFileBridge(this);
        }
        return mobileFileBridgeInstance;
    }

    private MobileFileBridge mobileFileBridgeInstance = null;
    
    // Native call overlay, created lazily
    private NativeCallOverlay nativeCallOverlay;
    private BroadcastReceiver pipActionReceiver;
    private final Handler voipAudioFocusHandler = new Handler(Looper.getMainLooper());
    private AudioManager.OnAudioFocusChangeListener voipAudioFocusListener;
    private AudioFocusRequest voipAudioFocusRequest;
    private boolean voipAudioFocusHeld = false;
    private Runnable voipAudioFocusRetryRunnable;
    private boolean voipAudioFocusRetryScheduled = false;
    public NativeCallOverlay getOrCreateNativeCallOverlay() {
        // Created on first use and reused for later calls.
        if (nativeCallOverlay == null) {
            nativeCallOverlay = new NativeCallOverlay(this);
        }
        return nativeCallOverlay;
    }

    private void applyMainWebViewLayerForCallVideo(boolean strongContrast) {
        WebView wv = getMainWebView();
        if (wv == null) return;
        // Opaque black behind call video for strong contrast, otherwise opaque white.
        wv.setBackgroundColor(strongContrast ? 0xFF000000 : 0xFFFFFFFF);
    }

    /** Whether we have entered in-call full-screen immersive mode (saved flags below). */
    private boolean callImmersiveActive = false;
    private boolean savedDecorFitsSystemWindows = true;
    private int savedSystemBarsBehavior = 1;
    private int savedSystemUiVisibility = 0;

    /**
     * Full-screen immersive mode for in-call UI: hides status and navigation bars.
     * The user can swipe from the status bar area to reveal system bars temporarily.
     * Call {@link #exitCallImmersiveMode()} to restore normal system UI.
     */
    private void enterCallImmersiveMode() {
        Window window = getWindow();
        if (window == null) return;
        View decor = window.getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);

        // State is saved only on the first entry. Repeated calls during a call would otherwise
        // overwrite the pre-call values with immersive ones. Saving also has to happen before
        // decor fitting is switched off below.
        if (!callImmersiveActive) {
            snapshotDecorFitsSystemWindows(window);
            savedSystemBarsBehavior = controller.getSystemBarsBehavior();
            // Save the legacy flags if any were set
            savedSystemUiVisibility = decor.getSystemUiVisibility();
            callImmersiveActive = true;
        }

        // Allow content to draw behind system bars
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Hide all system bars
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Use swipe-to-reveal so the user can access status/nav bar if needed
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Re-apply immersive flags (call from {@link #onWindowFocusChanged(boolean)} after the user
     * returns to the app while a call is still active).
     */
    private void reapplyCallImmersiveMode() {
        if (!callImmersiveActive) return;
        Window window = getWindow();
        if (window == null) return;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        WindowCompat.setDecorFitsSystemWindows(window, false);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Sets legacy system UI flags on the decor view (deprecated on newer APIs).
     */
    @SuppressWarnings("deprecation")
    private void setDecorSystemUiVisibility(@NonNull View decorView, int visibility) {
        decorView.setSystemUiVisibility(visibility);
    }

    /** Restore system bars and original window decor fit after a call ends. */
    private void exitCallImmersiveMode() {
        // The flag is cleared before the window check. If there is no window, immersive mode still
        // counts as ended and the saved values are left unused.
        if (!callImmersiveActive) return;
        callImmersiveActive = false;
        Window window = getWindow();
        if (window == null) return;
        View decor = window.getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);

        // Show all system bars
        controller.show(WindowInsetsCompat.Type.systemBars());
        // Restore the original behavior
        controller.setSystemBarsBehavior(savedSystemBarsBehavior);
        // Restore legacy flags
        setDecorSystemUiVisibility(decor, savedSystemUiVisibility);
        // Restore fit-system-windows to match pre-call state
        restoreDecorFitsSystemWindowsSnapshot(window);
    }

    /** Returns the status bar overlay view tagged "statusBarView", if any. */
    private View getStatusBarOverlayView() {
        Window window = getWindow();
        if (window == null) return null;
        // Null when there is no window or no view carries the tag.
        return window.getDecorView().findViewWithTag("statusBarView");
    }

    @ColorInt
    private static int getViewBackgroundColor(View view) {
        // 0 means "no usable colour": the view is missing or its background is not a
        // ColorDrawable. Callers read 0 as absent, not as a real colour.
        if (view == null) return 0;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        return 0;
    }

    private static boolean isStatusBarColorLight(@ColorInt int color) {
        // This is weighted RGB with alpha ignored. White gives 1.0 (light, so dark icons) and pure
        // red gives 0.299 (not light, so light icons). Transparent 0 counts as dark.
        double luminance =
                Color.red(color) / 255.0 * 0.299 + Color.green(color) / 255.0 * 0.587 + Color.blue(color) / 255.0 * 0.114;
        return luminance > 0.5;
    }

    private StatusBarSnapshot statusBarSnapshot = null;
    private int statusBarTransparentDepth = 0;

    private void saveStatusBarSnapshot() {
        Window window = getWindow();
        if (window == null) return;
        statusBarSnapshot = new StatusBarSnapshot();
        statusBarSnapshot.windowStatusBarColor = window.getStatusBarColor();
        statusBarSnapshot.statusBarViewColor = getViewBackgroundColor(getStatusBarOverlayView());
        statusBarSnapshot.statusBarOverlays = this.statusBarOverlays;
    }

    private void applyTransparentStatusBarOverlay() {
        Window window = getWindow();
        if (window == null) return;
        // Content draws behind the status bar
        setStatusBarOverlays(true);
        // Let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int transparent = Color.TRANSPARENT;
        window.setStatusBarColor(transparent);
        View statusBarView = getStatusBarOverlayView();
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(transparent);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // Use light (white) status bar icons
        controller.setAppearanceLightStatusBars(false);
        // Insets are requested again so the layout reflects the change in overlay.
        ViewCompat.requestApplyInsets(window.getDecorView());
    }

    private void restoreStatusBarSnapshot() {
        if (statusBarSnapshot == null) return;
        Window window = getWindow();
        if (window == null) {
            // The snapshot is dropped even when there is no window, so a stale one cannot be
            // applied by a later exit.
            statusBarSnapshot = null;
            return;
        }
        setStatusBarOverlays(statusBarSnapshot.statusBarOverlays);
        // Status bar colours only take effect while the window draws system bar backgrounds, so
        // the flag is set again before restoring.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarSnapshot.windowStatusBarColor);
        View statusBarView = getStatusBarOverlayView();
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(statusBarSnapshot.statusBarViewColor);
        }
        // A view colour of 0 means no tagged view or no plain colour background, so the window
        // colour decides the icon contrast instead. A fully transparent overlay colour is also 0
        // and falls back the same way.
        @ColorInt int restoreColor =
                statusBarSnapshot.statusBarViewColor != 0
                        ? statusBarSnapshot.statusBarViewColor
                        : statusBarSnapshot.windowStatusBarColor;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(isStatusBarColorLight(restoreColor));
        ViewCompat.requestApplyInsets(window.getDecorView());
        // Cleared so the next outermost enter takes a fresh snapshot.
        statusBarSnapshot = null;
    }

    /** Force transparent status bar and light icons while a call UI overlays the WebView. */
    private void enterStatusBarTransparentMode() {
        // This is a nesting counter. Only the outermost enter takes the snapshot, so nested
        // callers do not capture the already-transparent state as the one to restore.
        if (statusBarTransparentDepth == 0) {
            saveStatusBarSnapshot();
            applyTransparentStatusBarOverlay();
        }
        statusBarTransparentDepth++;
    }

    /** Restore status bar after call UI dismisses; safe to balance multiple enter calls. */
    private void exitStatusBarTransparentMode() {
        // Extra exits are ignored, so the depth never goes negative. Only the exit that brings the
        // depth back to 0 restores the snapshot.
        if (statusBarTransparentDepth <= 0) return;
        statusBarTransparentDepth--;
        if (statusBarTransparentDepth == 0) {
            restoreStatusBarSnapshot();
        }
    }

    private void snapshotDecorFitsSystemWindows(Window window) {
        if (window == null) {
            savedDecorFitsSystemWindows = true;
            return;
        }
        // The current decor-fit value is read by reflection only on API 30 and above. A failure, a
        // non-Boolean result or an older API stores true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                java.lang.reflect.Method m = Window.class.getMethod("getDecorFitsSystemWindows");
                Object v = m.invoke(window);
                if (v instanceof Boolean) {
                    savedDecorFitsSystemWindows = (Boolean) v;
                    return;
                }
            } catch (Exception e) {
                Log.d("MainActivity", "snapshotDecorFitsSystemWindows", e);
            }
        }
        savedDecorFitsSystemWindows = true;
    }

    private void restoreDecorFitsSystemWindowsSnapshot(Window window) {
        if (window == null) {
            return;
        }
        // The captured value is written back by reflection on API 30 and above. If that throws, or
        // on older APIs, it falls through to WindowCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                java.lang.reflect.Method m =
                        Window.class.getMethod("setDecorFitsSystemWindows", boolean.class);
                m.invoke(window, savedDecorFitsSystemWindows);
                return;
            } catch (Exception e) {
                Log.d("MainActivity", "restoreDecorFitsSystemWindowsSnapshot", e);
            }
        }
        WindowCompat.setDecorFitsSystemWindows(window, savedDecorFitsSystemWindows);
    }

    private void reapplyNormalSystemChrome() {
        Window window = getWindow();
        if (window == null) return;
        View decor = window.getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
        controller.show(WindowInsetsCompat.Type.systemBars());
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        @SuppressWarnings("deprecation")
        int legacyImmersive =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the legacy immersive and fullscreen bits are cleared. All other flags on the decor
        // view are kept.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~legacyImmersive);
        ViewCompat.requestApplyInsets(decor);
        WebView wv = getMainWebView();
        if (wv != null) {
            wv.requestLayout();
            // After 50 ms, the page's hook runs only if it defines one. Errors are swallowed so a
            // missing or failing hook does nothing.
            wv.postDelayed(
                    () ->
                            wv.evaluateJavascript(
                                    "(function(){try{if(typeof reapplySystemChromeAfterResume==='function'){reapplySystemChromeAfterResume();}}catch(e){}})();",
                                    null),
                    50);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus changes nothing. Bars are only re-asserted when focus returns.
        if (!hasFocus) {
            return;
        }
        if (callImmersiveActive) {
            // Call UI still active — re-hide bars
            reapplyCallImmersiveMode();
        } else {
            // No call active — restore normal system chrome and re-assert WebView layout.
            reapplyNormalSystemChrome();
        }
    }

    private static final Map<String, CloudContactsMiniAppCallback> cloudContactsMiniAppCallbacks = new ConcurrentHashMap<>();

    public static final String EXTRA_LAUNCHER_ACTION = "atlayo_launcher_action";
    public static final String LAUNCH_ACTION_SCAN = "scan";
    public static final String LAUNCH_ACTION_MY_QR = "my_qr";
    private static String pendingLauncherAction = null;

    public interface CloudContactsMiniAppCallback {
        void onContacts(String jsonData);
    }

    public static void registerCloudContactsMiniAppCallback(String appId, CloudContactsMiniAppCallback callback) {
        // Null ids or callbacks are ignored. Registering again with the same appId replaces the
        // earlier callback.
        if (appId != null && callback != null) {
            cloudContactsMiniAppCallbacks.put(appId, callback);
        }
    }

    static void deliverCloudContactsMiniAppResult(String appId, String json) {
        // Removing the callback means it fires at most once per registration. An unknown appId
        // does nothing, and a null result is delivered as "[]".
        CloudContactsMiniAppCallback callback = cloudContactsMiniAppCallbacks.remove(appId);
        if (callback != null) {
            callback.onContacts(json != null ? json : "[]");
        }
    }

    /** Static instance of the active activity. */
    private static MainActivity instance;

    /** Returns the active MainActivity, or null if not yet created. */
    public static MainActivity getInstance() {
        // This can be null before creation, so static helpers check it before use.
        return instance;
    }

    /** The main app WebView, or null if not yet attached. */
    public WebView getMainWebView() {
        if (appView != null) {
            // Null until Cordova has created appView.
            return (WebView) appView.getView();
        }
        return null;
    }

    /**
     * Keeps an active Mobile File Access session alive: sends a heartbeat on the native socket when
     * its session is active, otherwise resumes the main WebView and calls its keep-alive hook.
     */
    public static void pulseWebViewForMobileFileAccess() {
        MainActivity ma = getInstance();
        Context appCtx = ma != null ? ma.getApplicationContext() : null;
        // Nothing happens without an activity or an active session id. A live native socket is
        // preferred; otherwise the WebView is resumed to run the JS hook.
        if (appCtx == null || MobileFileAccessNotifier.getActiveSessionId() == null) return;
        if (MobileFileAccessSocketCoordinator.get(appCtx).isSessionActive()) {
            MobileFileAccessSocketCoordinator.get(appCtx).heartbeat();
            return;
        }
        ma.runOnUiThread(() -> {
            try {
                WebView w = ma.getMainWebView();
                if (w == null) return;
                // Resume the WebView so its timers and JS run
                w.onResume();
                w.resumeTimers();
                w.evaluateJavascript(
                        "(function(){try{if(typeof window.keepMobileFileSocketAlive==='function'){window.keepMobileFileSocketAlive();}}catch(e){console.warn('keepMobileFileSocketAlive',e);}})();",
                        null);
            } catch (Exception e) {
                Log.w("MainActivity", "pulseWebViewForMobileFileAccess failed", e);
            }
        });
    }

    /**
     * Tell the main-app WebView that the native Mobile File Access session has ended.
     */
    public static void notifyMobileFileNativeSessionEnded(
            Context appCtx, String sessionId, String reason) {
        MainActivity ma = getInstance();
        if (ma == null) return;
        final String sid =
                sessionId != null ? sessionId.replace("\\", "\\\\").replace("'", "\\'") : "";
        final String r =
                reason != null ? reason.replace("\\", "\\\\").replace("'", "\\'") : "";
        ma.runOnUiThread(() -> {
            try {
                WebView w = ma.getMainWebView();
                if (w == null) return;
                String js =
                        "(function(){try{if(typeof window.__onMobileFileNativeSessionEnded==='function'){window.__onMobileFileNativeSessionEnded('"
                                + sid
                                + "','"
                                + r
                                + "');}}catch(e){console.warn('nativeSessionEnded',e);}})();";
                w.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.w("MainActivity", "notifyMobileFileNativeSessionEnded failed", e);
            }
        });
    }

    public NotificationInterface getNotificationInterface() {
        return notificationInterface;
    }

    public MainActivityInterface getMainActivityInterface() {
        return mainActivityInterface;
    }
    
    /**
     * Get current language from main app's WebView
     * Reads from localStorage key 'lang' or returns default "en"
     * Thread-safe: handles main thread execution
     * 
     * @return Language code (e.g., "en", "ta")
     */
    public String getLanguageFromMainApp() {
        WebView mainWebView = getMainWebView();
        if (mainWebView == null) {
            Log.w("MainActivity", "Main WebView not available, using default language: en");
            return "en"; // Default fallback
        }

        final AtomicReference<String> languageRef = new AtomicReference<>("en"); // Default fallback
        final CountDownLatch latch = new CountDownLatch(1);

        runOnUiThread(() -> {
            try {
                // Read language from localStorage
                String script = "(function() { " +
                    "try { " +
                    "  var saved = localStorage.getItem('lang'); " +
                    "  return saved ? saved : 'en'; " +
                    "} catch(e) { " +
                    "  return 'en'; " +
                    "} " +
                    "})()";
                
                // The callback receives a JSON-encoded value, so a stored ta arrives as "ta" with
                // its quotes. The quotes are stripped, and a result of null or empty keeps the
                // default "en".
                mainWebView.evaluateJavascript(script, value -> {
                    if (value != null && !value.equals("null") && !value.isEmpty()) {
                        // Remove quotes from JSON string response
                        String cleanValue = value.trim().replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
                        if (!cleanValue.isEmpty() && !cleanValue.equals("null")) {
                            languageRef.set(cleanValue);
                        }
                    }
                    latch.countDown();
                });
            } catch (Exception e) {
                Log.e("MainActivity", "Error reading language from WebView", e);
                latch.countDown();
            }
        });

        try {
            // Wait up to 200ms for WebView response
            boolean received = latch.await(200, TimeUnit.MILLISECONDS);
            if (!received) {
                Log.w("MainActivity", "Timeout waiting for language from WebView, using default: en");
            }
        } catch (InterruptedException e) {
            Log.e("MainActivity", "Interrupted while waiting for language", e);
            Thread.currentThread().interrupt();
        }

        String language = languageRef.get();
        Log.d("MainActivity", "getLanguageFromMainApp returning: " + language);
        return language;
    }
    
    /**
     * Get current theme color from main app's WebView (synchronous)
     * Reads from localStorage key 'theme_color' and normalizes the value.
     *
     * @return "dark" or "light" (defaults to "light")
     */
    public String getThemeColorFromMainApp() {
        WebView mainWebView = getMainWebView();
        if (mainWebView == null) {
            Log.w("MainActivity", "Main WebView not available, using default theme: light");
            return "light";
        }

        final AtomicReference<String> themeRef = new AtomicReference<>("light"); // Default fallback
        final CountDownLatch latch = new CountDownLatch(1);

        runOnUiThread(() -> {
            try {
                String script = "(function() { " +
                    "try { " +
                    "  var theme = localStorage.getItem('theme_color'); " +
                    "  return theme ? theme : 'light'; " +
                    "} catch(e) { " +
                    "  return 'light'; " +
                    "} " +
                    "})()";

                mainWebView.evaluateJavascript(script, value -> {
                    if (value != null && !value.equals("null") && !value.isEmpty()) {
                        String cleanValue = value.trim().replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
                        if (!cleanValue.isEmpty() && !cleanValue.equals("null")) {
                            themeRef.set(cleanValue);
                        }
                    }
                    latch.countDown();
                });
            } catch (Exception e) {
                Log.e("MainActivity", "Error reading theme_color from WebView", e);
                latch.countDown();
            }
        });

        try {
            // A timeout or interrupt leaves the default "light", and it is still normalized below.
            boolean received = latch.await(200, TimeUnit.MILLISECONDS);
            if (!received) {
                Log.w("MainActivity", "Timeout waiting for theme_color from WebView, using default: light");
            }
        } catch (InterruptedException e) {
            Log.e("MainActivity", "Interrupted while waiting for theme_color", e);
            Thread.currentThread().interrupt();
        }

        String theme = themeRef.get();
        // Any value other than exactly "dark" maps to "light", so "Dark" or "blue" gives "light".
        // The comparison is case-sensitive.
        theme = theme.equals("dark") ? "dark" : "light";
        Log.d("MainActivity", "getThemeColorFromMainApp returning: " + theme);
        return theme;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is localized before super, so resources load in the app language.
        Context localized = BrowserLocaleHelper.applyAppLanguage(newBase);
        super.attachBaseContext(localized);
    }
}
