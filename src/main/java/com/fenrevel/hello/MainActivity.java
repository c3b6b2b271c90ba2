package com.fenrevel.hello;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.inappbrowser.InAppBrowser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity for Atlayo
 * Extends CordovaActivity to support Cordova JavaScript interface
 *
 * Hosts the Cordova web view and exposes the JavaScript bridges below.
 *
 * The pending* fields are static, so they outlive any single activity instance and hold a value
 * until the page reads it. Each getter clears its whole group together.
 */
public class MainActivity extends CordovaActivity {
    /**
     * Saved status bar state. saveStatusBarSnapshot fills it when the first transparent-mode
     * request arrives, and restoreStatusBarSnapshot reads it back and drops it when the last
     * request ends. statusBarViewColor is 0 when the tagged overlay view is missing or its
     * background is not a plain ColorDrawable, and the restore step then uses windowStatusBarColor
     * to pick the icon shade.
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
    /**
     * Holds the incoming_call_action extra, defaulted to open when missing or empty. Only accept
     * and open reach this field; a decline is handled on the spot and never stored.
     */
    private static String pendingCallAction = null;
    private static String pendingCallId = null;
    private static String pendingCallChatUid = null;
    private static String pendingCallChatTxn = null;
    private static String pendingCallChatName = null;
    private static String pendingCallChatSub = null;
    private static String pendingCallType = null;
    /**
     * Presence flag for the whole mobile-file group: getPendingMobileFileAccessIntent returns an
     * empty string while it is null, and handleFCMNotificationIntent schedules its delayed retries
     * only when it is set.
     */
    private static String pendingMobileFileSessionId = null;
    private static String pendingMobileFileDesktopLabel = null;
    private static String pendingMobileFileDesktopLocalIps = null;
    private static String pendingMobileFileRequestSocketId = null;
    /**
     * Presence flag for the identity-login group. It is filled from session_token, then
     * sessionToken, and getPendingAtlayoIdentityLoginIntent hands the group out only while it is
     * non-null, clearing all six fields together.
     */
    private static String pendingAtlayoIdentitySessionToken = null;
    private static String pendingAtlayoIdentityRequestedScopes = null;
    private static String pendingAtlayoIdentityScopeLabels = null;
    private static String pendingAtlayoIdentityClientId = null;
    private static String pendingAtlayoIdentityClientName = null;
    private static String pendingAtlayoIdentityExpiresAt = null;

    /**
     * Only scan or my_qr can land here, set by extractPendingLauncherAction. The injected script
     * first peeks at the value and consumes it only when the matching page feature exists, so
     * repeated injections keep the action alive until the page can act on it.
     */
    private static String pendingLauncherAction = null;
    
    // Splash screen delay (in milliseconds)
    private static final long SPLASH_SCREEN_DELAY = 0;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult tells the two answers
     * apart by these values, forwarding the phone result to the page and only logging the
     * notification result.
     */
    private static final int PHONE_PERMISSION_REQUEST_CODE = 1001;
    private static final int POST_NOTIFICATIONS_REQUEST_CODE = 1002;
    
    /**
     * Public so other components can build launcher intents with the same extra key and the two
     * values that extractPendingLauncherAction accepts.
     */
    public static final String EXTRA_LAUNCHER_ACTION = "atlayo_launcher_action";
    public static final String LAUNCH_ACTION_SCAN = "scan";
    public static final String LAUNCH_ACTION_MY_QR = "my_qr";

    /**
     * Set to the newest activity in onCreate and read by the static helpers, which treat null as
     * no activity yet and return early.
     */
    private static MainActivity instance;

    /**
     * Callbacks keyed by the request id that the page later passes to
     * deliverCloudContactsForMiniApp. Registration and delivery can happen on different threads,
     * since bridge methods run on a WebView background thread, hence the concurrent map; delivery
     * removes the entry, so each callback fires at most once.
     */
    private static final Map<String, CloudContactsMiniAppCallback> cloudContactsMiniAppCallbacks = new ConcurrentHashMap<>();

    /**
     * Notification Interface JavaScript API.
     */
    private NotificationInterface notificationInterface = null;

    /**
     * ImageViewer Interface JavaScript API.
     */
    private ImageViewerInterface imageViewerInterface = null;

    /**
     * MainActivity Interface JavaScript API.
     */
    private MainActivityInterface mainActivityInterface = null;
    
    // Flag to track if notification was successfully handled
    private boolean notificationHandled = false;

    /**
     * Flag to prevent duplicate interface verification attempts.
     */
    private boolean interfaceVerificationInProgress = false;
    /**
     * Once true, ensureJavaScriptInterfaces skips the verification loop. onResume sets it back to
     * false whenever the page URL is null, empty or about:blank, so a fresh load gets checked
     * again.
     */
    private boolean interfaceVerificationSucceeded = false;

    /** Set when a notification tap arrives – cleared after the matching UI is opened once. */
    private boolean chatIntentFromNotificationTap = false;

    // Set when onCreate has already handled the deep link so onResume does not handle it again.
    private boolean deepLinkHandledInOnCreate = false;

    /**
     * JSON array text written by handleShareIntent's worker thread and handed out once by
     * getPendingShareIntent, which clears it after reading.
     */
    private String pendingShareData = null;

    /**
     * Created lazily by getMobileFileBridge, so the object registered with the WebView as
     * MobileFileBridge and the one the MainActivityInterface file methods delegate to are the same
     * instance.
     */
    private MobileFileBridge mobileFileBridgeInstance = null;
    
    // Native call overlay, created lazily
    private NativeCallOverlay nativeCallOverlay;
    /**
     * Turns the picture-in-picture switch-camera broadcast into a page call; registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver pipActionReceiver;
    /**
     * Handler for VoiceCall audio focus retries.
     */
    private final android.os.Handler voipAudioFocusHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private AudioManager.OnAudioFocusChangeListener voipAudioFocusListener;
    private AudioFocusRequest voipAudioFocusRequest;
    /**
     * True only after a focus request returned AUDIOFOCUS_REQUEST_GRANTED. A focus loss or
     * releaseVoipAudioSession sets it false, and while it is true requestVoipAudioFocusIfNeeded
     * returns without asking again.
     */
    private boolean voipAudioFocusHeld = false;
    private Runnable voipAudioFocusRetryRunnable;
    /**
     * Guards scheduleVoipAudioFocusRetry so at most one retry is queued at a time; the retry
     * runnable clears it before asking for focus again.
     */
    private boolean voipAudioFocusRetryScheduled = false;

    /** Whether we have entered in-call full-screen immersive mode (saved flags below). */
    private boolean callImmersiveActive = false;
    /**
     * Pre-call window state captured by the first enterCallImmersiveMode of a call and put back by
     * exitCallImmersiveMode. The initial values are always overwritten before any restore reads
     * them, because exit returns early unless enter has run.
     */
    private boolean savedDecorFitsSystemWindows = true;
    private int savedSystemBarsBehavior = 1;
    private int savedSystemUiVisibility = 0;

    /**
     * Non-null only between the first enter and the matching last exit of transparent status bar
     * mode.
     */
    private StatusBarSnapshot statusBarSnapshot = null;
    /**
     * Counts outstanding setStatusBarTransparent(true) calls: the snapshot is taken when it goes
     * from 0 to 1 and restored when it goes from 1 to 0, so nested call screens share one saved
     * state.
     */
    private int statusBarTransparentDepth = 0;
    /** Whether content draws under the status bar (true) or below it (false). */
    private boolean statusBarOverlays = false;

    /**
     * Lazily creates the one MobileFileBridge this activity registers and delegates to; every
     * later call returns the same object.
     */
    MobileFileBridge getMobileFileBridge() {
        if (mobileFileBridgeInstance == null) {
            mobileFileBridgeInstance = new MobileFileBridge(this);
        }
        return mobileFileBridgeInstance;
    }

    /**
     * Creates the overlay on first use. Several bridge calls, including syncLanguage and
     * nativeCallUiUpdate, go through here, so the overlay can exist before any call has started;
     * the back, leave-hint, pause and picture-in-picture handlers instead read the field and skip
     * their work while it is null.
     */
    public NativeCallOverlay getOrCreateNativeCallOverlay() {
        if (nativeCallOverlay == null) {
            nativeCallOverlay = new NativeCallOverlay(this);
        }
        return nativeCallOverlay;
    }

    /**
     * Black while a call camera feed is on, white otherwise. nativeCallUiSync sets it before
     * syncing the overlay, nativeCallUiHide resets it to white, and ensureWebRtcVideoLayer lets
     * the page set it before a call begins.
     */
    private void applyMainWebViewLayerForCallVideo(boolean strongContrast) {
        WebView wv = getMainWebView();
        if (wv == null) return;
        wv.setBackgroundColor(strongContrast ? Color.BLACK : Color.WHITE);
    }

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

        // Pre-call state is captured only on the first entry. nativeCallUiSync calls this on every
        // sync of a video call with the remote camera on, and a second capture would record the
        // already hidden bars as the state to go back to.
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
        // Acts only while callImmersiveActive is set. It repeats the hide and swipe-to-reveal
        // behaviour without touching the saved state, since the bars can come back while the
        // window is not focused.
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
        // Kept in its own method so the deprecation suppression covers only this call;
        // exitCallImmersiveMode uses it to put back the saved legacy flags.
        decorView.setSystemUiVisibility(visibility);
    }

    /** Restore system bars and original window decor fit after a call ends. */
    private void exitCallImmersiveMode() {
        // The flag is cleared before the window checks, so a second exit is a no-op. Every
        // non-video sync and nativeCallUiHide call this, and the saved values are restored only
        // once per call.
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
        // Searches the whole decor view tree; the result is null when no view carries the tag, and
        // every caller checks for null before using it.
        return window.getDecorView().findViewWithTag("statusBarView");
    }

    @ColorInt
    private static int getViewBackgroundColor(View view) {
        // Only a plain ColorDrawable yields a usable color. A missing view or any other drawable
        // type yields 0, which restoreStatusBarSnapshot reads as no view color.
        if (view == null) return 0;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        return 0;
    }

    private static boolean isStatusBarColorLight(@ColorInt int color) {
        // Weighted luminance on a 0 to 1 scale with weights 0.299, 0.587 and 0.114. White gives
        // 1.0 and counts as light; pure red gives 0.299 and counts as dark; grey with each channel
        // at 0x80 gives about 0.502, just over the 0.5 threshold. Alpha is ignored, so fully
        // transparent black reads as dark.
        double luminance =
                Color.red(color) / 255.0 * 0.299 + Color.green(color) / 255.0 * 0.587 + Color.blue(color) / 255.0 * 0.114;
        return luminance > 0.5;
    }

    /**
     * Content draws under a transparent status bar when overlays is true, and below the status bar
     * (the decor fits system windows) when it is false.
     */
    private void setStatusBarOverlays(boolean overlays) {
        // The field is updated before the window check, so saveStatusBarSnapshot later records the
        // requested mode even if no window was available when it was set.
        statusBarOverlays = overlays;
        Window window = getWindow();
        if (window == null) return;
        // Overlay mode means the decor no longer fits system windows. The color is forced
        // transparent only when entering overlay; switching back to fitting leaves the color for
        // the caller to set.
        WindowCompat.setDecorFitsSystemWindows(window, !overlays);
        if (overlays) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void saveStatusBarSnapshot() {
        Window window = getWindow();
        if (window == null) return;
        // Taken each time the depth rises from 0; restoreStatusBarSnapshot clears the field, so
        // there is never an earlier snapshot to lose here.
        statusBarSnapshot = new StatusBarSnapshot();
        statusBarSnapshot.windowStatusBarColor = window.getStatusBarColor();
        // Reads the tagged overlay view's current background, 0 when that view is missing or not a
        // plain color.
        statusBarSnapshot.statusBarViewColor = getViewBackgroundColor(getStatusBarOverlayView());
        // Records the overlay mode last set through setStatusBarOverlays, which
        // applyTransparentStatusBarOverlay is about to change to true.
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
        // The tagged overlay view paints its own color over the status bar area, so its background
        // is cleared along with the window color.
        View statusBarView = getStatusBarOverlayView();
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(transparent);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // Use light (white) status bar icons
        controller.setAppearanceLightStatusBars(false);
        // Asks the decor view to dispatch insets again so views that pad for the status bar
        // re-measure after the fit-system-windows change.
        ViewCompat.requestApplyInsets(window.getDecorView());
    }

    private void restoreStatusBarSnapshot() {
        // Nothing to restore without a snapshot, for example when transparent mode was never
        // entered.
        if (statusBarSnapshot == null) return;
        Window window = getWindow();
        // Without a window the snapshot is still dropped, so the next enter captures a fresh state
        // instead of reusing this one.
        if (window == null) {
            statusBarSnapshot = null;
            return;
        }
        // The overlay mode is restored first because setStatusBarOverlays(true) forces the window
        // color to transparent; the saved window color is applied after it so it is not
        // overwritten.
        setStatusBarOverlays(statusBarSnapshot.statusBarOverlays);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarSnapshot.windowStatusBarColor);
        View statusBarView = getStatusBarOverlayView();
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(statusBarSnapshot.statusBarViewColor);
        }
        // The icon shade follows the view color when the view had one, else the window color.
        // Example: view 0 and window 0xFFFFFFFF give white, luminance 1.0, so dark icons; view
        // 0xFF000000 gives black, luminance 0, so light icons.
        @ColorInt int restoreColor =
                statusBarSnapshot.statusBarViewColor != 0
                        ? statusBarSnapshot.statusBarViewColor
                        : statusBarSnapshot.windowStatusBarColor;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(isStatusBarColorLight(restoreColor));
        ViewCompat.requestApplyInsets(window.getDecorView());
        statusBarSnapshot = null;
    }

    /** Force transparent status bar and light icons while a call UI overlays the WebView. */
    private void enterStatusBarTransparentMode() {
        // Only the first request saves and applies; nested requests just raise the depth. Example:
        // enter, enter, exit leaves depth 1 and the bar still transparent; the next exit drops it
        // to 0 and restores the snapshot.
        if (statusBarTransparentDepth == 0) {
            saveStatusBarSnapshot();
            applyTransparentStatusBarOverlay();
        }
        statusBarTransparentDepth++;
    }

    /** Restore status bar after call UI dismisses; safe to balance multiple enter calls. */
    private void exitStatusBarTransparentMode() {
        // An exit with no matching enter is ignored, so the depth never goes below zero and an
        // extra exit cannot restore twice.
        if (statusBarTransparentDepth <= 0) return;
        statusBarTransparentDepth--;
        if (statusBarTransparentDepth == 0) {
            restoreStatusBarSnapshot();
        }
    }

    /**
     * On API 30 and above the getter is looked up by reflection, so the code compiles and runs
     * whether or not the platform has it. If the method is missing, throws, or returns something
     * other than a Boolean, the saved value falls back to true.
     */
    private void snapshotDecorFitsSystemWindows(Window window) {
        if (window == null) {
            savedDecorFitsSystemWindows = true;
            return;
        }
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
        // Reached on older APIs and after any reflection failure; true is the decor's normal
        // fitting setting.
        savedDecorFitsSystemWindows = true;
    }

    /**
     * Mirror of snapshotDecorFitsSystemWindows: tries the platform setter by reflection on API
     * 30+, and on failure or on older APIs applies the same saved value through WindowCompat. A
     * null window leaves the decor untouched.
     */
    private void restoreDecorFitsSystemWindowsSnapshot(Window window) {
        if (window == null) {
            return;
        }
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

    /**
     * Returns the window to normal chrome when focus or resume happens without a call: shows the
     * bars, clears the legacy fullscreen window flag and immersive UI bits, re-dispatches insets,
     * relayouts the WebView, and then calls the page's reapplySystemChromeAfterResume hook if the
     * page defines one.
     */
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
        // Clears only the five immersive bits and keeps every other flag. Example: if the current
        // value holds FULLSCREEN plus LIGHT_STATUS_BAR, the mask removes FULLSCREEN and the light
        // status bar bit survives.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~legacyImmersive);
        ViewCompat.requestApplyInsets(decor);
        WebView wv = getMainWebView();
        if (wv != null) {
            wv.requestLayout();
            // The page hook runs 50 ms later, giving the requested layout and inset pass a chance
            // to run first; the try/catch inside the script keeps a missing or throwing hook
            // silent.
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
        // Losing focus changes nothing. Regaining it reapplies whichever chrome matches the call
        // state, because the bars may have been changed while this window was not focused.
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

    /**
     * Receives contact JSON for one mini-app request; deliverCloudContactsMiniAppResult passes
     * "[]" when the page supplied null.
     */
    public interface CloudContactsMiniAppCallback {
        void onContacts(String jsonData);
    }

    /**
     * Null ids or callbacks are ignored. A second registration under the same id replaces the
     * first, and only the latest one fires.
     */
    public static void registerCloudContactsMiniAppCallback(String appId, CloudContactsMiniAppCallback callback) {
        if (appId != null && callback != null) {
            cloudContactsMiniAppCallbacks.put(appId, callback);
        }
    }

    static void deliverCloudContactsMiniAppResult(String appId, String json) {
        // remove rather than get, so a late duplicate delivery for the same id finds nothing and
        // is dropped.
        CloudContactsMiniAppCallback callback = cloudContactsMiniAppCallbacks.remove(appId);
        if (callback != null) {
            callback.onContacts(json != null ? json : "[]");
        }
    }

    /** Returns the active MainActivity, or null if not yet created. */
    public static MainActivity getInstance() {
        return instance;
    }

    /** The main app WebView, or null if not yet attached. */
    public WebView getMainWebView() {
        // appView is the Cordova engine wrapper from CordovaActivity and its view is the WebView;
        // the result is null until Cordova has created that view.
        if (appView != null) {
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
        // No activity, no application context or no active session id means there is nothing to
        // keep alive.
        if (appCtx == null || MobileFileAccessNotifier.getActiveSessionId() == null) return;
        // When the native socket coordinator owns the session, a heartbeat is enough and the
        // WebView is left alone.
        if (MobileFileAccessSocketCoordinator.get(appCtx).isSessionActive()) {
            MobileFileAccessSocketCoordinator.get(appCtx).heartbeat();
            return;
        }
        // Otherwise the page drives the session, so the WebView and its timers are resumed on the
        // UI thread, in case they were paused in the background, before the page's keep-alive hook
        // is called; any failure is only logged.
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
        // Backslashes are escaped before quotes so the value fits inside a single-quoted JS
        // string. Example: it's becomes it\'s and a\b becomes a\\b. Escaping quotes first would
        // let the backslash step double the backslash added in front of each quote.
        final String sid =
                sessionId != null ? sessionId.replace("\\", "\\\\").replace("'", "\\'") : "";
        final String r =
                reason != null ? reason.replace("\\", "\\\\").replace("'", "\\'") : "";
        // Runs on the UI thread because evaluateJavascript must be called there; a missing WebView
        // or any exception only skips the notice.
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
        // Blocks the caller for up to 200 ms while the page reads localStorage. Result order: en
        // with no WebView; the page's value when it answers in time; the lang saved through
        // DataSyncBridge on timeout; the initial en when the wait is interrupted.
        WebView mainWebView = getMainWebView();
        if (mainWebView == null) {
            Log.w("MainActivity", "Main WebView not available, using default language: en");
            return "en"; // Default fallback
        }

        // Holds the result across threads and starts at the default, so an interrupted wait still
        // returns en.
        final AtomicReference<String> languageRef = new AtomicReference<>("en"); // Default fallback
        final CountDownLatch latch = new CountDownLatch(1);

        // Activity.runOnUiThread runs the action inline when already on the UI thread and posts it
        // otherwise, so the script is queued before the wait below starts in either case.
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
                
                // evaluateJavascript reports the result as JSON text on the UI thread, so a string
                // arrives wrapped in quotes and a missing value as the word null.
                mainWebView.evaluateJavascript(script, value -> {
                    if (value != null && !value.equals("null") && !value.isEmpty()) {
                        // Remove quotes from JSON string response
                        String cleanValue = value.trim().replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
                        if (!cleanValue.isEmpty() && !cleanValue.equals("null")) {
                            languageRef.set(cleanValue);
                        }
                    }
                    // Counted down whether or not a value was accepted, so a null answer ends the
                    // wait at once instead of running into the timeout.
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
                // On the UI thread the callback can't arrive while this waits: use what DataSyncBridge stored.
                Log.w("MainActivity", "Timeout waiting for language from WebView, using the stored one");
                languageRef.set(getSharedPreferences("UserData", MODE_PRIVATE).getString("lang", "en"));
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
        // Same pattern as getLanguageFromMainApp with a 200 ms wait on theme_color, except that
        // the result is forced to dark or light at the end.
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
            // A timeout takes what DataSyncBridge stored; an interrupt leaves the default "light".
            // Either is still normalized below.
            boolean received = latch.await(200, TimeUnit.MILLISECONDS);
            if (!received) {
                Log.w("MainActivity", "Timeout waiting for theme_color from WebView, using the stored one");
                themeRef.set(getSharedPreferences("UserData", MODE_PRIVATE).getString("theme_color", "light"));
            }
        } catch (InterruptedException e) {
            Log.e("MainActivity", "Interrupted while waiting for theme_color", e);
            Thread.currentThread().interrupt();
        }

        String theme = themeRef.get();
        // Exact, case-sensitive match: dark stays dark, while Dark, night or any other text
        // becomes light.
        theme = theme.equals("dark") ? "dark" : "light";
        Log.d("MainActivity", "getThemeColorFromMainApp returning: " + theme);
        return theme;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so resources and strings follow the
        // app's chosen language from the first lookup.
        super.attachBaseContext(BrowserLocaleHelper.applyAppLanguage(newBase));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the receiver and back handling come first; a mini-app launch intent
        // returns early; otherwise launcher, share, notification and deep-link intents are parsed,
        // bridges are added before loadUrl, the page is loaded, and delayed jobs re-add bridges,
        // ask for notification permission and retry launcher actions.
        super.onCreate(savedInstanceState);

        // Turns the picture-in-picture switch-camera action into a call to the page's
        // switchCallCamera, guarded so a page without that function ignores the tap.
        pipActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.fenrevel.hello.PIP_SWITCH_CAMERA".equals(intent.getAction())) {
                    WebView wv = getMainWebView();
                    if (wv != null) {
                        wv.evaluateJavascript("(typeof switchCallCamera==='function')&&switchCallCamera();", null);
                    }
                }
            }
        };
        // Registered as not exported, and the broadcast is built with this app's package set, so
        // the picture-in-picture action from this app is what reaches it.
        ContextCompat.registerReceiver(this, pipActionReceiver, new IntentFilter("com.fenrevel.hello.PIP_SWITCH_CAMERA"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Set window soft input mode to adjust resize for better landscape keyboard handling
        // This ensures the WebView properly resizes when the keyboard appears
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // Set static instance reference
        instance = this;
        
        // Reset notification handled flag for new activity
        notificationHandled = false;
        // A recreated activity has a WebView that has not been checked yet, so verification starts
        // from scratch.
        interfaceVerificationInProgress = false;
        interfaceVerificationSucceeded = false;

        // Back handling order: a running video call goes to picture-in-picture; otherwise
        // Cordova's JS backbutton event if the page listens for it; otherwise web history;
        // otherwise the default back action.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Picture-in-picture needs API 26, and auto-enter in the nested check needs
                    // API 31.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        && nativeCallOverlay != null
                        && nativeCallOverlay.isVideoCallActive()) {
                        try {
                            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                builder.setAutoEnterEnabled(true);
                            }
                            try {
                                java.util.List<RemoteAction> actions = new java.util.ArrayList<>();
                                // Request code 0 with FLAG_UPDATE_CURRENT means this handler,
                                // updatePictureInPictureParams and onUserLeaveHint all share one
                                // PendingIntent for the switch-camera broadcast.
                                PendingIntent switchCamera = PendingIntent.getBroadcast(MainActivity.this, 0, new Intent("com.fenrevel.hello.PIP_SWITCH_CAMERA").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                Icon sc = Icon.createWithResource(MainActivity.this, R.drawable.ic_native_call_switch_camera);
                                actions.add(new RemoteAction(sc, "Switch Camera", "Switch Camera", switchCamera));
                                builder.setActions(actions);
                            } catch (Exception actionErr) {
                                Log.e("MainActivity", "Failed to add PiP actions", actionErr);
                            }
                            // On success the back press is fully consumed; if entering fails, the
                            // catch logs and the normal back steps below run.
                            enterPictureInPictureMode(builder.build());
                            return;
                        } catch (Exception e) {
                            Log.e("MainActivity", "Failed to enter PiP on back pressed", e);
                        }
                    }
                    // CoreAndroid is Cordova's core plugin that fires JS events; when it or the
                    // plugin manager is missing, both the event step and the history step are
                    // skipped.
                    CoreAndroid appPlugin = appView != null && appView.getPluginManager() != null ? ((CoreAndroid) appView.getPluginManager().getPlugin("CoreAndroid")) : null;
                    if (appPlugin != null) {
                        // True when the page has registered a backbutton listener; the event then
                        // replaces native back navigation entirely.
                        if (appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK)) {
                            appPlugin.fireJavascriptEvent("backbutton");
                            return;
                        } else if (appView.canGoBack()) {
                            appView.backHistory();
                            return;
                        }
                    }
                    // Disabling this callback before dispatching lets the dispatcher fall through
                    // to the next handler or the activity's default back action, and re-enabling
                    // it keeps it active for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        );

        // Check for mini-app deep link first
        Intent intent = getIntent();
        // A launch carrying miniapp_url only passes through: this activity opens the mini-app in
        // its own document task and then removes itself.
        if (intent != null && intent.hasExtra("miniapp_url")) {
            String miniappUrl = intent.getStringExtra("miniapp_url");
            // Accept multiple param aliases to prevent "title undefined" when the launcher passes a different key.
            String miniappNameParam = intent.getStringExtra("miniapp_title");
            if (miniappNameParam == null || miniappNameParam.isEmpty()) {
                miniappNameParam = intent.getStringExtra("miniapp_name");
            }
            if (miniappNameParam == null || miniappNameParam.isEmpty()) {
                miniappNameParam = intent.getStringExtra("app_title");
            }
            if (miniappNameParam == null || miniappNameParam.isEmpty()) {
                miniappNameParam = intent.getStringExtra("app_name");
            }
            final String miniappName = miniappNameParam;
            // Passed on unchanged; the mini-app activity gets show when the extra is absent.
            final String miniappShowbar = intent.getStringExtra("miniapp_showbar");

            // An empty or missing URL falls through to normal startup as if the extra were absent.
            if (miniappUrl != null && !miniappUrl.isEmpty()) {
                new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Open the mini-app in its own activity, then finish this task.
                    MainActivity.this.warmUpSslForMiniappThenRun(miniappUrl, () -> {
                        android.content.Intent miniappIntent = new android.content.Intent(MainActivity.this, com.fenrevel.hello.SecondaryWebViewActivity.class);
                        miniappIntent.putExtra("url", miniappUrl);
                        miniappIntent.putExtra("title", miniappName != null ? miniappName : "Mini-App");
                        miniappIntent.putExtra(
                            "showbar",
                            miniappShowbar != null ? miniappShowbar : "show"
                        );
                        // Launch as a separate document task
                        miniappIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        miniappIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // The data is the miniapp scheme plus the URL's hash, so different URLs
                        // normally give different intents and, with NEW_DOCUMENT, separate
                        // document tasks, while the same URL always gives the same data. The hash
                        // can be negative.
                        miniappIntent.setData(android.net.Uri.parse("miniapp://" + miniappUrl.hashCode()));
                        MainActivity.this.startActivity(miniappIntent);
                        // Ends this activity and removes its task from recents, leaving only the
                        // mini-app's document.
                        MainActivity.this.finishAndRemoveTask();
                    });
                }, 300);
                // This return skips interface setup and loadUrl for mini-app launches. This
                // activity only waits 300 ms plus the SSL warm-up, then hands off and removes its
                // task. Note that instance and the back callback are already set up at this point.
                // The push is handled here, so onResume must not launch it a second time.
                notificationHandled = true;
                return;
            }
        }

        // Both run before notification handling: the launcher action becomes a pending value for
        // later injection, and a share intent starts copying files on a worker thread.
        extractPendingLauncherAction(getIntent());
        handleShareIntent(getIntent());

        // Fix for FCM notification intents - ensure intent has proper component
        // when notification is clicked from background
        if (intent != null && intent.getAction() != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.getComponent() == null) {
            intent.setComponent(new ComponentName(this, MainActivity.class));
            setIntent(intent);
            Log.d("MainActivity", "Fixed intent component for FCM notification click");
        }

        // getIntent is read again so the handler sees the component fixed just above.
        Intent pendingFCMIntent = getIntent();
        if (pendingFCMIntent != null) {
            // Log intent details for debugging
            Log.d("MainActivity", "onCreate - Intent action: " + pendingFCMIntent.getAction());
            Log.d("MainActivity", "onCreate - Intent component: " + pendingFCMIntent.getComponent());
            Log.d("MainActivity", "onCreate - Intent package: " + pendingFCMIntent.getPackage());
            Log.d("MainActivity", "onCreate - Intent flags: " + Integer.toHexString(pendingFCMIntent.getFlags()));
            if (pendingFCMIntent.getExtras() != null) {
                Log.d("MainActivity", "onCreate - Intent extras keys: " + pendingFCMIntent.getExtras().keySet().toString());
            }

            // Use a Handler to delay slightly to ensure WebView is ready
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // Delayed 150 ms so it runs after this onCreate and onResume; onResume may handle
                // an app_id notification first, and notificationHandled then keeps this delayed
                // run from launching it twice.
                handleFCMNotificationIntent(pendingFCMIntent);
            }, 150);
        } else {
            Log.d("MainActivity", "onCreate - Intent is null");
        }

        // Remembered so the notification pass, which ends with a deep-link check, does not open
        // the same mini-app a second time.
        if (handleDeepLink(getIntent())) {
            deepLinkHandledInOnCreate = true;
        }

        // Check if started in background
        Bundle extras = getIntent().getExtras();
        // Cordova's background-start flag sends the task to the back right away while setup
        // continues.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Initialize interfaces on main thread
        notificationInterface = new NotificationInterface(this);
        // Created on every onCreate because each holds this activity instance.
        imageViewerInterface = new ImageViewerInterface(this);

        // Initialize mainActivityInterface BEFORE loadUrl() is called
        // This ensures interfaces are added to the WebView before the page starts loading
        if (mainActivityInterface == null) {
            // Kept when it already exists, so the same object stays registered under the
            // MainActivity name.
            mainActivityInterface = new MainActivityInterface();
        }
        
        // Configure scrolling and add interfaces BEFORE loading the URL
        if (appView != null && appView.getView() != null) {
            WebView webView = (WebView) appView.getView();
            if (webView != null) {
                try {
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

                    // DISPATCH_MODE_STOP keeps inset animations from reaching the WebView's
                    // children, and onProgress returns insets unchanged, so the WebView does not
                    // react frame by frame during keyboard or bar animations.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Pass window insets through unchanged during inset animations.
                        webView.setWindowInsetsAnimationCallback(new android.view.WindowInsetsAnimation.Callback(android.view.WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
                            @Override
                            public android.view.WindowInsets onProgress(android.view.WindowInsets insets, java.util.List<android.view.WindowInsetsAnimation> runningAnimations) {
                                return insets;
                            }
                        });
                    }
                    
                    // Add interfaces BEFORE loadUrl() is called
                    // This way they're available immediately when the page loads
                    webView.addJavascriptInterface(mainActivityInterface, "MainActivity");
                    // Objects added here are visible to the page loaded just below, since a
                    // WebView exposes added objects only from the next page load on.
                    webView.addJavascriptInterface(notificationInterface, "NotificationInterface");
                    // A new DataSyncInterface each time; it keeps no state of its own, so a
                    // replacement behaves the same.
                    webView.addJavascriptInterface(new DataSyncInterface(this), "DataSyncBridge");
                    webView.addJavascriptInterface(getMobileFileBridge(), "MobileFileBridge");
                    // AtlayoInterface: Audio routing for WebRTC
                    webView.addJavascriptInterface(new AudioRoutingInterface(this), "AtlayoInterface");
                    // A second, separate AudioRoutingInterface under another name; the watcher
                    // script in injectPageLoadInterfaceHandler uses whichever of the two names
                    // exists.
                    webView.addJavascriptInterface(new AudioRoutingInterface(this), "AndroidInterface");
                    webView.addJavascriptInterface(imageViewerInterface, "ImageViewerInterface");

                    Log.d("MainActivity", "JavaScript interfaces added BEFORE loadUrl()");
                } catch (Exception e) {
                    Log.e("MainActivity", "Error adding JavaScript interfaces before loadUrl", e);
                }
            }
        }

        // Load the URL (interfaces already added above)
        loadUrl(launchUrl);

        // Also add interfaces in post() as a backup (in case WebView wasn't ready above)
        if (appView != null && appView.getView() != null) {
            // Runs after the view gets a main-loop pass, re-adding bridges and starting the
            // verification loop if none is running.
            appView.getView().post(() -> {
                ensureJavaScriptInterfaces();
            });
        } else {
            // If appView isn't ready yet, use a delayed approach
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // Without a view yet, tries again after 50 ms; ensureJavaScriptInterfaces itself
                // logs and returns if the view is still missing then.
                ensureJavaScriptInterfaces();
            }, 50);
        }
        
        // Inject onPageFinished listener to re-add interfaces when page loads
        injectPageLoadInterfaceHandler();

        // POST_NOTIFICATIONS is required on Android 13+ for notification UI to show.
        // Ask once the app has been running briefly.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // Asked 2.5 s after start; on API 33 and above the dialog appears only while the
            // permission is not yet granted.
            requestPostNotificationsPermissionIfNeeded();
        }, 2500);

        // Safety net: re-run the pending-action dispatcher shortly after load.
        if (pendingLauncherAction != null) {
            // Two more tries at 800 ms and 2200 ms; the injected script consumes the action only
            // when the page can act, and once it is consumed later runs find nothing pending.
            android.os.Handler safetyHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            safetyHandler.postDelayed(this::injectLauncherShortcutJsIfPending, 800);
            safetyHandler.postDelayed(this::injectLauncherShortcutJsIfPending, 2200);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so onResume and later getIntent calls see the new extras.
        setIntent(intent);

        extractPendingLauncherAction(intent);

        handleShareIntent(intent);

        // Reset notification handled flag for new intent
        notificationHandled = false;

        // Any intent delivered here reaches an already running activity, so the handlers may open
        // the chat, call, identity or file screens at once; each handler clears this flag after
        // acting.
        chatIntentFromNotificationTap = true;
        // This instance's onCreate deep link belonged to an older intent, so a deep link in the
        // new one may be handled.
        deepLinkHandledInOnCreate = false;

        Log.d("MainActivity", "onNewIntent called");
        
        // Handle FCM notification click data (internal method for onNewIntent)
        this.handleFCMNotificationIntentInternal(intent);

        // Inject a few times so backgrounded WebViews / delayed dispatchers still pick up the action.
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        // Retried at 0, 400 and 1200 ms; the first run that finds the page ready consumes the
        // action and the rest find nothing pending.
        h.postDelayed(this::injectLauncherShortcutJsIfPending, 0);
        h.postDelayed(this::injectLauncherShortcutJsIfPending, 400);
        h.postDelayed(this::injectLauncherShortcutJsIfPending, 1200);

        // Same for mobile-file access sessions: retry in case dispatcher wasn't ready
        // the first time.
        h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 0);
        // Same three delays for the pending mobile-file request; its getter returns an empty
        // string once consumed, so the later runs do nothing.
        h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 400);
        h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 1200);

        // Same three delays for the pending identity login, with the same consume-once getter.
        h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 0);
        h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 400);
        h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 1200);
    }

    /**
     * Updates both the in-memory chat notification state and the app_prefs flag, so code reading
     * either sees the same foreground state; errors are only logged.
     */
    private void setAppForegroundPreference(boolean inForeground) {
        try {
            ChatNotificationState.setAppInForeground(inForeground);
            // Persist the flag in shared preferences as well.
            getSharedPreferences("app_prefs", MODE_PRIVATE)
                .edit()
                .putBoolean("app_in_foreground", inForeground)
                .apply();
        } catch (Exception e) {
            Log.e("MainActivity", "Error updating app_in_foreground", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on start and on resume, cleared on stop, so a visible but paused activity still
        // counts as in the foreground.
        setAppForegroundPreference(true);
    }

    @Override
    protected void onStop() {
        setAppForegroundPreference(false);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, where Cordova's pause handling reads keepRunning; with it set,
        // the web view keeps running while a file session is active or a video call is shown.
        if (MobileFileAccessNotifier.getActiveSessionId() != null
                || (nativeCallOverlay != null && nativeCallOverlay.isVideoCallActive())) {
            keepRunning = true;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The superclass runs first; the receiver is unregistered afterwards and any exception,
        // such as for a receiver that is no longer registered, is ignored.
        super.onDestroy();
        if (pipActionReceiver != null) {
            try {
                unregisterReceiver(pipActionReceiver);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Pre-sets picture-in-picture parameters so the system can enter it on its own. With autoEnter
     * true it adds the switch-camera action and, on API 31+, auto-enter; with false it sets no
     * actions and turns auto-enter off. Does nothing below API 26.
     */
    public void updatePictureInPictureParams(boolean autoEnter) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                if (autoEnter) {
                    try {
                        java.util.List<RemoteAction> actions = new java.util.ArrayList<>();
                        PendingIntent switchCamera = PendingIntent.getBroadcast(this, 0, new Intent("com.fenrevel.hello.PIP_SWITCH_CAMERA").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Icon sc = Icon.createWithResource(this, R.drawable.ic_native_call_switch_camera);
                        actions.add(new RemoteAction(sc, "Switch Camera", "Switch Camera", switchCamera));
                        builder.setActions(actions);
                    } catch (Exception actionErr) {
                        Log.e("MainActivity", "Failed to add PiP actions", actionErr);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    builder.setAutoEnterEnabled(autoEnter);
                }
                // Failures from building or applying the parameters are logged and the call
                // otherwise does nothing.
                setPictureInPictureParams(builder.build());
            } catch (Exception e) {
                Log.e("MainActivity", "Failed to update PiP params", e);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing Home or switching apps during a video call enters picture-in-picture with the
        // same parameters as the back handler; a failure is logged and the app simply goes to the
        // background.
        super.onUserLeaveHint();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (nativeCallOverlay != null && nativeCallOverlay.isVideoCallActive()) {
                try {
                    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        builder.setAutoEnterEnabled(true);
                    }
                    try {
                        java.util.List<RemoteAction> actions = new java.util.ArrayList<>();
                        PendingIntent switchCamera = PendingIntent.getBroadcast(this, 0, new Intent("com.fenrevel.hello.PIP_SWITCH_CAMERA").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Icon sc = Icon.createWithResource(this, R.drawable.ic_native_call_switch_camera);
                        actions.add(new RemoteAction(sc, "Switch Camera", "Switch Camera", switchCamera));
                        builder.setActions(actions);
                    } catch (Exception actionErr) {
                        Log.e("MainActivity", "Failed to add PiP actions", actionErr);
                    }
                    enterPictureInPictureMode(builder.build());
                } catch (Exception e) {
                    Log.e("MainActivity", "Failed to enter PiP on user leave hint", e);
                }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, final Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (nativeCallOverlay != null) {
            // The overlay adapts its layout to picture-in-picture; it is told only when it exists.
            nativeCallOverlay.setPipMode(isInPictureInPictureMode);
        }
    }

    @Override
    protected void onResume() {
        // Repeats bridge setup, pending notification checks, launcher retries and the chrome reset
        // every time the activity returns to the foreground.
        super.onResume();

        setAppForegroundPreference(true);

        // Reset verification flag when resuming (in case it was stuck)
        interfaceVerificationInProgress = false;

        // Cache check: if page URL is empty, reset cache
        WebView webView = getMainWebView();
        // An empty, null or about:blank URL means no page is loaded, so an earlier verification
        // success no longer counts.
        if (webView != null) {
            String currentUrl = webView.getUrl();
            if (currentUrl == null || currentUrl.isEmpty() || currentUrl.equals("about:blank")) {
                // Page not loaded or reloaded, reset cache
                interfaceVerificationSucceeded = false;
            }
        }

        // Check if WebView already has content loaded (page finished loading)
        WebView currentWebView = getMainWebView();
        if (currentWebView != null) {
            String currentUrl = currentWebView.getUrl();
            // Page already loaded: bridges are re-added, ended call ids are pushed to the page,
            // and the page-side watcher script is injected again.
            if (currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals("about:blank")) {
                // Page is already loaded, add interfaces immediately
                Log.d("MainActivity", "onResume - Page already loaded, ensuring interfaces");
                ensureJavaScriptInterfaces();
                // Sync ended call ids to the page
                CallSessionStore.syncEndedIdsToJs(this, currentWebView);
                // Also inject the onPageFinished handler
                injectPageLoadInterfaceHandler();
            } else {
                Log.d("MainActivity", "onResume - Page not loaded yet, using delayed approach");
                // Try multiple times with increasing delays to catch when page loads
                for (int i = 0; i < 5; i++) {
                    // Five tries at 200, 500, 800, 1100 and 1400 ms while the page is still
                    // loading; only the last one also logs interface presence to the console.
                    final int delay = 200 + (i * 300);
                    final boolean shouldVerify = (i == 4);
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        ensureJavaScriptInterfaces();
                        // On last attempt, also verify interfaces if page might be loaded
                        if (shouldVerify) {
                            injectInterfaceVerification();
                        }
                    }, delay);
                }
            }
        }

        // Check if we have a pending FCM notification intent that wasn't handled in onCreate()
        // This can happen if the app was resumed from background
        if (!notificationHandled) {
            // Only mini-app notifications carrying both app_id and app_url are re-checked here;
            // other kinds are handled by onCreate's delayed pass or by onNewIntent.
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String appId = extras.getString("app_id");
                    String appUrl = extras.getString("app_url");
                    if (appId != null && appUrl != null) {
                        Log.d("MainActivity", "onResume - Found FCM notification data that wasn't handled in onCreate, handling now");
                        handleFCMNotificationIntentInternal(intent);
                    }
                }
            }
        }

        // Ensure launcher-shortcut JS still fires on app resume.
        if (pendingLauncherAction != null) {
            // Three quick tries at 0, 250 and 900 ms while an action is pending.
            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            h.postDelayed(this::injectLauncherShortcutJsIfPending, 0);
            h.postDelayed(this::injectLauncherShortcutJsIfPending, 250);
            h.postDelayed(this::injectLauncherShortcutJsIfPending, 900);
        }

        // Skipped during a call so the immersive state is not undone; posted rather than run
        // inline so it follows the resume work above.
        if (!callImmersiveActive) {
            // Reapply normal system bars on the next main-loop pass.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> reapplyNormalSystemChrome());
        }
    }
    
    private void createNotificationChannel() {
        // Delegates channel setup to NotificationSoundHelper.ensureDefaults.
        NotificationSoundHelper.ensureDefaults(this);
    }
    
    private void requestPostNotificationsPermissionIfNeeded() {
        // Below API 33 there is no runtime notification permission, so nothing is asked; the
        // answer is only logged in onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    POST_NOTIFICATIONS_REQUEST_CODE
                );
                Log.d("MainActivity", "Requested POST_NOTIFICATIONS permission");
            }
        }
    }
    
    /**
     * Handle FCM notification intents, then retry pending mobile-file and identity
     * sessions after delays.
     */
    private void handleFCMNotificationIntent(Intent intent) {
        // Handles the intent once, then offers a pending file or identity request to the page
        // again at 800, 2200 and 4500 ms, because the page loaded by onCreate may not have its
        // handlers yet.
        handleFCMNotificationIntentInternal(intent);
        // Retry after delays if a mobile-file session is pending.
        if (pendingMobileFileSessionId != null) {
            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 800);
            h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 2200);
            h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 4500);
        }
        if (pendingAtlayoIdentitySessionToken != null) {
            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 800);
            h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 2200);
            h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 4500);
        }
    }

    private void openChatFromNotificationIfReady() {
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView == null) return;

            // Pulls the pending chat through getPendingChatIntent and opens it with openChat in
            // the chat bubble view, using empty ids and the name Chat where fields are missing.
            String js =
                "try{var j=window.MainActivity&&typeof window.MainActivity.getPendingChatIntent==='function'&&window.MainActivity.getPendingChatIntent();" +
                "if(j&&j.length>0){var d=JSON.parse(j);" +
                "if(d.chat_sub&&typeof openChat==='function')openChat('chat_bubble',d.chat_sub,d.chat_txn||'',d.chat_uid||'',d.chat_name||'Chat');}}catch(e){console.warn('openChatFromNotification',e);}";
            webView.evaluateJavascript(js, null);
            Log.d("MainActivity", "Injected openChatFromNotification JS (app already open)");
        });
    }

    /**
     * Called when the app is already open and a call notification is tapped.
     * Injects JS to handle the call immediately without restarting.
     */
    private void openCallFromNotificationIfReady() {
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView == null) return;
            // The getter runs first and clears the stored call; the page handler receives the
            // parsed object with call_id, call_type, call_action and the chat fields.
            webView.evaluateJavascript(
                "try{"
                  + "if(window.MainActivity&&typeof window.MainActivity.getPendingCallIntent==='function'){"
                  +     "var j=window.MainActivity.getPendingCallIntent();"
                  +     "if(j&&j.length>0&&typeof handlePendingCallFromNotification==='function')"
                  +         "handlePendingCallFromNotification(JSON.parse(j));"
                  + "}"
                + "}catch(e){console.warn('openCallFromNotification',e);}",
                null
            );
            Log.d("MainActivity", "Injected openCallFromNotification JS (app already open)");
        });
    }

    private void cancelIncomingCallNotificationForCallId(String callId) {
        // Removes the incoming-call notification for this id; used for both decline and accept.
        IncomingCallNotifier.dismiss(this, callId);
    }

    /**
     * Strips every incoming-call extra and stores the trimmed intent, so a later pass over
     * getIntent, from onResume or the delayed onCreate run, no longer sees incoming_call and
     * cannot handle the same call twice.
     */
    private void clearIncomingCallIntentExtras(Intent intent) {
        if (intent == null) return;
        intent.removeExtra("incoming_call");
        intent.removeExtra("incoming_call_action");
        intent.removeExtra("call_id");
        intent.removeExtra("call_type");
        intent.removeExtra("chat_sub");
        intent.removeExtra("chat_txn");
        intent.removeExtra("chat_uid");
        intent.removeExtra("chat_name");
        intent.removeExtra("caller_txn");
        intent.removeExtra("receiver_sub");
        intent.removeExtra("receiver_txn");
        setIntent(intent);
    }

    /**
     * Copies content from a content:// URI to app cache and returns file:// URI.
     */
    private String copyUriToCache(Uri sourceUri) {
        try {
            try (InputStream inputStream = getContentResolver().openInputStream(sourceUri)) {
                // The resolver can return null when the provider has no stream; that counts as a
                // failed copy.
                if (inputStream == null) return null;

                String ext = "";
                String filename = "share_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 4);
                String mimeType = getContentResolver().getType(sourceUri);
                if (mimeType != null) {
                    String mimeExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (mimeExt != null) {
                        ext = "." + mimeExt;
                        filename += ext;
                    }
                }

                File cacheDir = getCacheDir();
                File cacheFile = new File(cacheDir, filename);
                try (OutputStream outputStream = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    // Copies 8 KiB at a time until read returns 0 or -1.
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                }

                return "file://" + cacheFile.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error copying shared file", e);
            return null;
        }
    }

    /**
     * Parses ACTION_SEND and ACTION_SEND_MULTIPLE intents.
     * Stores shared data in pendingShareData and notifies the WebView.
     */
    private void handleShareIntent(Intent intent) {
        // Only send and send-multiple intents that carry a MIME type are processed; each shared
        // item becomes a JSON object of type text with content, or of type file with mimeType and
        // uri.
        if (intent == null) return;

        String action = intent.getAction();
        String type = intent.getType();

        if (!(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) return;
        if (type == null) return;

        // Process in background thread to handle file copying off main thread
        new Thread(() -> {
            // Runs on a new thread because file copies can be slow; the UI thread is used only to
            // tell the page.
            try {
                JSONArray shareItems = new JSONArray();

                if (Intent.ACTION_SEND.equals(action)) {
                    // Single share
                    if ("text/plain".equals(type)) {
                        // Text share
                        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                        // Exact text/plain only; a text share with any other text MIME type takes
                        // the file branch below.
                        if (text != null) {
                            JSONObject item = new JSONObject();
                            item.put("type", "text");
                            item.put("content", text);
                            shareItems.put(item);
                        }
                    } else {
                        // File share
                        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (fileUri != null) {
                            String cachedPath = copyUriToCache(fileUri);
                            if (cachedPath != null) {
                                JSONObject item = new JSONObject();
                                item.put("type", "file");
                                item.put("mimeType", type);
                                item.put("uri", cachedPath);
                                shareItems.put(item);
                            }
                        }
                        // Also check for text extra
                        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                        // Text sent next to a file is kept only when not blank and is trimmed,
                        // while a plain text share above keeps the text as it came.
                        if (text != null && !text.trim().isEmpty()) {
                            JSONObject item = new JSONObject();
                            item.put("type", "text");
                            item.put("content", text.trim());
                            shareItems.put(item);
                        }
                    }
                } else {
                    // Multiple share
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris != null) {
                        for (Uri u : uris) {
                            // URIs are copied in order; one that fails to copy is skipped and the
                            // rest still go through.
                            String cachedPath = copyUriToCache(u);
                            if (cachedPath != null) {
                                JSONObject item = new JSONObject();
                                item.put("type", "file");
                                item.put("mimeType", type);
                                item.put("uri", cachedPath);
                                shareItems.put(item);
                            }
                        }
                    }
                    // Also check for text extra
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (text != null && !text.trim().isEmpty()) {
                        JSONObject item = new JSONObject();
                        item.put("type", "text");
                        item.put("content", text.trim());
                        shareItems.put(item);
                    }
                }

                // Nothing is stored or announced when no item survived, so an empty share leaves
                // any earlier pending data in place.
                if (shareItems.length() > 0) {
                    // Stored before the page is told, so handlePendingShareIntent can fetch it at
                    // once through getPendingShareIntent.
                    pendingShareData = shareItems.toString();

                    runOnUiThread(() -> {
                        WebView webView = getMainWebView();
                        if (webView != null) {
                            // Let the page pick up the pending share data if its handler is present.
                            webView.evaluateJavascript(
                                "try{if(typeof window.handlePendingShareIntent==='function') window.handlePendingShareIntent();}catch(e){}",
                                null
                            );
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error handling share intent", e);
            }
        }).start();
    }

    /**
     * Finds a launcher action in the extra or, failing that, in a shortcut URI whose host is
     * shortcut, then stores it and strips it from the intent so the same intent is not acted on
     * again.
     */
    private void extractPendingLauncherAction(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra("atlayo_launcher_action");
        if (action == null || action.isEmpty()) {
            Uri data = intent.getData();
            // For a shortcut URI the last path segment decides first, so a path ending in /scan
            // gives scan.
            if (data != null && "atlayo".equals(data.getScheme()) && "shortcut".equals(data.getHost())) {
                List<String> segments = data.getPathSegments();
                if (segments != null && !segments.isEmpty()) {
                    String last = segments.get(segments.size() - 1);
                    if ("scan".equals(last)) {
                        action = "scan";
                    } else if ("my_qr".equals(last)) {
                        action = "my_qr";
                    }
                }
                if (action == null || action.isEmpty()) {
                    // Whole-path check as a second try, accepting a trailing slash.
                    String path = data.getPath();
                    if (path != null) {
                        if ("/scan".equals(path) || "/scan/".equals(path)) {
                            action = "scan";
                        } else if ("/my_qr".equals(path) || "/my_qr/".equals(path)) {
                            action = "my_qr";
                        }
                    }
                }
            }
        }
        // Any other value, from the extra or the URI, is dropped without storing.
        if (action == null || action.isEmpty()) return;
        if (!"scan".equals(action) && !"my_qr".equals(action)) return;
        pendingLauncherAction = action;
        // The extra is removed and shortcut data cleared, then setIntent stores the result so
        // later reads of this intent do not extract the action again.
        intent.removeExtra("atlayo_launcher_action");
        if (intent.getData() != null && "shortcut".equals(intent.getData().getHost())) {
            intent.setData(null);
        }
        setIntent(intent);
        Log.d("MainActivity", "pendingLauncherAction stored: " + action);
    }

    private void injectLauncherShortcutJsIfPending() {
        if (pendingLauncherAction == null) return;
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView == null) return;
            // Peeks first and consumes with the getter only right before acting: scan needs
            // scanbar plus a JS or Cordova scanner, my_qr needs showPage and
            // generateUserProfileQRCode. If those are not ready the value stays pending for the
            // next retry.
            webView.evaluateJavascript(
                "try{"
                + "var M=window.MainActivity;"
                + "if(!M||typeof M.peekPendingLauncherAction!=='function'||typeof M.getPendingLauncherAction!=='function')return;"
                + "var pk=M.peekPendingLauncherAction();"
                + "if(!pk)return;"
                + "var jsScannerReady=typeof window.ensureBarcodeScanner==='function'||(window.Atlayo&&typeof window.Atlayo.openBarcodeScanner==='function');"
                + "var cordovaReady=window.cordova&&cordova.plugins&&cordova.plugins.barcodeScanner&&typeof cordova.plugins.barcodeScanner.scan==='function';"
                + "if(pk==='scan'&&typeof scanbar==='function'&&(jsScannerReady||cordovaReady)){"
                + "M.getPendingLauncherAction();scanbar('scan');"
                + "}else if(pk==='my_qr'&&typeof showPage==='function'&&typeof generateUserProfileQRCode==='function'){"
                + "M.getPendingLauncherAction();showPage('userprofile_qrcode');generateUserProfileQRCode();"
                + "}"
                + "}catch(e){console.warn('launcherShortcut',e);}",
                null
            );
        });
    }

    /**
     * Routes by extras in a fixed order: incoming call, identity login request, mobile-file
     * request, mobile-file stop, chat message, mini-app id and URL, a bare miniapp_url, and
     * finally deep links. Each matched kind returns, so at most one action runs per intent.
     */
    private void handleFCMNotificationIntentInternal(Intent intent) {
        if (intent == null) {
            Log.d("MainActivity", "handleFCMNotificationIntent - intent is null");
            return;
        }

        Bundle extras = intent.getExtras();

        Log.d("MainActivity", "handleFCMNotificationIntent - extras: " + (extras != null ? "not null" : "null"));

        if (extras != null) {
            Log.d("MainActivity", "handleFCMNotificationIntent - All extras keys: " + extras.keySet().toString());

            // Extras are compared with the string true, so a boolean extra of the same name does
            // not match.
            if ("true".equals(extras.getString("incoming_call"))) {
                String callId = extras.getString("call_id");
                String callAction = extras.getString("incoming_call_action");
                if (callAction == null || callAction.isEmpty()) callAction = "open";

                // A decline shows no UI: the notification is dismissed, the call is marked ended
                // locally, and CallRejectHelper rejects it.
                if ("decline".equals(callAction)) {
                    cancelIncomingCallNotificationForCallId(callId);
                    if (callId != null && !callId.isEmpty()) {
                        CallSessionStore.markEnded(this, callId);
                    }
                    // The caller's push token comes from caller_txn, falling back to chat_txn.
                    String callerPushToken = extras.getString("caller_txn");
                    if (callerPushToken == null || callerPushToken.isEmpty()) {
                        callerPushToken = extras.getString("chat_txn");
                    }
                    CallRejectHelper.rejectCall(
                            this,
                            callId,
                            callerPushToken,
                            extras.getString("receiver_sub"),
                            extras.getString("receiver_txn")
                    );
                    notificationHandled = true;
                    // Removing the extras keeps onResume or a later pass over the same intent from
                    // rejecting the call again.
                    clearIncomingCallIntentExtras(intent);
                    Log.d("MainActivity", "Incoming call declined from notification (no UI)");
                    // When the activity was started just for the decline, the tap flag is false
                    // and the task goes to the back after 150 ms; when the app was already open it
                    // stays in front.
                    if (!chatIntentFromNotificationTap) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                moveTaskToBack(true);
                            } catch (Exception ignored) {
                            }
                        }, 150);
                    }
                } else {
                    // Accept removes the ringing notification at once; open leaves it, and both
                    // store the call for the page.
                    if ("accept".equals(callAction)) {
                        cancelIncomingCallNotificationForCallId(callId);
                    }
                    pendingCallId       = callId;
                    pendingCallType     = extras.getString("call_type");
                    pendingCallAction   = callAction;
                    pendingCallChatSub  = extras.getString("chat_sub");
                    pendingCallChatTxn  = extras.getString("chat_txn");
                    pendingCallChatUid  = extras.getString("chat_uid");
                    pendingCallChatName = extras.getString("chat_name");
                    notificationHandled = true;
                    Log.d("MainActivity", "Pending incoming call stored action=" + callAction + " id=" + pendingCallId);
                    // Extras are cleared after they were copied into the pending fields, so any
                    // later pass over this intent skips the call branch.
                    clearIncomingCallIntentExtras(intent);
                    // Opens the call at once only when the activity was already running; otherwise
                    // it stays pending until the page calls getPendingCallIntent.
                    if (chatIntentFromNotificationTap) {
                        chatIntentFromNotificationTap = false;
                        openCallFromNotificationIfReady();
                    }
                }
                return;
            }

            // Atlayo ID login approval request – store params for the WebView.
            if ("true".equals(extras.getString("atlayo_id_login_request"))) {
                // Snake_case keys are tried first and camelCase second for the token, client name
                // and client id; scopes, labels and expiry each have one key.
                pendingAtlayoIdentitySessionToken = extras.getString("session_token");
                if (pendingAtlayoIdentitySessionToken == null || pendingAtlayoIdentitySessionToken.isEmpty())
                    pendingAtlayoIdentitySessionToken = extras.getString("sessionToken");
                pendingAtlayoIdentityClientName    = extras.getString("client_name");
                if (pendingAtlayoIdentityClientName == null || pendingAtlayoIdentityClientName.isEmpty())
                    pendingAtlayoIdentityClientName = extras.getString("clientName");
                pendingAtlayoIdentityClientId      = extras.getString("client_id");
                if (pendingAtlayoIdentityClientId == null || pendingAtlayoIdentityClientId.isEmpty())
                    pendingAtlayoIdentityClientId  = extras.getString("clientId");
                pendingAtlayoIdentityRequestedScopes = extras.getString("requested_scopes");
                pendingAtlayoIdentityScopeLabels     = extras.getString("scope_labels");
                pendingAtlayoIdentityExpiresAt       = extras.getString("expires_at");
                notificationHandled = true;
                Log.d("MainActivity", "Pending Atlayo ID login stored session=" + pendingAtlayoIdentitySessionToken);
                if (chatIntentFromNotificationTap) {
                    chatIntentFromNotificationTap = false;
                    openAtlayoIdentityLoginFromNotificationIfReady();
                }
                return;
            }

            // Mobile file access request – store params for the WebView.
            if ("true".equals(extras.getString("mobile_file_access_request"))) {
                // Label and local IP list are stored as given; getPendingMobileFileAccessIntent
                // fills in Desktop for a missing label and leaves out empty IPs when handing them
                // out.
                pendingMobileFileSessionId = extras.getString("session_id");
                pendingMobileFileDesktopLabel = extras.getString("desktop_label");
                if (pendingMobileFileDesktopLabel == null || pendingMobileFileDesktopLabel.isEmpty())
                    pendingMobileFileDesktopLabel = extras.getString("desktop_label");
                pendingMobileFileRequestSocketId = extras.getString("request_socket_id");
                pendingMobileFileDesktopLocalIps = extras.getString("desktop_local_ips");
                if (pendingMobileFileDesktopLocalIps == null || pendingMobileFileDesktopLocalIps.isEmpty())
                    pendingMobileFileDesktopLocalIps = extras.getString("desktop_local_ips");
                // notificationHandled keeps onResume from handling this intent again; the page
                // pulls the request through getPendingMobileFileAccessIntent.
                notificationHandled = true;
                Log.d("MainActivity", "Pending mobile file access stored session=" + pendingMobileFileSessionId);
                if (chatIntentFromNotificationTap) {
                    chatIntentFromNotificationTap = false;
                    openMobileFileAccessFromNotificationIfReady();
                }
                return;
            }

            // Mobile file access stopped – tell the WebView the session ended.
            if ("true".equals(extras.getString("mobile_file_access_stopped"))) {
                // The stop notice needs no pending state: the page is told directly, and nothing
                // happens if the WebView is missing.
                String sessionId = extras.getString("session_id");
                notificationHandled = true;
                injectMobileFileAccessStoppedJs(sessionId);
                return;
            }

            // Check for chat message
            if ("true".equals(extras.getString("chat_message"))) {
                pendingChatSub = extras.getString("chat_sub");
                pendingChatTxn = extras.getString("chat_txn");
                pendingChatUid = extras.getString("chat_uid");
                pendingChatName = extras.getString("chat_name");
                
                // A chat message without chat_sub is not treated as a chat and falls through to
                // the mini-app checks.
                if (pendingChatSub != null) {
                    notificationHandled = true;
                    Log.d("MainActivity", "Pending chat stored - will open when app loads: " + pendingChatName);
                    // Only open Chats right away when this came from a notification tap.
                    if (chatIntentFromNotificationTap) {
                        chatIntentFromNotificationTap = false;
                        openChatFromNotificationIfReady();
                    }
                    return;
                }
            }

            // Mini-app push: app_* keys first, then miniapp_* keys; the name also tries
            // miniapp_name, miniapp_title, app_title and app_name.
            String appId = extras.getString("app_id");
            String appName = extras.getString("app_name");
            String appUrl = extras.getString("app_url");

            // Fallback to miniapp_ keys if app_ keys not found
            if (appId == null) appId = extras.getString("miniapp_id");
            if (appUrl == null) appUrl = extras.getString("miniapp_url");
            if (appName == null) {
                appName = extras.getString("miniapp_name");
                if (appName == null || appName.isEmpty()) appName = extras.getString("miniapp_title");
                if (appName == null || appName.isEmpty()) appName = extras.getString("app_title");
                if (appName == null || appName.isEmpty()) appName = extras.getString("app_name");
            }

            Log.d("MainActivity", "handleFCMNotificationIntent - Extracted values - appId: " + appId + ", appUrl: " + appUrl + ", appName: " + appName);

            // Both id and URL are required; the notificationHandled check stops onResume and the
            // delayed onCreate pass from launching the same app twice.
            if (appId != null && appUrl != null) {
                // Check if we already handled this notification
                if (!notificationHandled) {
                    // Fetch full app details and launch in topbar
                    notificationHandled = true;
                    // The app id doubles as the name when none was given.
                    fetchTopbarAndLaunchMiniApp(appId, appUrl, appName != null ? appName : appId);
                    return;
                } else {
                    Log.d("MainActivity", "Notification already handled, skipping duplicate launch");
                    return;
                }
            } else {
                Log.d("MainActivity", "handleFCMNotificationIntent - Missing required data (appId or appUrl is null)");
            }
        } else {
            Log.d("MainActivity", "handleFCMNotificationIntent - No extras in intent");
        }

        // Check for miniapp_url from custom notification (web app format)
        if (intent.hasExtra("miniapp_url")) {
            // With an id this fetches the app details like the branch above; without one it
            // launches the URL directly below.
            String miniAppUrl = intent.getStringExtra("miniapp_url");
            String miniAppName = intent.getStringExtra("miniapp_name");
            if (miniAppName == null || miniAppName.isEmpty()) miniAppName = intent.getStringExtra("miniapp_title");
            if (miniAppName == null || miniAppName.isEmpty()) miniAppName = intent.getStringExtra("app_title");
            if (miniAppName == null || miniAppName.isEmpty()) miniAppName = intent.getStringExtra("app_name");
            String miniAppId = intent.getStringExtra("miniapp_id");

            if (miniAppUrl != null && !miniAppUrl.isEmpty() && miniAppId != null) {
                // Fetch full app details and launch in topbar
                if (!notificationHandled) {
                    notificationHandled = true;
                    fetchTopbarAndLaunchMiniApp(miniAppId, miniAppUrl, miniAppName != null ? miniAppName : miniAppId);
                    return;
                } else {
                    Log.d("MainActivity", "Notification already handled, skipping duplicate launch");
                    return;
                }
            } else if (miniAppUrl != null && !miniAppUrl.isEmpty()) {
                // Fallback: just launch with URL
                if (!notificationHandled) {
                    // The direct launch skips the API lookup, uses miniapp_showbar as given
                    // (default show) and passes no language or theme extras.
                    notificationHandled = true;
                    // Extract name from miniapp_title or miniapp_name
                    String finalAppName = intent.getStringExtra("miniapp_title");
                    if (finalAppName == null || finalAppName.isEmpty()) {
                        finalAppName = intent.getStringExtra("miniapp_name");
                    }
                    if (finalAppName == null || finalAppName.isEmpty()) {
                        finalAppName = intent.getStringExtra("app_title");
                    }
                    if (finalAppName == null || finalAppName.isEmpty()) {
                        finalAppName = intent.getStringExtra("app_name");
                    }
                    // Get showbar parameter from notification
                    String showbar = intent.getStringExtra("miniapp_showbar");
                    Intent miniAppIntent = new Intent(this, SecondaryWebViewActivity.class);
                    miniAppIntent.putExtra("url", miniAppUrl);
                    miniAppIntent.putExtra("title", finalAppName != null ? finalAppName : "Mini-App");
                    miniAppIntent.putExtra("showbar", showbar != null ? showbar : "show"); // Pass showbar parameter
                    // Same flags and URL-derived data as launchMiniAppFromUrl.
                    miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    miniAppIntent.setData(android.net.Uri.parse("miniapp://" + miniAppUrl.hashCode()));
                    startActivity(miniAppIntent);
                    return;
                }
            }
        }

        // Last resort: the intent data is tried as a deep link, unless onCreate already did so for
        // this intent.
        if (!deepLinkHandledInOnCreate) {
            handleDeepLink(intent);
        } else {
            Log.d("MainActivity", "Skipping duplicate handleDeepLink (already handled in onCreate)");
        }
    }

	  /**
	   * On a worker thread, asks the app API for display_mode (the public listing first, then
	   * without public=1), normalizes it to show or hide, warms up TLS for the mini-app host, then
	   * launches on the main thread. Any network failure keeps show.
	   */
	  private void fetchTopbarAndLaunchMiniApp(final String appId, final String appUrl, final String appName) {
		  new Thread(() -> {
			  String displayMode = "show"; // Default to show
			  boolean apiSuccess = false;
			  
			  try {
				  // Fetch app details from database (bypass cache with cache busting)
				  String encodedAppId = URLEncoder.encode(appId, StandardCharsets.UTF_8.name());
				  // The app id is URL-encoded so an id with spaces or ampersands stays a single
				  // query value.
				  String apiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + encodedAppId + "&public=1&_time=" + System.currentTimeMillis();
				  URL url = new URL(apiUrl);
				  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				  conn.setRequestMethod("GET");
				  // Connect and read each time out after 3 s; a timeout throws into the catch
				  // below and the default show is kept.
				  conn.setConnectTimeout(3000); // 3 seconds timeout
				  conn.setReadTimeout(3000);
				  
				  int responseCode = conn.getResponseCode();
				  if (responseCode == HttpURLConnection.HTTP_OK) {
					  BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					  StringBuilder response = new StringBuilder();
					  String line;
					  while ((line = reader.readLine()) != null) {
						  response.append(line);
					  }
					  reader.close();
					  
					  String jsonResponse = response.toString();
					  // The response is searched as text, not parsed: the literal "success":true
					  // must appear with no space after the colon.
					  if (jsonResponse.contains("\"success\":true")) {
						  // Extract display_mode from response
						  if (jsonResponse.contains("\"display_mode\"")) {
							  // The search key is 16 characters long, so start points just past
							  // the opening quote of the value. A missing key makes indexOf return
							  // -1 and start 15, which the start > 15 check rejects. Example:
							  // ..."display_mode":"no"... yields no, normalized to hide.
							  int start = jsonResponse.indexOf("\"display_mode\":\"") + 16;
							  int end = jsonResponse.indexOf("\"", start);
							  if (start > 15 && end > start) {
								  String rawDisplayMode = jsonResponse.substring(start, end);
								  // Normalize display mode value
								  String normalized = rawDisplayMode.trim();
								  // Convert "hide" or "no" to "hide", everything else to "show"
								  if (normalized.equalsIgnoreCase("hide") || normalized.equalsIgnoreCase("no")) {
									  displayMode = "hide";
								  } else {
									  displayMode = "show";
								  }
								  Log.d("MainActivity", "Fetched display_mode from database: " + rawDisplayMode + " -> normalized to: " + displayMode);
								  apiSuccess = true;
							  }
						  }
					  }
				  }
				  // apiSuccess stays false unless a display_mode value was read, so a public
				  // response without that field also triggers the second request.
				  conn.disconnect();
				  
				  // If API call failed, try without public=1 as fallback (for developer portal apps)
				  if (!apiSuccess) {
					  Log.d("MainActivity", "First API call failed, trying without public=1 for developer app");
					  String fallbackApiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + encodedAppId + "&_time=" + System.currentTimeMillis();
					  URL fallbackUrl = new URL(fallbackApiUrl);
					  HttpURLConnection fallbackConn = (HttpURLConnection) fallbackUrl.openConnection();
					  fallbackConn.setRequestMethod("GET");
					  fallbackConn.setConnectTimeout(3000);
					  fallbackConn.setReadTimeout(3000);
					  
					  int fallbackResponseCode = fallbackConn.getResponseCode();
					  if (fallbackResponseCode == HttpURLConnection.HTTP_OK) {
						  BufferedReader fallbackReader = new BufferedReader(new InputStreamReader(fallbackConn.getInputStream()));
						  StringBuilder fallbackResponse = new StringBuilder();
						  String fallbackLine;
						  while ((fallbackLine = fallbackReader.readLine()) != null) {
							  fallbackResponse.append(fallbackLine);
						  }
						  fallbackReader.close();
						  
						  String fallbackJsonResponse = fallbackResponse.toString();
						  if (fallbackJsonResponse.contains("\"success\":true")) {
							  // Extract display_mode from response
							  if (fallbackJsonResponse.contains("\"display_mode\"")) {
								  int start = fallbackJsonResponse.indexOf("\"display_mode\":\"") + 16;
								  int end = fallbackJsonResponse.indexOf("\"", start);
								  if (start > 15 && end > start) {
									  String rawDisplayMode = fallbackJsonResponse.substring(start, end);
									  String normalized = rawDisplayMode.trim();
									  if (normalized.equalsIgnoreCase("hide") || normalized.equalsIgnoreCase("no")) {
										  displayMode = "hide";
									  } else {
										  displayMode = "show";
									  }
									  Log.d("MainActivity", "Fetched display_mode from database (developer app): " + rawDisplayMode + " -> normalized to: " + displayMode);
								  }
							  }
						  }
					  }
					  fallbackConn.disconnect();
				  }
			  } catch (Exception e) {
				  // If API call fails (no internet, timeout, etc.), use default "show"
				  Log.d("MainActivity", "Could not fetch topbar from database, using default 'show': " + e.getMessage());
			  }
			  
			  // Final topbar value to use
			  final String finalTopbar = displayMode;
			  
			  // Warm up SSL in background before opening the mini-app
			  warmUpSslForMiniappThenRun(appUrl, () -> {
				  Log.d("MainActivity", "Opening mini-app from FCM notification: " + appId + ", topbar: " + finalTopbar);
				  // Shorter delay when the main WebView already exists
				  final int delay = (getMainWebView() != null) ? 100 : 500;
				  Log.d("MainActivity", "Launching mini-app with delay: " + delay + "ms");
				  new Handler(Looper.getMainLooper()).postDelayed(() -> {
					  launchMiniAppFromUrl(appUrl, appName, finalTopbar);
				  }, delay);
			  });
		  }).start();
	  }
	  
	  /**
	   * For mini-app URLs, does an async HTTPS HEAD to the mini-app host before running onReady
	   * on the main thread. Non-mini-app URLs run onReady right away; failures are logged and
	   * onReady still runs.
	   */
	  private void warmUpSslForMiniappThenRun(String appUrl, Runnable onReady) {
		  if (appUrl == null || !appUrl.contains("miniapp.vendor.example")) {
			  new Handler(Looper.getMainLooper()).post(onReady);
			  return;
		  }
		  // The request runs on a new thread; onReady is posted to the main looper afterwards in
		  // every case, including non-https URLs and requests that throw.
		  new Thread(() -> {
			  try {
				  URL parsed = new URL(appUrl);
				  if ("https".equals(parsed.getProtocol())) {
					  String host = parsed.getHost();
					  // Only scheme and host are kept, so the warm-up goes to the host root rather
					  // than to the mini-app page.
					  String baseUrl = parsed.getProtocol() + "://" + host + "/";
					  HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl).openConnection();
					  if (conn instanceof HttpsURLConnection) {
						  HttpsURLConnection https = (HttpsURLConnection) conn;
						  // Applies the helper's hostname check for this host before connecting.
						  MiniappSslHelper.applyMiniappHostnameVerifier(https, host);
						  https.setConnectTimeout(8000);
						  conn.setReadTimeout(4000);
						  // HEAD asks for headers only; reading the response code completes the
						  // handshake and request without downloading a body.
						  conn.setRequestMethod("HEAD");
						  conn.connect();
						  conn.getResponseCode();
						  conn.disconnect();
					  }
				  }
			  } catch (Throwable t) {
				  Log.w("MainActivity", "SSL warm-up for miniapp failed (will try WebView anyway): " + t.getMessage());
			  }
			  new Handler(Looper.getMainLooper()).post(onReady);
		  }).start();
	  }
	  
	  /**
	   * Builds and starts the mini-app activity with language, theme and show/hide bar extras. It
	   * runs on the main thread from a posted handler, so each of the two getters waits its full
	   * 200 ms and returns the stored value.
	   */
	  private void launchMiniAppFromUrl(String appUrl, String appName, String topbarValue) {
		  try {
			  // Get language and theme from main app
			  String language = getLanguageFromMainApp();
			  String theme = getThemeColorFromMainApp();
			  
			  // If we got default values (en/light) and there is no main WebView, read from SharedPreferences directly
			  if (language.equals("en") && getMainWebView() == null) {
				  // Reached only with no WebView, where the getter already returned en; the stored
				  // lang is used instead, and an empty stored value keeps en.
				  SharedPreferences prefs = getSharedPreferences("UserData", MODE_PRIVATE);
				  String savedLanguage = prefs.getString("lang", "en");
				  if (!savedLanguage.isEmpty()) {
					  language = savedLanguage;
					  Log.d("MainActivity", "Using language from SharedPreferences: " + language);
				  }
			  }
			  
			  if (theme.equals("light") && getMainWebView() == null) {
				  SharedPreferences prefs = getSharedPreferences("UserData", MODE_PRIVATE);
				  String savedTheme = prefs.getString("theme_color", "light");
				  if (!savedTheme.isEmpty()) {
					  theme = savedTheme;
					  Log.d("MainActivity", "Using theme_color from SharedPreferences: " + theme);
				  }
			  }
			  
			  // Normalize showbar value - ensure it's either "show" or "hide"
			  String showbarValue = (topbarValue != null && !topbarValue.isEmpty()) ? topbarValue : "show";
			  // Case-insensitive: hide or no become hide; anything else, including a null or empty
			  // value, becomes show.
			  if ("hide".equalsIgnoreCase(showbarValue) || "no".equalsIgnoreCase(showbarValue)) {
				  showbarValue = "hide";
			  } else {
				  showbarValue = "show";
			  }
			  
			  // Launch in SecondaryWebViewActivity
			  Intent miniAppIntent = new Intent(this, SecondaryWebViewActivity.class);
			  miniAppIntent.putExtra("url", appUrl);
			  miniAppIntent.putExtra("title", appName != null ? appName : "Mini-App");
			  miniAppIntent.putExtra("showbar", showbarValue);
			  miniAppIntent.putExtra("language", language);
			  miniAppIntent.putExtra("theme_color", theme);
			  // The same flag pair as every other notification and deep-link launch in this class.
			  miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			  miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			  miniAppIntent.setData(android.net.Uri.parse("miniapp://" + appUrl.hashCode())); // Unique data for each app
			  Log.d("MainActivity", "About to launch mini-app: " + appName + ", showbar: " + showbarValue + ", language: " + language + ", theme: " + theme);
			  Log.d("MainActivity", "Intent URL: " + appUrl);
			  startActivity(miniAppIntent);
			  Log.d("MainActivity", "Mini-app launched successfully from notification: " + appName);
		  } catch (Exception e) {
			  // Launch errors are logged and shown to the user as a short toast carrying the
			  // exception message.
			  Log.e("MainActivity", "Error launching mini-app from notification", e);
			  // Show error toast to user
			  try {
				  Toast.makeText(this, "Failed to open mini-app: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			  } catch (Exception toastError) {
				  Log.e("MainActivity", "Failed to show error toast", toastError);
			  }
		  }
	  }
	  
	  /**
	   * Handles deep links from https://app.vendor.example/* and vendorapp://* to open mini-apps
	   * @param intent The intent containing the deep link data
	   * @return true if deep link was handled, false otherwise
	   */
	  private boolean handleDeepLink(Intent intent) {
		  if (intent == null) return false;
		  
		  // Handle deep links from Intent data - check both https and custom schemes
		  Uri data = intent.getData();
		  // Two link forms carry an encoded token that decryptAppId turns into an app id; the
		  // legacy custom-scheme form with host miniapp carries the app id in plain text. Any
		  // other scheme or host returns false.
		  if (data != null) {
			  String scheme = data.getScheme();
			  String host = data.getHost();
			  String path = data.getPath();
			  Log.d("MainActivity", "Deep link detected - scheme: " + scheme + ", host: " + host + ", path: " + path);
			  
			  // Handle https://app.vendor.example/* links
			  if ("https".equals(scheme) && "app.vendor.example".equals(host)) {
				  // Format: https://app.vendor.example/{token}
				  if (path != null && path.length() > 1) {
					  // The path starts with a slash, so length > 1 means at least one character
					  // after it.
					  String token = path.substring(1); // Remove leading /
					  
					  // Strip query and fragment parts
					  if (token.contains("?")) {
						  // getPath returns the decoded path, so an encoded ? or # can still
						  // appear here; everything from it onward is dropped.
						  token = token.split("\\?")[0];
					  }
					  if (token.contains("#")) {
						  token = token.split("#")[0];
					  }
					  
					  // Check if token is valid (not empty)
					  if (token != null && !token.isEmpty()) {
						  Log.d("MainActivity", "Processing HTTPS encrypted token: " + token);
						  // Everything after the first slash is the token, including any further
						  // slashes.
						  String appId = decryptAppId(token);
						  if (appId != null && !appId.isEmpty()) {
							  Log.d("MainActivity", "Successfully decrypted app_id from HTTPS: " + appId);
							  launchMiniApp(appId);
							  return true;
						  } else {
							  Log.e("MainActivity", "Failed to decrypt app_id from HTTPS token: " + token);
						  }
					  }
				  } else {
					  Log.w("MainActivity", "Empty or invalid path for https://app.vendor.example/ - path: " + path);
				  }
				  // An https link on this host never reaches the custom-scheme checks, even when
				  // decoding fails.
				  return false;
			  }
			  
			  // Handle vendorapp:// deep links
			  if ("vendorapp".equals(scheme)) {
				  if ("app".equals(host)) {
					  // Format: vendorapp://app/{token}
					  if (path != null && path.length() > 1) {
						  String token = path.substring(1); // Remove leading /
						  
						  // Strip query and fragment parts
						  if (token.contains("?")) {
							  token = token.split("\\?")[0];
						  }
						  if (token.contains("#")) {
							  token = token.split("#")[0];
						  }
						  
						  // Check if token is valid (not empty)
						  if (token != null && !token.isEmpty()) {
							  Log.d("MainActivity", "Processing encrypted token: " + token);
							  String appId = decryptAppId(token);
							  if (appId != null && !appId.isEmpty()) {
								  Log.d("MainActivity", "Successfully decrypted app_id: " + appId);
								  launchMiniApp(appId);
								  return true;
							  } else {
								  Log.e("MainActivity", "Failed to decrypt app_id from token: " + token);
							  }
						  }
					  } else {
						  Log.w("MainActivity", "Empty or invalid path for vendorapp://app/ - path: " + path);
					  }
				  } else if ("miniapp".equals(host)) {
					  // Legacy format: vendorapp://miniapp/{app_id}
					  if (path != null && path.length() > 1) {
						  // Legacy form: the path itself is the app id, with no decoding;
						  // launchMiniApp still refuses . and ..
						  String appId = path.substring(1); // Remove leading /
						  if (appId.contains("?")) {
							  appId = appId.split("\\?")[0];
						  }
						  if (appId.contains("#")) {
							  appId = appId.split("#")[0];
						  }
						  if (appId != null && !appId.isEmpty()) {
							  Log.d("MainActivity", "Legacy format detected, app_id: " + appId);
							  launchMiniApp(appId);
							  return true;
						  }
					  } else {
						  Log.w("MainActivity", "Empty or invalid path for vendorapp://miniapp/ - path: " + path);
					  }
				  } else {
					  Log.w("MainActivity", "Unknown host in deep link: " + host);
				  }
			  }
		  }
		  
		  return false;
	  }
	  
	  /**
	   * Decrypts the encrypted token to get the app_id
	   * Uses Base64URL decode followed by XOR with secret key
	   * @param encrypted The encrypted token (Base64URL encoded)
	   * @return The decrypted app_id, or null if decryption fails
	   */
	  private String decryptAppId(String encrypted) {
		  try {
			  // Base64URL to Base64
			  String base64 = encrypted.replace("-", "+").replace("_", "/");
			  
			  // Add padding if needed
			  int padding = (4 - base64.length() % 4) % 4;
			  // Base64 needs a length that is a multiple of 4. Example: a 10-character token gives
			  // (4 - 2) % 4 = 2 padding characters; a 12-character one gives (4 - 0) % 4 = 0, so
			  // none.
			  if (padding > 0) {
				  StringBuilder paddedBase64 = new StringBuilder(base64);
				  for (int i = 0; i < padding; i++) {
					  paddedBase64.append("=");
				  }
				  base64 = paddedBase64.toString();
			  }
			  
			  // Decode Base64
			  byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
			  // The decoded bytes are read as UTF-8 text, so the XOR below works on the resulting
			  // chars, not on the raw bytes.
			  String dataString = new String(decoded, StandardCharsets.UTF_8);
			  
			  // Secret key for XOR
			  String secretKey = "MINIAPP_XOR_KEY_PLACEHOLDER";
			  
			  // XOR decrypt
			  StringBuilder decrypted = new StringBuilder();
			  for (int i = 0; i < dataString.length(); i++) {
				  char c = dataString.charAt(i);
				  // The key repeats: char i uses key char i modulo the key length.
				  char k = secretKey.charAt(i % secretKey.length());
				  decrypted.append((char)(c ^ k));
			  }
			  
			  // Malformed Base64 throws and yields null; any decodable token yields some string,
			  // and callers only check that it is not empty.
			  return decrypted.toString();
		  } catch (Exception e) {
			  Log.e("MainActivity", "Error decrypting app_id: " + e.getMessage(), e);
			  return null;
		  }
	  }
	  
	  private void launchMiniApp(String appId) {
		  // Ids made only of dot segments are refused, since the id later becomes a path segment
		  // of the mini-app URL.
		  if (".".equals(appId) || "..".equals(appId)) {
			  Log.w("MainActivity", "Invalid app_id in deep link: " + appId);
			  return;
		  }
		  // Try to fetch app info, but if it fails, use defaults
		  fetchAppNameAndLaunch(appId);
	  }
	  
	  /**
	   * Decode Unicode escape sequences (\\uXXXX) in a string
	   */
	  public static String decodeUnicodeEscapes(String input) {
		  if (input == null) return null;
		  
		  StringBuilder result = new StringBuilder();
		  int i = 0;
		  while (i < input.length()) {
			  if (i + 5 < input.length() && input.charAt(i) == '\\' && input.charAt(i + 1) == 'u') {
				  // Found \\u sequence, decode it
				  try {
					  String hexCode = input.substring(i + 2, i + 6);
					  int codePoint = Integer.parseInt(hexCode, 16);
					  // Each escape maps to one UTF-16 char, so a surrogate pair written as two
					  // escapes decodes into its two halves in order.
					  result.append((char) codePoint);
					  i += 6; // Skip past the \\uXXXX
				  } catch (NumberFormatException e) {
					  // Not a valid Unicode escape, just append the character
					  result.append(input.charAt(i));
					  i++;
				  }
			  } else {
				  result.append(input.charAt(i));
				  i++;
			  }
		  }
		  return result.toString();
	  }
	  
	  /**
	   * Fetches app name/display_mode from API and launches the app
	   * Catches all errors and always launches the app (even if API fails)
	   */
	  private void fetchAppNameAndLaunch(String appId) {
		  // Like fetchTopbarAndLaunchMiniApp but for deep links: it also reads app_name, builds
		  // the mini-app URL from the id itself and launches without a TLS warm-up. Defaults are
		  // the id as name and show as mode.
		  new Thread(() -> {
			  String appName = appId; // Default to app_id
			  String displayMode = "show"; // Default to show
			  
			  try {
				  // Try to fetch app info from API (bypass cache with cache busting)
				  String encodedAppId = URLEncoder.encode(appId, StandardCharsets.UTF_8.name());
				  String apiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + encodedAppId + "&public=1&_time=" + System.currentTimeMillis();
				  URL url = new URL(apiUrl);
				  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				  conn.setRequestMethod("GET");
				  conn.setConnectTimeout(3000); // 3 seconds timeout
				  conn.setReadTimeout(3000);
				  
				  int responseCode = conn.getResponseCode();
				  boolean apiSuccess = false;
				  if (responseCode == HttpURLConnection.HTTP_OK) {
					  BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					  StringBuilder response = new StringBuilder();
					  String line;
					  while ((line = reader.readLine()) != null) {
						  response.append(line);
					  }
					  reader.close();
					  
					  String jsonResponse = response.toString();
					  if (jsonResponse.contains("\"success\":true")) {
						  // Extract app_name from JSON response
						  if (jsonResponse.contains("\"app_name\"")) {
							  // The key is 12 characters long, so start lands just after the
							  // opening quote of the value; a missing key makes start 11, which
							  // fails the start > 11 check.
							  int start = jsonResponse.indexOf("\"app_name\":\"") + 12;
							  int end = jsonResponse.indexOf("\"", start);
							  if (start > 11 && end > start) {
								  appName = decodeUnicodeEscapes(jsonResponse.substring(start, end));
								  Log.d("MainActivity", "Fetched app name: " + appName);
								  apiSuccess = true;
							  }
						  }
						  
						  // Extract display_mode from JSON response
						  if (jsonResponse.contains("\"display_mode\"")) {
							  int start = jsonResponse.indexOf("\"display_mode\":\"") + 16;
							  int end = jsonResponse.indexOf("\"", start);
							  if (start > 15 && end > start) {
								  // Unlike the notification path, the raw display_mode is passed
								  // on without normalizing it to show or hide.
								  displayMode = jsonResponse.substring(start, end);
								  Log.d("MainActivity", "Fetched display_mode: " + displayMode);
								  apiSuccess = true;
							  }
						  }
					  }
				  }
				  conn.disconnect();
				  
				  // If API call failed, try without public=1 as fallback (for developer portal apps)
				  if (!apiSuccess) {
					  // Either field read counts as success, so the second request runs only when
					  // neither name nor mode could be read from the first.
					  Log.d("MainActivity", "First API call failed, trying without public=1 for developer app");
					  String fallbackApiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + encodedAppId + "&_time=" + System.currentTimeMillis();
					  URL fallbackUrl = new URL(fallbackApiUrl);
					  HttpURLConnection fallbackConn = (HttpURLConnection) fallbackUrl.openConnection();
					  fallbackConn.setRequestMethod("GET");
					  fallbackConn.setConnectTimeout(3000);
					  fallbackConn.setReadTimeout(3000);
					  
					  int fallbackResponseCode = fallbackConn.getResponseCode();
					  if (fallbackResponseCode == HttpURLConnection.HTTP_OK) {
						  BufferedReader fallbackReader = new BufferedReader(new InputStreamReader(fallbackConn.getInputStream()));
						  StringBuilder fallbackResponse = new StringBuilder();
						  String fallbackLine;
						  while ((fallbackLine = fallbackReader.readLine()) != null) {
							  fallbackResponse.append(fallbackLine);
						  }
						  fallbackReader.close();
						  
						  String fallbackJsonResponse = fallbackResponse.toString();
						  if (fallbackJsonResponse.contains("\"success\":true")) {
							  // Extract app_name from JSON response
							  if (fallbackJsonResponse.contains("\"app_name\"")) {
								  int start = fallbackJsonResponse.indexOf("\"app_name\":\"") + 12;
								  int end = fallbackJsonResponse.indexOf("\"", start);
								  if (start > 11 && end > start) {
									  appName = decodeUnicodeEscapes(fallbackJsonResponse.substring(start, end));
									  Log.d("MainActivity", "Fetched app name (developer app): " + appName);
								  }
							  }
							  
							  // Extract display_mode from JSON response
							  if (fallbackJsonResponse.contains("\"display_mode\"")) {
								  int start = fallbackJsonResponse.indexOf("\"display_mode\":\"") + 16;
								  int end = fallbackJsonResponse.indexOf("\"", start);
								  if (start > 15 && end > start) {
									  displayMode = fallbackJsonResponse.substring(start, end);
									  Log.d("MainActivity", "Fetched display_mode (developer app): " + displayMode);
								  }
							  }
						  }
					  }
					  fallbackConn.disconnect();
				  }
			  } catch (Exception e) {
				  // If API call fails (no internet, timeout, etc.), use defaults
				  Log.d("MainActivity", "Could not fetch app info, using defaults: " + e.getMessage());
			  }
			  
			  // Launch app on UI thread (ALWAYS happens, even if API failed)
			  final String finalAppName = appName;
			  final String finalDisplayMode = displayMode;
			  // Posted to the main thread, so the language and theme getters below each wait out
			  // their 200 ms and read the stored values.
			  new Handler(Looper.getMainLooper()).post(() -> {
				  try {
					  // Get language and theme from main app
					  String language = getLanguageFromMainApp();
					  String theme = getThemeColorFromMainApp();
					  
					  // The URL is built from the id, encoded as one path segment, with the
					  // current time as the query string so caches do not serve an old page.
					  String appUrl = "https://miniapp.vendor.example/" + Uri.encode(appId) + "/index.html?" + System.currentTimeMillis();
					  Log.d("MainActivity", "Launching mini-app: " + appId + " (" + finalAppName + ") with display_mode: " + finalDisplayMode);
					  Log.d("MainActivity", "Language: " + language + ", Theme: " + theme);
					  
					  // Launch in SecondaryWebViewActivity
					  Intent miniAppIntent = new Intent(MainActivity.this, SecondaryWebViewActivity.class);
					  miniAppIntent.putExtra("url", appUrl);
					  miniAppIntent.putExtra("title", finalAppName);
					  miniAppIntent.putExtra("showbar", finalDisplayMode);
					  miniAppIntent.putExtra("language", language);
					  miniAppIntent.putExtra("theme_color", theme);
					  miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					  miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					  miniAppIntent.setData(android.net.Uri.parse("miniapp://" + appUrl.hashCode())); // Unique data for each app
					  startActivity(miniAppIntent);
					  Log.d("MainActivity", "Mini-app launched successfully");
				  } catch (Exception e) {
					  Log.e("MainActivity", "Error launching mini-app: " + appId, e);
				  }
			  });
		  }).start();
	  }

	  /** Called by native Java when mobile file access stops. */
	  public static void notifyMobileFileAccessStopped(Context context, String sessionId) {
		  // With the activity as context the page is told directly on the UI thread; otherwise a
		  // new intent carrying mobile_file_access_stopped brings up MainActivity, and
		  // handleFCMNotificationIntentInternal delivers the same notice.
		  if (context instanceof MainActivity) {
			  final MainActivity activity = (MainActivity) context;
			  activity.runOnUiThread(() -> activity.injectMobileFileAccessStoppedJs(sessionId));
		  } else {
			  Intent intent = new Intent(context, MainActivity.class);
			  intent.putExtra("session_id", sessionId != null ? sessionId : "");
			  intent.putExtra("mobile_file_access_stopped", "true");
			  // CLEAR_TOP reuses a running MainActivity, which then receives the intent in
			  // onNewIntent; NEW_TASK is needed to start an activity from a non-activity context.
			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			  context.startActivity(intent);
		  }
	  }

	  private void injectMobileFileAccessStoppedJs(String sessionId) {
		  // Skipped silently without a WebView; nothing is kept for later.
		  if (appView == null || appView.getView() == null) return;
		  WebView webView = (WebView) appView.getView();
		  if (webView == null) return;
		  // Same escaping as notifyMobileFileNativeSessionEnded, so the id can sit inside single
		  // quotes.
		  String escaped = sessionId != null ? sessionId.replace("\\", "\\\\").replace("'", "\\'") : "";
		  String js = "if(typeof window.handleMobileFileAccessStopFromNative==='function'){window.handleMobileFileAccessStopFromNative('" + escaped + "');}";
		  webView.evaluateJavascript(js, null);
	  }

	  /** Asks the WebView to open the pending mobile file access popup from a notification, if any. */
	  private void openMobileFileAccessFromNotificationIfReady() {
		  // The injected JS calls getPendingMobileFileAccessIntent only when the page handler also
		  // exists, so the request stays pending until both sides are ready.
		  runOnUiThread(() -> {
			  WebView webView = getMainWebView();
			  if (webView == null) return;
			  String js = "try{if(window.MainActivity&&typeof window.MainActivity.getPendingMobileFileAccessIntent==='function'&&typeof handlePendingMobileFileAccessFromNotification==='function'){var j=window.MainActivity.getPendingMobileFileAccessIntent();if(j&&j.length>0)handlePendingMobileFileAccessFromNotification(JSON.parse(j));}}catch(e){console.warn('openMobileFileAccessFromNotification',e);}";
			  webView.evaluateJavascript(js, null);
			  Log.d("MainActivity", "Injected openMobileFileAccessFromNotification JS");
		  });
	  }

    /**
     * Passes the phone permission result to the page's window.onPhonePermissionResult callback.
     */
    private void notifyPhonePermissionResult(boolean granted) {
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView != null) {
                // String.format prints the Boolean as true or false, giving a valid JS literal.
                webView.evaluateJavascript(String.format(
                    "if(typeof window.onPhonePermissionResult === 'function'){ window.onPhonePermissionResult(%s); }",
                    Boolean.valueOf(granted)), null);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as after a cancelled dialog, counts as denied.
        if (requestCode == PHONE_PERMISSION_REQUEST_CODE) {
            boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            notifyPhonePermissionResult(granted);
            return;
        }
        if (requestCode == POST_NOTIFICATIONS_REQUEST_CODE) {
            boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.d("MainActivity",
                "POST_NOTIFICATIONS " + (granted ? "granted" : "denied"));
        }
    }

    /**
     * Add JavaScript interfaces to WebView
     * Must be called on UI thread
     */
    private void ensureJavaScriptInterfaces() {
        // Callable from any thread: the work runs through runOnUiThread, which runs it inline when
        // already on the UI thread.
        runOnUiThread(() -> {
            if (appView == null || appView.getView() == null) {
                Log.w("MainActivity", "appView or getView() is null, cannot add interfaces");
                return;
            }
            
            WebView webView = (WebView) appView.getView();
            if (webView != null) {
                try {
                    // Create interface instances if needed
                    if (notificationInterface == null) {
                        // Missing interface objects are recreated, which also covers calls made
                        // before onCreate assigned them.
                        notificationInterface = new NotificationInterface(this);
                    }
                    if (imageViewerInterface == null) {
                        imageViewerInterface = new ImageViewerInterface(this);
                    }
                    if (mainActivityInterface == null) {
                        mainActivityInterface = new MainActivityInterface();
                        Log.d("MainActivity", "Created new MainActivityInterface instance");
                    }
                    
                    // Disable overscroll
                    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                    
                    // Add/re-add interfaces (addJavascriptInterface can be called multiple times)
                    webView.addJavascriptInterface(new AudioRoutingInterface(this), "AtlayoInterface");
                    // Adding under an existing name replaces the earlier object; new objects
                    // become visible to the page only after its next load.
                    webView.addJavascriptInterface(new AudioRoutingInterface(this), "AndroidInterface");
                    webView.addJavascriptInterface(new DataSyncInterface(this), "DataSyncBridge");
                    webView.addJavascriptInterface(getMobileFileBridge(), "MobileFileBridge");
                    webView.addJavascriptInterface(notificationInterface, "NotificationInterface");
                    webView.addJavascriptInterface(mainActivityInterface, "MainActivity");
                    webView.addJavascriptInterface(imageViewerInterface, "ImageViewerInterface");
                    Log.d("MainActivity", "JavaScript interfaces ensured/added to WebView");
                    Log.d("MainActivity", "MainActivity interface registered with instance: " + (mainActivityInterface != null ? "YES" : "NO"));
                    
                    // Verify the interface was actually added
                    if (webView != null) {
                        String currentUrl = webView.getUrl();
                        Log.d("MainActivity", "WebView URL: " + currentUrl);
                        
                        // Only start verification if not already in progress or succeeded
                        if (!interfaceVerificationInProgress && !interfaceVerificationSucceeded) {
                            // At most one verification loop runs at a time; the flag is cleared
                            // when the loop succeeds or gives up.
                            interfaceVerificationInProgress = true;
                            verifyInterfaceWithRetry(webView, 0);
                        } else if (interfaceVerificationSucceeded) {
                            Log.d("MainActivity", "Interface verification already succeeded, skipping");
                        }
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "Error ensuring JavaScript interfaces", e);
                }
            } else {
                Log.w("MainActivity", "WebView is null, cannot add interfaces");
            }
        });
    }
    
    /**
     * Verify interface with timing based on page load state
     * Uses linear backoff: 300ms, 700ms, 1100ms
     */
    private void verifyInterfaceWithRetry(android.webkit.WebView webView, int attempt) {
        if (webView == null) {
            interfaceVerificationInProgress = false;
            return;
        }
        
        // Linear backoff starting at 300ms
        long delay = 300 + (attempt * 400);
        
        // Attempts 0, 1 and 2 run; the call with attempt 3 stops, clears the in-progress flag and
        // shows a restart toast.
        if (attempt >= 3) {
            // After 3 attempts, give up
            Log.w("MainActivity", "Interface verification failed after 3 attempts");
            interfaceVerificationInProgress = false;
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this, "Failed to initialize app interface. Please restart the app.", Toast.LENGTH_LONG).show();
            });
            return;
        }
        
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Check if page is loaded
            String currentUrl = webView.getUrl();
            // No real page yet, so this attempt is used up without running any JS.
            if (currentUrl == null || currentUrl.isEmpty() || currentUrl.equals("about:blank")) {
                Log.d("MainActivity", "Page not loaded yet (URL: " + currentUrl + "), retrying verification (attempt " + (attempt + 1) + "/3)");
                verifyInterfaceWithRetry(webView, attempt + 1);
                return;
            }
            
            // Page has a URL; wait for the document to be ready (the last attempt verifies regardless)
            webView.evaluateJavascript("document.readyState", state -> {
                String stateStr = (state != null) ? state.replaceAll("^\"|\"$", "") : "";
                // Attempts 0 and 1 wait for an interactive or complete document; attempt 2
                // verifies whatever the state.
                if (!"complete".equals(stateStr) && !"interactive".equals(stateStr) && attempt < 2) {
                    Log.d("MainActivity", "Page not ready yet (state: " + stateStr + "), retrying verification");
                    verifyInterfaceWithRetry(webView, attempt + 1);
                    return;
                }
                performInterfaceVerification(webView, attempt);
            });
        }, delay);
    }

    /**
     * Checks in the page whether the MainActivity interface is present and retries if it is not.
     */
    private void performInterfaceVerification(android.webkit.WebView webView, int attempt) {
        // Asks the page whether window.MainActivity exists and whether it exposes
        // restoreMiniAppPermissionFromCloud, and logs what it finds to the page console.
        webView.evaluateJavascript(
            "(function() {" +
            " console.log('=== Interface Verification (attempt " + (attempt + 1) + ") ===');" +
            " console.log('  typeof MainActivity:', typeof MainActivity);" +
            " console.log('  typeof window.MainActivity:', typeof window.MainActivity);" +
            " if(typeof MainActivity !== 'undefined') {" +
            "   console.log('  MainActivity methods:', Object.keys(MainActivity));" +
            "   if(typeof MainActivity.restoreMiniAppPermissionFromCloud === 'function') {" +
            "     console.log('  MainActivity.restoreMiniAppPermissionFromCloud: EXISTS');" +
            "     console.log('  Interface verification: SUCCESS');" +
            "     return 'available';" +
            "   } else {" +
            "     console.log('  MainActivity.restoreMiniAppPermissionFromCloud: NOT FOUND');" +
            "     return 'partial';" +
            "   }" +
            " } else {" +
            "   console.error('  MainActivity is UNDEFINED - interface registration failed!');" +
            "   console.log('  Will retry verification...');" +
            "   return 'unavailable';" +
            " }" +
            " })()",
            result -> {
                // The answer arrives as a JSON string, so surrounding quotes are stripped before
                // comparing.
                String resultStr = (result != null) ? result.replaceAll("^\"|\"$", "") : "";
                boolean isAvailable = "available".equals(resultStr);
                boolean isPartial = "partial".equals(resultStr);
                
                Log.d("MainActivity", "Verification result: '" + resultStr + "' (raw: " + result + ")");
                
                // Both available and partial end the loop as a success; only unavailable leads to
                // another attempt.
                if (isAvailable) {
                    Log.d("MainActivity", "Interface verification successful on attempt " + (attempt + 1));
                    interfaceVerificationInProgress = false;
                    interfaceVerificationSucceeded = true;
                } else if (isPartial) {
                    Log.d("MainActivity", "Interface partially available on attempt " + (attempt + 1));
                    interfaceVerificationInProgress = false;
                    interfaceVerificationSucceeded = true;
                } else {
                    Log.d("MainActivity", "Interface not available yet (result: '" + resultStr + "'), retrying (attempt " + (attempt + 1) + "/3)");
                    // Re-add interfaces and retry
                    ensureJavaScriptInterfaces();
                    // Bridges are re-added before the next attempt; because the in-progress flag
                    // is still set, that re-add does not start a second loop.
                    verifyInterfaceWithRetry(webView, attempt + 1);
                }
            }
        );
    }
    
    /**
     * Inject JavaScript to verify interfaces are available
     */
    private void injectInterfaceVerification() {
        // Logging only: writes which bridges exist to the page console and changes no state.
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView != null) {
                webView.evaluateJavascript(
                    "console.log('=== Interface Verification ==='); " +
                    "console.log('MainActivity:', typeof MainActivity !== 'undefined' ? 'EXISTS' : 'NOT FOUND'); " +
                    "console.log('window.MainActivity:', typeof window.MainActivity !== 'undefined' ? 'EXISTS' : 'NOT FOUND'); " +
                    "console.log('ImageViewerInterface:', typeof ImageViewerInterface !== 'undefined' ? 'EXISTS' : 'NOT FOUND'); " +
                    "if(typeof MainActivity !== 'undefined') {" +
                    "   console.log('MainActivity methods:', Object.keys(MainActivity));" +
                    " }",
                    null
                );
            }
        });
    }
    
    /**
     * Inject JavaScript handler that runs on page load to ensure interfaces
     */
    private void injectPageLoadInterfaceHandler() {
        // Injects a page-side watcher that, while MainActivity is undefined, asks the audio bridge
        // to re-add interfaces and checks again every 300 ms; if the page is still loading it
        // waits for DOMContentLoaded or load first.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebView webView = getMainWebView();
            if (webView != null) {
                // JavaScript that checks and re-adds interfaces if missing
                String fixScript = "(function() {" +
                        " function ensureInterfacesAfterLoad() {" +
                        "   if(typeof MainActivity === 'undefined') {" +
                        "     var __ar = window.AtlayoInterface || window.AndroidInterface;" +
                        "     if(__ar) { try { __ar.requestInterfaceReAdd(); } catch(e) {} }" +
                        "     setTimeout(ensureInterfacesAfterLoad, 300);" +
                        "   }" +
                        " }" +
                        " if(document.readyState === 'complete' || document.readyState === 'interactive') {" +
                        "   ensureInterfacesAfterLoad();" +
                        " } else {" +
                        "   document.addEventListener('DOMContentLoaded', ensureInterfacesAfterLoad);" +
                        "   window.addEventListener('load', ensureInterfacesAfterLoad);" +
                        " }" +
                        " })();";
                
                webView.evaluateJavascript(fixScript, null);

                // Native side re-adds bridges after 800 ms and offers a pending file request again
                // at 800 ms and 2200 ms.
                new Handler(Looper.getMainLooper()).postDelayed(this::ensureJavaScriptInterfaces, 800);
                new Handler(Looper.getMainLooper()).postDelayed(this::openMobileFileAccessFromNotificationIfReady, 800);
                new Handler(Looper.getMainLooper()).postDelayed(this::openMobileFileAccessFromNotificationIfReady, 2200);
            }
        });
    }

    /** JS bridge: {@code window.AtlayoInterface} */
    public static class AudioRoutingInterface {
        private final MainActivity activity;

        public AudioRoutingInterface(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void requestInterfaceReAdd() {
            // Bridge methods run on a WebView background thread, so each one moves to the UI
            // thread before touching the activity.
            activity.runOnUiThread(() -> {
                android.util.Log.d("AudioRouting", "Interface re-add requested from JavaScript");
                activity.ensureJavaScriptInterfaces();
            });
        }

        @JavascriptInterface
        public void setSpeakerMode(boolean enabled) {
            activity.runOnUiThread(() -> activity.applyAudioSpeakerMode(enabled));
        }

        @JavascriptInterface
        public void setEarpieceMode() {
            activity.runOnUiThread(activity::applyAudioEarpieceMode);
        }

        @JavascriptInterface
        public void releaseVoipAudioSession() {
            activity.runOnUiThread(activity::releaseVoipAudioSession);
        }
    }

    /** Hands a pending Atlayo Identity login intent to the page's handler, if both sides are ready. */
    private void openAtlayoIdentityLoginFromNotificationIfReady() {
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView == null) {
                return;
            }
            webView.evaluateJavascript(
                "try{if(window.MainActivity&&typeof window.MainActivity.getPendingAtlayoIdentityLoginIntent==='function'&&typeof handlePendingAtlayoIdentityLoginFromNotification==='function'){var j=window.MainActivity.getPendingAtlayoIdentityLoginIntent();if(j&&j.length>0)handlePendingAtlayoIdentityLoginFromNotification(JSON.parse(j));}}catch(e){console.warn('openAtlayoIdentityLoginFromNotification',e);}",
                null);
            Log.d("MainActivity", "Injected openAtlayoIdentityLoginFromNotification JS");
        });
    }

    /**
     * Debounced retry: the runnable is made once and reused, and the scheduled flag drops repeat
     * requests until it has run.
     */
    private void scheduleVoipAudioFocusRetry() {
        if (voipAudioFocusRetryRunnable == null) {
            voipAudioFocusRetryRunnable = () -> {
                voipAudioFocusRetryScheduled = false;
                requestVoipAudioFocusIfNeeded();
            };
        }
        if (voipAudioFocusRetryScheduled) return;
        voipAudioFocusRetryScheduled = true;
        // Removing first keeps at most one copy in the handler queue.
        voipAudioFocusHandler.removeCallbacks(voipAudioFocusRetryRunnable);
        // Asks for focus again 300 ms later.
        voipAudioFocusHandler.postDelayed(voipAudioFocusRetryRunnable, 300);
    }

    /**
     * Asks for transient voice-call focus unless focus is already held or there is no audio
     * manager.
     */
    private void requestVoipAudioFocusIfNeeded() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || voipAudioFocusHeld) {
            return;
        }
        // The listener is created once and reused by both API paths and by abandonAudioFocus on
        // older devices.
        if (voipAudioFocusListener == null) {
            voipAudioFocusListener = focusChange -> {
                android.util.Log.d("AudioRouting", "onAudioFocusChange: " + focusChange);
                // Any loss, even a duckable one, marks focus as not held and schedules a new
                // request.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    voipAudioFocusHeld = false;
                    scheduleVoipAudioFocusRetry();
                }
            };
        }
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            // A new request object is built on each ask and the latest is kept so
            // releaseVoipAudioSession can abandon it; delayed gain is allowed.
            voipAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(voipAudioFocusListener)
                .build();
            result = audioManager.requestAudioFocus(voipAudioFocusRequest);
        } else {
            // Before API 26 the listener-based call targets the voice-call stream.
            result = audioManager.requestAudioFocus(
                voipAudioFocusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // Only AUDIOFOCUS_REQUEST_GRANTED counts; a failed or delayed answer leaves focus unheld,
        // so the next routing call asks again.
        voipAudioFocusHeld = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        android.util.Log.d("AudioRouting", "requestVoipAudioFocus result=" + result + " held=" + voipAudioFocusHeld);
    }

    /**
     * Ends VoIP audio: cancels any queued retry, abandons focus if held, and puts the audio
     * manager back to normal mode with the speaker off. Focus is marked unheld even if a step
     * throws.
     */
    public void releaseVoipAudioSession() {
        if (voipAudioFocusRetryRunnable != null) {
            voipAudioFocusHandler.removeCallbacks(voipAudioFocusRetryRunnable);
        }
        voipAudioFocusRetryScheduled = false;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (voipAudioFocusHeld) {
                    // Uses the request object on API 26+; otherwise, or when no request was kept,
                    // abandons focus by listener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && voipAudioFocusRequest != null) {
                        audioManager.abandonAudioFocusRequest(voipAudioFocusRequest);
                        voipAudioFocusRequest = null;
                    } else if (voipAudioFocusListener != null) {
                        audioManager.abandonAudioFocus(voipAudioFocusListener);
                    }
                }
                voipAudioFocusHeld = false;
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            android.util.Log.e("AudioRouting", "Error releasing VoIP audio", e);
        } finally {
            voipAudioFocusHeld = false;
        }
        android.util.Log.d("AudioRouting", "releaseVoipAudioSession done");
    }

    private void setSpeakerphoneOn(boolean on) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Takes focus first, then switches to communication mode before choosing speaker or earpiece;
     * errors are logged.
     */
    public void applyAudioSpeakerMode(boolean useSpeaker) {
        try {
            requestVoipAudioFocusIfNeeded();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                setSpeakerphoneOn(useSpeaker);
                android.util.Log.d("AudioRouting", "Speaker mode set to: " + useSpeaker);
            }
        } catch (Exception e) {
            android.util.Log.e("AudioRouting", "Error setting speaker mode", e);
        }
    }

    /**
     * Same as speaker mode with the speakerphone forced off.
     */
    public void applyAudioEarpieceMode() {
        try {
            requestVoipAudioFocusIfNeeded();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                setSpeakerphoneOn(false);
                android.util.Log.d("AudioRouting", "Earpiece mode enabled");
            }
        } catch (Exception e) {
            android.util.Log.e("AudioRouting", "Error setting earpiece mode", e);
        }
    }

    /**
     * JavaScript interface for showing notifications
     */
    public static class NotificationInterface {
        /**
         * Every bridge method needs the activity, either to reach the UI thread or as a Context.
         */
        private final MainActivity activity;

        public NotificationInterface(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void showNotification(String notificationJson) {
            // Run on UI thread since we're creating notifications
            activity.runOnUiThread(() -> {
                try {
                    // The page passes a JSON object; malformed JSON throws and is only logged.
                    JSONObject notificationData = new JSONObject(notificationJson);

                    // Extract notification data
                    String title = decodeUnicodeEscapes(notificationData.optString("title", "Notification"));
                    // text wins over body, and both default to empty.
                    String body = notificationData.optString("text", notificationData.optString("body", ""));
                    String appId = notificationData.optString("app_id", "");
                    String appName = decodeUnicodeEscapes(notificationData.optString("app_name", appId));
                    String appUrl = notificationData.optString("app_url", "");
                    
                    // Notification ID from "id", falling back to the current time
                    int notificationId = notificationData.optInt("id", (int) System.currentTimeMillis());

                    // The id read above falls back to the current time cast to int, so such
                    // notifications normally get a new id each time and the value can be negative;
                    // a repeated id replaces the earlier notification.
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager == null) {
                        Log.e("NotificationInterface", "NotificationManager is null");
                        return;
                    }

                    // The channel id comes from NotificationSoundHelper, and on API 26+ the helper
                    // makes sure that channel is ready before posting.
                    String channelId = NotificationSoundHelper.getActiveMiniappChannelId(activity);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationSoundHelper.ensureChannelReady(activity, channelId);
                    }

                    // Create intent to open MainActivity and load the miniapp
                    Intent intent = new Intent(activity, MainActivity.class);
                    // Only notifications with an app_url get mini-app extras; without one, a tap
                    // just opens MainActivity.
                    if (!appUrl.isEmpty()) {
                        intent.putExtra("miniapp_url", appUrl);
                        intent.putExtra("miniapp_name", appName);
                        intent.putExtra("miniapp_id", appId);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    
                    // Using the notification id as the request code keeps one PendingIntent per
                    // notification, so FLAG_UPDATE_CURRENT does not overwrite the extras of
                    // another notification's tap intent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                        activity, 
                        notificationId, 
                        intent, 
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

                    // Build notification without the large icon first so it shows immediately
                    android.app.Notification.Builder builder;
                    // The first post has no large icon so it appears at once; the icon version is
                    // posted later under the same id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder = new android.app.Notification.Builder(activity, channelId);
                    } else {
                        builder = new android.app.Notification.Builder(activity);
                    }

                    // Parse accent color from notification data, or use default
                    String notificationColor = notificationData.optString("color", "");
                    int accentColor;
                    if (!notificationColor.isEmpty()) {
                        // Try to parse color string (e.g., "#ff0000" or "ff0000")
                        try {
                            String colorStr = notificationColor.trim();
                            // A missing # is added. Example: ff0000 becomes #ff0000; a value
                            // parseColor rejects falls back to the notification_accent color.
                            if (!colorStr.startsWith("#")) {
                                colorStr = "#" + colorStr;
                            }
                            accentColor = Color.parseColor(colorStr);
                        } catch (Exception e) {
                            accentColor = ContextCompat.getColor(activity, R.color.notification_accent);
                        }
                    } else {
                        accentColor = ContextCompat.getColor(activity, R.color.notification_accent);
                    }

                    // Configure notification with color and small icon
                    builder
                        .setColor(accentColor)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.drawable.ic_notification_palm)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                    
                    // Default priority
                    builder.setPriority(android.app.Notification.PRIORITY_DEFAULT);

                    // Add sound if enabled (default to true if not specified)
                    boolean sound = notificationData.optBoolean("sound", true);
                    // On API 26+ sound comes from the channel, so the per-notification default
                    // sound is set only on older versions.
                    if (sound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
                    }

                    // Add vibration if enabled (default to true if not specified)
                    boolean vibrate = notificationData.optBoolean("vibrate", true);
                    if (vibrate) {
                        // setDefaults replaces the earlier value instead of adding to it, so the
                        // sound bit is OR-ed back in here; without it, enabling vibration would
                        // drop the sound set just above.
                        builder.setDefaults(android.app.Notification.DEFAULT_VIBRATE | (sound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? android.app.Notification.DEFAULT_SOUND : 0));
                    }

                    // Same ID replaces an earlier notification with that ID
                    notificationManager.notify(notificationId, builder.build());
                    Log.d("NotificationInterface", "Notification displayed: " + title);

                    // If we have an appId, try to fetch and set notification icon asynchronously
                    if (!appId.isEmpty()) {
                        // Only app notifications look for an icon; the lookup and download happen
                        // on a worker thread.
                        fetchAndSetNotificationIconForMainActivity(appId, notificationId, notificationManager, channelId, builder, pendingIntent, title, body, notificationData);
                    }
                } catch (Exception e) {
                    Log.e("NotificationInterface", "Error showing notification: " + e.getMessage(), e);
                }
            });
        }

        /**
         * Fetch notification icon from API and update notification when icon is available
         * Runs in a background thread
         */
        private void fetchAndSetNotificationIconForMainActivity(String appId, int notificationId, NotificationManager notificationManager, 
                                                                 String channelId, android.app.Notification.Builder builder, 
                                                                 PendingIntent pendingIntent, String title, String body, JSONObject notificationData) {
            // Run in background thread to fetch icon
            new Thread(() -> {
                // Looks for an icon URL in icon_url, app_icon and icon, then asks the API;
                // downloads the image and reposts the notification with it as large icon. Any
                // failure leaves the first notification as it is.
                try {
                    String iconUrl = notificationData.optString("icon_url", "");
                    if (iconUrl.isEmpty()) {
                        iconUrl = notificationData.optString("app_icon", "");
                    }
                    if (iconUrl.isEmpty()) {
                        iconUrl = notificationData.optString("icon", "");
                    }

                    // If no icon URL in notification, try fetching from API
                    if (iconUrl == null || iconUrl.isEmpty()) {
                        iconUrl = fetchIconUrlFromAPIForMainActivity(appId);
                    }

                    if (iconUrl != null && !iconUrl.isEmpty()) {
                        // Download icon in background
                        Bitmap icon = downloadImageForMainActivity(iconUrl);

                        // Rebuilt from scratch with the same values plus the large icon;
                        // setOnlyAlertOnce keeps the replacement from sounding or vibrating again.
                        if (icon != null) {
                            // Update notification with icon on UI thread
                            activity.runOnUiThread(() -> {
                                try {
                                    android.app.Notification.Builder updatedBuilder;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        updatedBuilder = new android.app.Notification.Builder(activity, channelId);
                                    } else {
                                        updatedBuilder = new android.app.Notification.Builder(activity);
                                    }

                                    // Parse accent color from notification data, or use default
                                    String notificationColor = notificationData.optString("color", "");
                                    int accentColor;
                                    if (!notificationColor.isEmpty()) {
                                        try {
                                            String colorStr = notificationColor.trim();
                                            if (!colorStr.startsWith("#")) {
                                                colorStr = "#" + colorStr;
                                            }
                                            accentColor = Color.parseColor(colorStr);
                                        } catch (Exception e) {
                                            accentColor = ContextCompat.getColor(activity, R.color.notification_accent);
                                        }
                                    } else {
                                        accentColor = ContextCompat.getColor(activity, R.color.notification_accent);
                                    }

                                    updatedBuilder
                                        .setColor(accentColor)
                                        .setContentTitle(title)
                                        .setContentText(body)
                                        .setSmallIcon(R.drawable.ic_notification_palm)
                                        .setLargeIcon(icon)
                                        .setOnlyAlertOnce(true)
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true);
                                    
                                    // Default priority
                                    updatedBuilder.setPriority(android.app.Notification.PRIORITY_DEFAULT);

                                    // Add sound if enabled
                                    boolean sound = notificationData.optBoolean("sound", true);
                                    if (sound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        updatedBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
                                    }

                                    // Add vibration if enabled
                                    boolean vibrate = notificationData.optBoolean("vibrate", true);
                                    if (vibrate) {
                                        updatedBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
                                    }

                                    // Same id, so the icon version replaces the one already shown.
                                    notificationManager.notify(notificationId, updatedBuilder.build());
                                } catch (Exception e) {
                                    Log.e("NotificationInterface", "Error updating notification with icon", e);
                                }
                            });
                        } else {
                            Log.d("NotificationInterface", "Could not download icon from URL: " + iconUrl);
                        }
                    } else {
                        Log.d("NotificationInterface", "No icon URL found for app: " + appId);
                    }
                } catch (Exception e) {
                    Log.e("NotificationInterface", "Error fetching notification icon", e);
                }
            }).start();
        }

        /**
         * Fetch icon URL from API for a given app ID
         */
        private String fetchIconUrlFromAPIForMainActivity(String appId) {
            // Same two-step lookup as the launch paths (public listing, then without public=1) but
            // with 2 s timeouts; returns the first icon_url found, or null.
            try {
                // First try with public=1
                String apiUrl = "https://apps.example/developer_portal/api/apps/get.php?app_id=" + URLEncoder.encode(appId, "UTF-8") + "&public=1&_time=" + System.currentTimeMillis();
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    } catch (IOException e) {
                        // The connection is closed before rethrowing, and the outer catch then
                        // returns null.
                        conn.disconnect();
                        throw e;
                    }

                    // Parse JSON to extract icon_url
                    String jsonResponse = response.toString();
                    if (jsonResponse.contains("\"success\":true") && jsonResponse.contains("\"icon_url\"")) {
                        // The key icon_url with its quotes and colon is 12 characters, so start
                        // lands on the value; a missing key gives 11, which the check rejects.
                        int iconUrlStart = jsonResponse.indexOf("\"icon_url\":\"") + 12;
                        int iconUrlEnd = jsonResponse.indexOf("\"", iconUrlStart);

                        if (iconUrlStart > 11 && iconUrlEnd > iconUrlStart) {
                            String iconUrl = jsonResponse.substring(iconUrlStart, iconUrlEnd);
                            // Convert relative URL to full URL
                            if (iconUrl.startsWith("/")) {
                                // Relative URLs are made absolute on the icon host: /img/a.png
                                // keeps its leading slash, while img/a.png gets one added.
                                iconUrl = "https://apps.example" + iconUrl;
                            } else if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                                iconUrl = "https://apps.example/" + iconUrl;
                            }
                            Log.d("NotificationInterface", "Fetched icon_url from API: " + iconUrl);
                            conn.disconnect();
                            return iconUrl;
                        }
                    }
                }
                // Reached when the first response was not 200 or held no usable icon_url.
                conn.disconnect();

                // If first call failed, try without public=1 (might be a developer app)
                Log.d("NotificationInterface", "First API call failed, trying without public=1 for developer app");
                String apiUrlPrivate = "https://apps.example/developer_portal/api/apps/get.php?app_id=" + URLEncoder.encode(appId, "UTF-8") + "&_time=" + System.currentTimeMillis();
                URL urlPrivate = new URL(apiUrlPrivate);
                HttpURLConnection connPrivate = (HttpURLConnection) urlPrivate.openConnection();
                connPrivate.setRequestMethod("GET");
                connPrivate.setConnectTimeout(2000);
                connPrivate.setReadTimeout(2000);

                if (connPrivate.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connPrivate.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    } catch (IOException e) {
                        connPrivate.disconnect();
                        throw e;
                    }

                    // Parse JSON to extract icon_url
                    String jsonResponse = response.toString();
                    if (jsonResponse.contains("\"success\":true") && jsonResponse.contains("\"icon_url\"")) {
                        int iconUrlStart = jsonResponse.indexOf("\"icon_url\":\"") + 12;
                        int iconUrlEnd = jsonResponse.indexOf("\"", iconUrlStart);

                        if (iconUrlStart > 11 && iconUrlEnd > iconUrlStart) {
                            String iconUrl = jsonResponse.substring(iconUrlStart, iconUrlEnd);
                            // Convert relative URL to full URL
                            if (iconUrl.startsWith("/")) {
                                iconUrl = "https://apps.example" + iconUrl;
                            } else if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                                iconUrl = "https://apps.example/" + iconUrl;
                            }
                            Log.d("NotificationInterface", "Fetched icon_url from API (developer app): " + iconUrl);
                            connPrivate.disconnect();
                            return iconUrl;
                        }
                    }
                }
                connPrivate.disconnect();
            } catch (Exception e) {
                Log.d("NotificationInterface", "Could not fetch icon_url from API: " + e.getMessage());
            }
            return null;
        }

        /**
         * Download image from URL and return as Bitmap
         */
        private Bitmap downloadImageForMainActivity(String imageUrl) {
            // Returns the decoded bitmap, scaled to fit in 512x512, or null on any failure.
            String normalizedUrl = imageUrl;
            try {
                // Normalize URL
                if (normalizedUrl.startsWith("/")) {
                    // Same relative-URL handling as fetchIconUrlFromAPIForMainActivity, since URLs
                    // taken from the payload may be relative too.
                    normalizedUrl = "https://apps.example" + normalizedUrl;
                } else if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
                    normalizedUrl = "https://apps.example/" + normalizedUrl;
                }

                URL url = new URL(normalizedUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Bitmap bitmap;
                    try (InputStream inputStream = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        conn.disconnect();
                    }

                    // decodeStream returns null for data that is not an image.
                    if (bitmap != null) {
                        // Scale down if too large (max 512x512 for notification icons)
                        if (bitmap.getWidth() > 512 || bitmap.getHeight() > 512) {
                            // The smaller ratio keeps the aspect ratio. Example: 1024x768 gives
                            // min(0.5, 0.667) = 0.5, so 512x384.
                            float scale = Math.min(512.0f / bitmap.getWidth(), 512.0f / bitmap.getHeight());
                            int newWidth = (int) (bitmap.getWidth() * scale);
                            int newHeight = (int) (bitmap.getHeight() * scale);
                            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                        }
                        Log.d("NotificationInterface", "Downloaded icon successfully: " + normalizedUrl);
                        return bitmap;
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e("NotificationInterface", "Error downloading icon from URL: " + normalizedUrl, e);
            }
            return null;
        }

        @JavascriptInterface
        public void previewNotificationSound(String soundUri, String soundType) {
            activity.runOnUiThread(() -> {
                // Exact match: only ringtone previews the ringtone; any other type previews the
                // alert sound.
                boolean isRingtone = "ringtone".equals(soundType);
                NotificationSoundHelper.previewSound(activity, soundUri, isRingtone);
            });
        }

        @JavascriptInterface
        public void stopNotificationSoundPreview() {
            activity.runOnUiThread(NotificationSoundHelper::stopPreview);
        }

        @JavascriptInterface
        public void applyAlertNotificationSound(String soundUri) {
            activity.runOnUiThread(() -> NotificationSoundHelper.applyAlertSound(activity, soundUri));
        }

        @JavascriptInterface
        public void applyCallRingtoneSound(String soundUri) {
            activity.runOnUiThread(() -> NotificationSoundHelper.applyRingtoneSound(activity, soundUri));
        }

        @JavascriptInterface
        public void applyNotificationSound(String soundType, String soundUri) {
            activity.runOnUiThread(() -> {
                boolean isRingtone = "ringtone".equalsIgnoreCase(soundType);
                if (isRingtone) {
                    NotificationSoundHelper.applyRingtoneSound(activity, soundUri);
                } else {
                    NotificationSoundHelper.applyAlertSound(activity, soundUri);
                }
            });
        }

        @JavascriptInterface
        public void setMessageNotificationsEnabled(boolean enabled) {
            activity.runOnUiThread(() -> NotificationSoundHelper.setMessageNotificationsEnabled(activity, enabled));
        }

        @JavascriptInterface
        public void setCallNotificationsEnabled(boolean enabled) {
            activity.runOnUiThread(() -> NotificationSoundHelper.setCallNotificationsEnabled(activity, enabled));
        }

        @JavascriptInterface
        public void showIncomingCallNotification(String callJson) {
            activity.runOnUiThread(() -> {
                try {
                    // Blank input is ignored; otherwise IncomingCallNotifier maps the JSON object
                    // and shows the notification.
                    if (callJson == null || callJson.trim().isEmpty()) {
                        return;
                    }
                    JSONObject obj = new JSONObject(callJson);
                    IncomingCallNotifier.show(
                        activity,
                        IncomingCallNotifier.mapFromJsonObject(obj)
                    );
                } catch (Exception e) {
                    Log.e("NotificationInterface", "showIncomingCallNotification failed", e);
                }
            });
        }

        @JavascriptInterface
        public void dismissIncomingCallNotification(String callId) {
            activity.runOnUiThread(() -> IncomingCallNotifier.dismiss(activity, callId));
        }

        @JavascriptInterface
        public void startOngoingCallNotification(String callId, String callerName, String callerAvatarUrl, String callType) {
            activity.runOnUiThread(() ->
                OngoingCallForegroundService.start(activity, callId, callType, callerName, callerAvatarUrl));
        }

        @JavascriptInterface
        public void stopOngoingCallNotification() {
            activity.runOnUiThread(() -> OngoingCallForegroundService.stop(activity));
        }

        @JavascriptInterface
        public void updateOngoingCallMuteState(boolean isMuted) {
            activity.runOnUiThread(() -> OngoingCallForegroundService.updateMuteState(activity, isMuted));
        }

        @JavascriptInterface
        public void markCallSessionEnded(String callId) {
            // Runs directly on the bridge thread without moving to the UI thread.
            CallSessionStore.markEnded(activity, callId);
        }

        @JavascriptInterface
        public String getEndedCallSessionIdsJson() {
            // Returns the JSON text CallSessionStore builds, handed to the page synchronously.
            return CallSessionStore.getEndedIdsJson(activity);
        }

        @JavascriptInterface
        public String getStoredNotificationSound(String soundType) {
            // Exact match for ringtone; any other type reads the stored alert sound.
            boolean isRingtone = "ringtone".equals(soundType);
            if (isRingtone) {
                return NotificationSoundHelper.getStoredRingtone(activity);
            }
            return NotificationSoundHelper.getStoredAlertSound(activity);
        }
    }

    /**
     * JavaScript bridge for file access, file access notifications, native sessions and the LAN server.
     * Bridge for browsing files on the device's external storage.
     * On Android 11+ browsing needs all files access.
     */
    public static class MobileFileBridge {
        /**
         * Caps in bytes: PREVIEW_MAX_BYTES is 10 MiB, MAX_REMOTE_TRANSFER_BYTES is 2 GiB
         * (2,147,483,648) and STREAM_BUFFER_SIZE is 64 KiB.
         */
        private static final int PREVIEW_MAX_BYTES = 10 * 1024 * 1024;
        private static final long MAX_REMOTE_TRANSFER_BYTES = 2L * 1024L * 1024L * 1024L;
        private static final int STREAM_BUFFER_SIZE = 64 * 1024;

        private final MainActivity activity;
        /**
         * Application context used for permission checks and notifications when no activity is
         * attached.
         */
        private final Context appContext;

        /** Bridge with an activity, able to request storage access */
        public MobileFileBridge(MainActivity activity) {
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
        }

        /** Bridge from any context; access requests need a MainActivity */
        MobileFileBridge(Context context) {
            // For callers that only have a Context: requestAllFilesAccess then does nothing, and
            // the notification methods run on the calling thread with the application context.
            this.appContext = context.getApplicationContext();
            this.activity = (context instanceof MainActivity) ? (MainActivity) context : null;
        }

        @JavascriptInterface
        public boolean hasAllFilesAccess() {
            // On API 30+ this is the all-files-access special permission; below that, the read
            // storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    return Environment.isExternalStorageManager();
                } catch (Exception e) {
                    return false;
                }
            }
            return ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public void requestAllFilesAccess() {
            // Asking needs an activity to open settings or show the permission dialog.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Opens this app's all-files-access settings page; nothing reports the
                        // user's choice back, so the page has to call hasAllFilesAccess again.
                        if (!Environment.isExternalStorageManager()) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                            return;
                        }
                    } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // onRequestPermissionsResult here only looks at its own two request codes,
                        // so the answer to 91002 shows up only through later checks.
                        ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            91002
                        );
                        return;
                    }
                } catch (Exception e) {
                    Log.w("MobileFileBridge", "requestAllFilesAccess primary intent failed", e);
                    try {
                        // If the app-specific settings page cannot be opened, the general
                        // all-files-access list is tried instead.
                        Intent fallback = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        activity.startActivity(fallback);
                    } catch (Exception ex) {
                        Log.e("MobileFileBridge", "requestAllFilesAccess fallback failed", ex);
                    }
                }
            });
        }

        /**
         * Maps a requested path to a File under the external storage root, or null. Empty input
         * means the root; a relative path is taken from the root; an absolute path is used as
         * given. Both paths are canonicalized, resolving .. and links, and the target must start
         * with the root's canonical path, so ../../data resolves outside and is refused.
         */
        private File resolveSafePath(String requestedPath) {
            File storageRoot = Environment.getExternalStorageDirectory();
            if (storageRoot == null) {
                return null;
            }
            File target;
            if (requestedPath == null || requestedPath.trim().isEmpty()) {
                target = storageRoot;
            } else {
                target = new File(requestedPath.trim());
                if (!target.isAbsolute()) {
                    target = new File(storageRoot, requestedPath.trim());
                }
            }
            try {
                String rootCanonical = storageRoot.getCanonicalPath();
                String targetCanonical = target.getCanonicalPath();
                if (!targetCanonical.startsWith(rootCanonical)) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            return target;
        }

        /**
         * Lists one folder as JSON with success, path, an optional parentPath and entries carrying
         * name, path, isDirectory, size and modified.
         */
        @JavascriptInterface
        public String listDirectory(String requestedPath) {
            try {
                File dir = resolveSafePath(requestedPath);
                if (dir == null) {
                    return "{\"success\":false,\"error\":\"Invalid path\"}";
                }
                if (!dir.exists()) {
                    return "{\"success\":false,\"error\":\"Path not found\"}";
                }
                if (!dir.isDirectory()) {
                    return "{\"success\":false,\"error\":\"Not a directory\"}";
                }
                // Existence and type are checked before access, so a bad path reports that error
                // even without storage access.
                if (!hasAllFilesAccess()) {
                    return "{\"success\":false,\"error\":\"Allow all files access on your phone to browse every file\",\"needsStorageAccess\":true}";
                }

                File[] children = dir.listFiles();
                JSONArray entries = new JSONArray();
                if (children != null) {
                    // Folders first, then names ignoring case: [b.txt, Docs, a.txt] becomes [Docs,
                    // a.txt, b.txt].
                    Arrays.sort(children, (first, second) -> {
                        if (first.isDirectory() != second.isDirectory()) {
                            return first.isDirectory() ? -1 : 1;
                        }
                        return first.getName().compareToIgnoreCase(second.getName());
                    });
                    for (File child : children) {
                        // Names starting with a dot are left out of the listing.
                        if (child.getName().startsWith(".")) {
                            continue;
                        }
                        JSONObject item = new JSONObject();
                        item.put("name", child.getName());
                        item.put("path", child.getAbsolutePath());
                        item.put("isDirectory", child.isDirectory());
                        item.put("size", child.length());
                        item.put("modified", child.lastModified());
                        entries.put(item);
                    }
                }

                JSONObject response = new JSONObject();
                response.put("success", true);
                response.put("path", dir.getAbsolutePath());
                // parentPath is included only while the parent still lies inside the storage root,
                // so at the root itself it is omitted.
                File parent = dir.getParentFile();
                File storageRoot = Environment.getExternalStorageDirectory();
                if (parent != null && storageRoot != null) {
                    try {
                        String rootCanonical = storageRoot.getCanonicalPath();
                        if (parent.getCanonicalPath().startsWith(rootCanonical)) {
                            response.put("parentPath", parent.getAbsolutePath());
                        }
                    } catch (Exception ignored) {
                    }
                }
                response.put("entries", entries);
                return response.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "listDirectory error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        /**
         * Read a file into base64, up to {@code maxBytes} (capped at 2 GiB; non-positive means the cap).
         * Returns JSON with success/base64/name/path/size or error.
         */
        @JavascriptInterface
        public String readFileBase64(String filePath, int maxBytes) {
            // Reads the whole file into memory and returns it as one Base64 string; every check
            // runs before reading.
            try {
                File file = resolveSafePath(filePath);
                if (file == null || !file.isFile()) {
                    return "{\"success\":false,\"error\":\"File not found\"}";
                }
                long len = file.length();
                // The cap is MAX_REMOTE_TRANSFER_BYTES (2,147,483,648). A non-positive maxBytes
                // falls back to this cap.
                long limit = maxBytes > 0 ? Math.min(maxBytes, MAX_REMOTE_TRANSFER_BYTES) : MAX_REMOTE_TRANSFER_BYTES;
                // Example: maxBytes 1,000,000 with a 1,500,000-byte file fails here; maxBytes 0
                // allows files up to 2 GiB.
                if (len > limit) {
                    return "{\"success\":false,\"error\":\"File too large (max 2 GB over cloud)\"}";
                }
                // A file of exactly 2,147,483,648 bytes passes the limit check, which uses
                // greater-than, but exceeds the largest int, so it gets this message instead.
                if (len > Integer.MAX_VALUE) {
                    return "{\"success\":false,\"error\":\"File too large — use local network transfer\"}";
                }
                byte[] bytes = new byte[(int) len];
                try (FileInputStream fis = new FileInputStream(file)) {
                    int total = 0;
                    // read may return fewer bytes than asked, so the loop keeps filling until the
                    // array is full or the stream ends.
                    while (total < bytes.length) {
                        int n = fis.read(bytes, total, bytes.length - total);
                        if (n < 0) break;
                        total += n;
                    }
                    // A zero-length file reports an error instead of an empty Base64 string.
                    if (total <= 0) {
                        return "{\"success\":false,\"error\":\"Empty file\"}";
                    }
                    byte[] trimmed = bytes;
                    // If the file shrank while being read, only the bytes actually read are
                    // encoded.
                    if (total < bytes.length) {
                        trimmed = new byte[total];
                        System.arraycopy(bytes, 0, trimmed, 0, total);
                    }
                    String b64 = Base64.encodeToString(trimmed, Base64.NO_WRAP);
                    JSONObject out = new JSONObject();
                    out.put("success", true);
                    out.put("base64", b64);
                    out.put("name", file.getName());
                    out.put("path", file.getAbsolutePath());
                    // size is the file length at this moment, which can differ from the encoded
                    // byte count if the file changed during the read.
                    out.put("size", file.length());
                    return out.toString();
                }
            } catch (Exception e) {
                Log.e("MobileFileBridge", "readFileBase64 error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        /** Max bytes per {@link #readFileChunkBase64} call. */
        private static final int MAX_BRIDGE_CHUNK_BYTES = 512 * 1024;

        /**
         * Read one chunk of a file as base64.
         * Returns JSON: success, base64, offset, bytesRead, total, done, name, path.
         */
        public String readFileChunkBase64(String filePath, long offset, int chunkSize) {
            // Reads one slice for chunked transfer, so the page can fetch large files without
            // holding them whole; done tells the caller when to stop.
            try {
                File file = resolveSafePath(filePath);
                if (file == null || !file.isFile()) {
                    return "{\"success\":false,\"error\":\"File not found\"}";
                }
                long total = file.length();
                // A negative offset counts as 0; an offset at or past the end returns an empty
                // chunk marked done.
                long off = offset < 0 ? 0 : offset;
                if (off >= total) {
                    JSONObject out = new JSONObject();
                    out.put("success", true);
                    out.put("base64", "");
                    out.put("offset", off);
                    out.put("bytesRead", 0);
                    out.put("total", total);
                    out.put("done", true);
                    out.put("name", file.getName());
                    out.put("path", file.getAbsolutePath());
                    return out.toString();
                }
                // Chunk length is the requested size or 64 KiB, limited by the bytes left and by
                // 512 KiB. Example: a 1,000,000-byte file at offset 900,000 with chunkSize 0 reads
                // 65,536 bytes; with chunkSize 2,000,000 it reads min(100,000, 524,288) = 100,000.
                int requested = chunkSize > 0 ? chunkSize : 64 * 1024;
                int len = (int) Math.min(requested, total - off);
                len = Math.min(len, MAX_BRIDGE_CHUNK_BYTES);
                byte[] bytes = new byte[len];
                int read = 0;
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(off);
                    // A single read call, which may return fewer bytes than len; the caller then
                    // continues from offset plus bytesRead.
                    read = raf.read(bytes, 0, len);
                }
                if (read <= 0) {
                    JSONObject out = new JSONObject();
                    out.put("success", true);
                    out.put("base64", "");
                    out.put("offset", off);
                    out.put("bytesRead", 0);
                    out.put("total", total);
                    out.put("done", true);
                    out.put("name", file.getName());
                    out.put("path", file.getAbsolutePath());
                    return out.toString();
                }
                byte[] trimmed = bytes;
                if (read < bytes.length) {
                    trimmed = new byte[read];
                    System.arraycopy(bytes, 0, trimmed, 0, read);
                }
                String b64 = Base64.encodeToString(trimmed, Base64.NO_WRAP);
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("base64", b64);
                out.put("offset", off);
                out.put("bytesRead", read);
                out.put("total", total);
                // Example: offset 900,000 plus 100,000 read on a 1,000,000-byte file gives done
                // true.
                out.put("done", off + read >= total);
                out.put("name", file.getName());
                out.put("path", file.getAbsolutePath());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "readFileChunkBase64 error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        // Get file info
        public long getFileLength(String filePath) {
            // -1 signals a refused path or something that is not a regular file.
            File file = resolveSafePath(filePath);
            if (file == null || !file.isFile()) {
                return -1;
            }
            return file.length();
        }

        public String getFileName(String filePath) {
            // Returns the name even when the file does not exist; only a refused path gives an
            // empty string.
            File file = resolveSafePath(filePath);
            return file != null ? file.getName() : "";
        }

        /**
         * Write bytes to a new file.
         */
        @JavascriptInterface
        public String writeFileBase64(String targetDir, String fileName, String base64Data) {
            // Creates a new file from Base64 data; it never overwrites and needs all-files access.
            try {
                if (!hasAllFilesAccess()) {
                    return "{\"success\":false,\"error\":\"Allow all files access on your phone to upload files\","
                        + "\"needsStorageAccess\":true}";
                }
                if (fileName == null || fileName.trim().isEmpty()) {
                    return "{\"success\":false,\"error\":\"File name is required\"}";
                }
                // Slashes and backslashes are removed, so a/b.txt becomes ab.txt inside the target
                // folder; a leading dot is refused, which keeps hidden names and .. out.
                String safeName = fileName.trim().replace("/", "").replace("\\", "");
                if (safeName.isEmpty() || safeName.startsWith(".")) {
                    return "{\"success\":false,\"error\":\"Invalid file name\"}";
                }
                if (base64Data == null || base64Data.isEmpty()) {
                    return "{\"success\":false,\"error\":\"Empty data\"}";
                }
                // Decoding runs before the folder check; invalid Base64 throws and comes back as
                // an error JSON.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                File dir = resolveSafePath(targetDir);
                if (dir == null || !dir.isDirectory()) {
                    return "{\"success\":false,\"error\":\"Invalid directory\"}";
                }
                File outFile = new File(dir, safeName);
                if (outFile.exists()) {
                    return "{\"success\":false,\"error\":\"A file with that name already exists\"}";
                }
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(data);
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("path", outFile.getAbsolutePath());
                out.put("name", outFile.getName());
                out.put("size", outFile.length());
                out.put("modified", outFile.lastModified());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "writeFileBase64 error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        private static final int COPY_BUFFER_BYTES = 64 * 1024;

        /**
         * Copies a file to the caller's stream in 64 KiB pieces and flushes; the caller keeps
         * ownership of the stream and closes it. A refused or missing path throws IOException.
         */
        public void streamFileToOutput(String filePath, OutputStream output) throws IOException {
            File file = resolveSafePath(filePath);
            if (file == null || !file.isFile()) {
                throw new IOException("File not found");
            }
            byte[] buffer = new byte[COPY_BUFFER_BYTES];
            try (FileInputStream input = new FileInputStream(file)) {
                int n;
                while ((n = input.read(buffer)) > 0) {
                    output.write(buffer, 0, n);
                }
            }
            output.flush();
        }

        /**
         * Streaming upload with the same name and folder rules as writeFileBase64, reading from
         * the caller's stream, which this method does not close.
         */
        public String writeFileStream(
            String targetDir,
            String fileName,
            InputStream input,
            long contentLength
        ) {
            try {
                if (!hasAllFilesAccess()) {
                    return "{\"success\":false,\"error\":\"Allow all files access on your phone to upload files\","
                        + "\"needsStorageAccess\":true}";
                }
                if (fileName == null || fileName.trim().isEmpty()) {
                    return "{\"success\":false,\"error\":\"File name is required\"}";
                }
                String safeName = fileName.trim().replace("/", "").replace("\\", "");
                if (safeName.isEmpty() || safeName.startsWith(".")) {
                    return "{\"success\":false,\"error\":\"Invalid file name\"}";
                }
                File dir = resolveSafePath(targetDir);
                if (dir == null || !dir.isDirectory()) {
                    return "{\"success\":false,\"error\":\"Invalid directory\"}";
                }
                File outFile = new File(dir, safeName);
                if (outFile.exists()) {
                    return "{\"success\":false,\"error\":\"A file with that name already exists\"}";
                }
                byte[] buffer = new byte[COPY_BUFFER_BYTES];
                long total = 0;
                // With a known length at most that many bytes are read; with 0 or less it reads
                // until the stream ends.
                long remaining = contentLength > 0 ? contentLength : Long.MAX_VALUE;
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    while (remaining > 0) {
                        // The value fits an int because it never exceeds the buffer length.
                        // Example: 100 bytes remaining reads at most 100; 10 MB remaining reads 64
                        // KiB.
                        int toRead = (int) Math.min(buffer.length, remaining > Integer.MAX_VALUE ? buffer.length : remaining);
                        int n = input.read(buffer, 0, toRead);
                        if (n < 0) break;
                        fos.write(buffer, 0, n);
                        total += n;
                        if (contentLength > 0) {
                            remaining -= n;
                        }
                    }
                    fos.flush();
                }
                // A short upload is deleted. Example: contentLength 100 but the stream ends after
                // 80 bytes gives total 80, the file is removed and Upload incomplete is returned.
                if (contentLength > 0 && total != contentLength) {
                    if (!outFile.delete()) {
                        Log.w("MobileFileBridge", "Failed to delete incomplete file: " + outFile.getAbsolutePath());
                    }
                    return "{\"success\":false,\"error\":\"Upload incomplete\"}";
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("path", outFile.getAbsolutePath());
                out.put("name", outFile.getName());
                out.put("size", outFile.length());
                out.put("modified", outFile.lastModified());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "writeFileStream error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        /**
         * Moves a file or folder into another folder under the same name using renameTo; renameTo
         * can fail, for example across file systems, and then Move failed is returned.
         */
        @JavascriptInterface
        public String moveFile(String sourcePath, String targetDir) {
            try {
                File source = resolveSafePath(sourcePath);
                File targetFolder = resolveSafePath(targetDir);
                if (source == null || !source.exists()) {
                    return "{\"success\":false,\"error\":\"File not found\"}";
                }
                if (targetFolder == null || !targetFolder.isDirectory()) {
                    return "{\"success\":false,\"error\":\"Destination folder not found\"}";
                }
                try {
                    String srcCanon = source.getCanonicalPath();
                    String destCanon = targetFolder.getCanonicalPath();
                    // Refuses moving a folder into itself or its own subtree. Example: source /a/b
                    // with target /a/b/c is refused, while target /a/bc is allowed because the
                    // check appends the separator.
                    if (srcCanon.equals(destCanon) || destCanon.startsWith(srcCanon + File.separator)) {
                        return "{\"success\":false,\"error\":\"Invalid destination folder\"}";
                    }
                } catch (Exception ignored) {}
                File target = new File(targetFolder, source.getName());
                if (target.exists()) {
                    return "{\"success\":false,\"error\":\"A file with that name already exists in the folder\"}";
                }
                if (!source.renameTo(target)) {
                    return "{\"success\":false,\"error\":\"Move failed\"}";
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("path", target.getAbsolutePath());
                out.put("name", target.getName());
                out.put("destDir", targetFolder.getAbsolutePath());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "moveFile error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String renameFile(String filePath, String newName) {
            try {
                if (newName == null || newName.trim().isEmpty()) {
                    return "{\"success\":false,\"error\":\"Name is required\"}";
                }
                String safeName = newName.trim().replace("/", "").replace("\\", "");
                if (safeName.isEmpty() || safeName.startsWith(".")) {
                    return "{\"success\":false,\"error\":\"Invalid name\"}";
                }
                File source = resolveSafePath(filePath);
                if (source == null || !source.exists()) {
                    return "{\"success\":false,\"error\":\"File not found\"}";
                }
                // The new name stays in the same folder; folders are renamed the same way.
                File target = new File(source.getParentFile(), safeName);
                if (target.exists()) {
                    return "{\"success\":false,\"error\":\"A file with that name already exists\"}";
                }
                if (!source.renameTo(target)) {
                    return "{\"success\":false,\"error\":\"Rename failed\"}";
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("path", target.getAbsolutePath());
                out.put("name", target.getName());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "renameFile error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        /** Delete a file or empty directory. */
        @JavascriptInterface
        public String deleteFile(String filePath) {
            try {
                File file = resolveSafePath(filePath);
                if (file == null || !file.exists()) {
                    return "{\"success\":false,\"error\":\"Not found\"}";
                }
                // The storage root itself is never deleted.
                File root = Environment.getExternalStorageDirectory();
                if (root != null) {
                    try {
                        if (file.getCanonicalPath().equals(root.getCanonicalPath())) {
                            return "{\"success\":false,\"error\":\"Cannot delete storage root\"}";
                        }
                    } catch (Exception ignored) {}
                }
                // File.delete only removes empty folders, and this check returns a clear message
                // before trying.
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null && children.length > 0) {
                        return "{\"success\":false,\"error\":\"Folder is not empty\"}";
                    }
                }
                if (!file.delete()) {
                    return "{\"success\":false,\"error\":\"Delete failed\"}";
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                // Echoes the path as the caller passed it, not the resolved absolute path.
                out.put("path", filePath);
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "deleteFile error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        /**
         * With an activity the notifier runs on the UI thread; without one it runs on the calling
         * thread with the application context.
         */
        @JavascriptInterface
        public void showRequestNotification(String title, String body) {
            Context ctx = activity != null ? activity : appContext;
            if (activity != null) {
                activity.runOnUiThread(
                    () -> MobileFileAccessNotifier.showRequest(activity, title, body)
                );
            } else {
                MobileFileAccessNotifier.showRequest(ctx, title, body);
            }
        }

        @JavascriptInterface
        public void showActiveSessionNotification(String title, String body) {
            if (activity != null) {
                activity.runOnUiThread(
                    () -> MobileFileAccessNotifier.show(activity, title, body)
                );
            } else {
                MobileFileAccessNotifier.show(appContext, title, body);
            }
        }

        @JavascriptInterface
        public void dismissSessionNotification() {
            if (activity != null) {
                activity.runOnUiThread(
                    () -> MobileFileAccessNotifier.dismiss(activity)
                );
            } else {
                MobileFileAccessNotifier.dismiss(appContext);
            }
        }

        @JavascriptInterface
        public void dismissRequestNotification() {
            if (activity != null) {
                activity.runOnUiThread(
                    () -> MobileFileAccessNotifier.dismissRequest(activity)
                );
            } else {
                MobileFileAccessNotifier.dismissRequest(appContext);
            }
        }

        /**
         * The coordinator returns a JSON payload; any exception becomes an error JSON, with the
         * text null when the message is null.
         */
        @JavascriptInterface
        public String startNativeSession(String optionsJson) {
            try {
                JSONObject payload = MobileFileAccessSocketCoordinator.get(appContext)
                    .startSession(optionsJson);
                return payload.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "startNativeSession failed", e);
                return "{\"success\":false,\"error\":\""
                    + (e.getMessage() != null ? e.getMessage().replace("\"", "'") : "null")
                    + "\"}";
            }
        }

        @JavascriptInterface
        public void stopNativeSession(String statusArg) {
            String arg = statusArg != null ? statusArg.trim() : "";
            // Only the exact string 0 passes false; null, empty or any other value passes true.
            boolean active = !"0".equals(arg);
            MobileFileAccessSocketCoordinator.get(appContext).stopSession(active);
        }

        /**
         * Start the LAN file server on this device.
         */
        @JavascriptInterface
        public String startLanServer(String sessionId, String lanHostHint) {
            try {
                // Passes this bridge so the LAN server reads and writes through the same path
                // checks.
                return MobileFileLanServer.getInstance().start(this, sessionId, lanHostHint);
            } catch (Exception e) {
                Log.e("MobileFileBridge", "startLanServer failed", e);
                return "{\"success\":false,\"sameNetwork\":false,\"error\":\""
                    + String.valueOf(e.getMessage()).replace("\"", "'")
                    + "\"}";
            }
        }

        @JavascriptInterface
        public void stopLanServer() {
            MobileFileLanServer.getInstance().stop();
        }
    }

    /**
     * Registered as window.MainActivity. Unlike the static bridges it is an inner class, so its
     * methods read and clear the activity's fields directly; they run on a WebView background
     * thread unless they move to the UI thread.
     */
    public class MainActivityInterface {
        @JavascriptInterface
        public String getPendingShareIntent() {
            // Read, then clear, so each share is handed to the page once; a second call returns
            // null.
            String data = pendingShareData;
            pendingShareData = null; // Clear after reading
            return data;
        }

        @JavascriptInterface
        public void resumeInAppBrowser() {
            resumeInAppBrowserWithToast(null);
        }

        /**
         * Looks up Cordova's InAppBrowser plugin and passes the message to its
         * resumeDialogWithToast; a missing plugin or plugin manager is skipped.
         */
        @JavascriptInterface
        public void resumeInAppBrowserWithToast(final String message) {
            runOnUiThread(() -> {
                if (appView != null && appView.getPluginManager() != null) {
                    final CordovaPlugin plugin = appView.getPluginManager().getPlugin("InAppBrowser");
                    if (plugin instanceof InAppBrowser) {
                        ((InAppBrowser) plugin).resumeDialogWithToast(message);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setSuppressChatInputSelectionToolbar(final boolean suppress) {
            runOnUiThread(() -> SystemWebView.setSuppressTextSelectionActionMode(suppress));
        }

        @JavascriptInterface
        public void setStatusBarTransparent(final boolean transparent) {
            // Every true must be matched by a false; the depth counter restores the saved bar only
            // after the last one.
            runOnUiThread(() -> {
                if (transparent) {
                    enterStatusBarTransparentMode();
                } else {
                    exitStatusBarTransparentMode();
                }
            });
        }

        @JavascriptInterface
        public void openNativeDialer(final String phoneNumber) {
            runOnUiThread(() -> {
                if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                    return;
                }
                try {
                    // Keeps digits, plus, hash and star. Example: (555) 123-4567 becomes
                    // 5551234567; a value with no such characters becomes empty and nothing opens.
                    String sanitized = phoneNumber.replaceAll("[^0-9+#*]", "");
                    if (sanitized.isEmpty()) return;
                    // Uri.fromParts encodes the number, so # and * survive as part of the tel URI.
                    Uri uri = Uri.fromParts("tel", sanitized, null);
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place a
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "openNativeDialer failed", e);
                }
            });
        }

        @JavascriptInterface
        public void openNativeSms(final String phoneNumber) {
            runOnUiThread(() -> {
                if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                    return;
                }
                try {
                    // SMS keeps digits only, so a leading + is dropped.
                    String sanitized = phoneNumber.replaceAll("[^0-9]", "");
                    if (sanitized.isEmpty()) return;
                    Intent intent = new Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + sanitized)
                    );
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "openNativeSms failed", e);
                }
            });
        }

        @JavascriptInterface
        public void deliverCloudContactsForMiniApp(final String requestId, final String json) {
            // Forwards to the static delivery, which fires and removes the callback registered
            // under this id.
            deliverCloudContactsMiniAppResult(requestId, json);
        }

        @JavascriptInterface
        public String getAllowedMiniApps() {
            // Lists every stored permission entry that has an appName, with dataEnabled defaulting
            // to true and timestamp to 0; entries that do not parse as JSON objects are skipped.
            try {
                SharedPreferences authPrefs = getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                Map<String, ?> allEntries = authPrefs.getAll();
                JSONArray result = new JSONArray();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    String appId = entry.getKey();
                    // toString turns non-string stored values into text as well; such values then
                    // fail the JSON parse and are skipped.
                    String authDataStr = entry.getValue().toString();
                    try {
                        JSONObject authData = new JSONObject(authDataStr);
                        if (authData.has("appName")) {
                            JSONObject appInfo = new JSONObject();
                            appInfo.put("appId", appId);
                            appInfo.put("appName", authData.getString("appName"));
                            appInfo.put("dataEnabled", authData.optBoolean("dataEnabled", true));
                            appInfo.put("timestamp", authData.optLong("timestamp", 0));
                            if (authData.has("permissions")) {
                                appInfo.put("permissions", authData.getJSONArray("permissions"));
                            }
                            if (authData.has("enabled")) {
                                appInfo.put("enabled", authData.getJSONObject("enabled"));
                            }
                            result.put(appInfo);
                        }
                    } catch (JSONException e) {
                        // Skip invalid entries
                    }
                }
                return result.toString();
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error getting allowed mini-apps", e);
                return "[]";
            }
        }

        @JavascriptInterface
        public boolean removeMiniAppPermission(String appId) {
            // Removes every key spelling an app can be stored under, in one commit. Example: appId
            // foo removes foo and 3rd.foo.index.html; appId 3rd.foo.index.html removes that key
            // and foo.
            try {
                SharedPreferences prefs = MainActivity.this.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                Log.d("MainActivityInterface", "Removing mini-app permission for appId: " + appId);
                if (prefs.contains(appId)) {
                    Log.d("MainActivityInterface", "Removing original appId format: " + appId);
                    editor.remove(appId);
                }
                String normalizedId = normalizeAppId(appId);
                Log.d("MainActivityInterface", "Normalized appId: " + normalizedId);
                if (prefs.contains(normalizedId)) {
                    Log.d("MainActivityInterface", "Removing normalized appId: " + normalizedId);
                    editor.remove(normalizedId);
                }
                String wrappedId = "3rd." + normalizedId + ".index.html";
                if (prefs.contains(wrappedId)) {
                    Log.d("MainActivityInterface", "Also removing alternative ID format: " + wrappedId);
                    editor.remove(wrappedId);
                }
                if (appId != null && appId.startsWith("3rd.")) {
                    String strippedId = appId.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                    if (prefs.contains(strippedId)) {
                        Log.d("MainActivityInterface", "Also removing alternative ID format: " + strippedId);
                        editor.remove(strippedId);
                    }
                }
                if (appId != null && !appId.startsWith("3rd.")) {
                    String alternativeId = "3rd." + normalizedId + ".index.html";
                    if (prefs.contains(alternativeId)) {
                        Log.d("MainActivityInterface", "Also removing alternative ID format: " + alternativeId);
                        editor.remove(alternativeId);
                    }
                }
                // commit writes synchronously and reports success, which becomes the page's
                // result.
                boolean committed = editor.commit();
                Log.d("MainActivityInterface", "Permission removal ".concat(committed ? "succeeded" : "failed"));
                return committed;
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error removing mini-app permission", e);
                return false;
            }
        }

        /**
         * Replaces characters other than letters, digits, dot, underscore and hyphen with _, then
         * strips the 3rd. prefix and .index.html suffix when both are present. Example: 3rd.my
         * app.index.html becomes my_app. Null or empty gives default_app.
         */
        private String normalizeAppId(String appId) {
            if (appId != null && !appId.isEmpty()) {
                String normalized = appId.replaceAll("[^a-zA-Z0-9._-]", "_");
                // Strip the "3rd.<id>.index.html" wrapper down to the bare id
                if (normalized.startsWith("3rd.") && normalized.endsWith(".index.html")) {
                    normalized = normalized.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                }
                if (normalized.matches("^[a-zA-Z0-9._-]{3,50}$")) {
                    return normalized;
                }
                return normalized.replaceAll("[^a-zA-Z0-9._-]", "_");
            }
            return "default_app";
        }

        @JavascriptInterface
        public String getMiniAppPermission(String appId) {
            try {
                // Reads by the exact key only, without the alternative spellings that remove and
                // update try.
                String stored = MainActivity.this.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE).getString(appId, null);
                if (stored == null) {
                    // The string null lets the page JSON.parse the answer into null.
                    return "null";
                }
                try {
                    // Valid JSON is re-serialized; anything else comes back exactly as stored.
                    stored = new JSONObject(stored).toString();
                } catch (JSONException e) {
                    // Not valid JSON: return the stored value unchanged
                }
                return stored;
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error getting mini-app permission", e);
                return "null";
            }
        }

        @JavascriptInterface
        public boolean updateMiniAppPermission(String appId, String enabledJson) {
            try {
                SharedPreferences prefs = MainActivity.this.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                // Finds the entry under appId, then 3rd.<id>.index.html, then with that wrapper
                // stripped; replaces its enabled object and timestamp and always saves it under
                // appId, removing the old key when it differs.
                String storedKey = appId;
                String stored = prefs.getString(appId, null);
                if (stored == null) {
                    String alternativeKey = "3rd." + appId + ".index.html";
                    stored = prefs.getString(alternativeKey, null);
                    if (stored != null) {
                        Log.d("MainActivityInterface", "Found permissions with alternative ID: " + alternativeKey);
                        storedKey = alternativeKey;
                    }
                }
                if (stored == null && appId.startsWith("3rd.")) {
                    String strippedKey = appId.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                    stored = prefs.getString(strippedKey, null);
                    if (stored != null) {
                        Log.d("MainActivityInterface", "Found permissions with alternative ID: " + strippedKey);
                        storedKey = strippedKey;
                    }
                }
                if (stored == null) {
                    Log.e("MainActivityInterface", "Cannot update: app permission not found for appId: " + appId);
                    return false;
                }
                SharedPreferences.Editor editor = prefs.edit();
                try {
                    JSONObject permission = new JSONObject(stored);
                    // enabledJson must be a JSON object; anything else throws JSONException and
                    // returns false without writing.
                    permission.put("enabled", new JSONObject(enabledJson));
                    permission.put("timestamp", System.currentTimeMillis());
                    if (!storedKey.equals(appId)) {
                        // Move the entry found under an alternative key to the requested key
                        Log.d("MainActivityInterface", "Migrating permission from " + storedKey + " to normalized ID: " + appId);
                        editor.putString(appId, permission.toString());
                        editor.remove(storedKey);
                    } else {
                        editor.putString(appId, permission.toString());
                    }
                } catch (JSONException e) {
                    Log.e("MainActivityInterface", "Error parsing permission data", e);
                    return false;
                }
                boolean committed = editor.commit();
                if (committed) {
                    Log.d("MainActivityInterface", "Successfully updated permission for appId: " + appId);
                    return committed;
                }
                Log.e("MainActivityInterface", "Failed to commit permission update for appId: " + appId);
                return committed;
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error updating mini-app permission", e);
                return false;
            }
        }

        @JavascriptInterface
        public void showNotification(String payload) {
            // Delegates to the same notification code as NotificationInterface, so both bridge
            // names behave alike.
            if (MainActivity.this.notificationInterface != null) {
                MainActivity.this.notificationInterface.showNotification(payload);
                return;
            }
            Log.e("MainActivityInterface", "NotificationInterface is null");
        }

        @JavascriptInterface
        public void showMobileFileAccessRequestNotification(String title, String message) {
            MainActivity.this.runOnUiThread(() -> MobileFileAccessNotifier.showRequest(MainActivity.this, title, message));
        }

        @JavascriptInterface
        public void showMobileFileAccessActiveNotification(String title, String message) {
            MainActivity.this.runOnUiThread(() -> MobileFileAccessNotifier.show(MainActivity.this, title, message));
        }

        @JavascriptInterface
        public void dismissMobileFileAccessNotification() {
            MainActivity.this.runOnUiThread(() -> MobileFileAccessNotifier.dismiss(MainActivity.this));
        }

        @JavascriptInterface
        public void dismissMobileFileAccessRequestNotification() {
            MainActivity.this.runOnUiThread(() -> MobileFileAccessNotifier.dismissRequest(MainActivity.this));
        }

        @JavascriptInterface
        public String mobileFileListDirectory(String path) {
            try {
                // A null path becomes empty, which resolveSafePath reads as the storage root.
                return MainActivity.this.getMobileFileBridge().listDirectory(path == null ? "" : path);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileListDirectory failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String mobileFileReadBase64(String path, int maxBytes) {
            try {
                // maxBytes of 0 or less means the 2 GiB cap.
                return MainActivity.this.getMobileFileBridge().readFileBase64(path == null ? "" : path, maxBytes);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileReadBase64 failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public void mobileFileReadBase64Async(String path, int maxBytes, String callbackId) {
            // Reads on a named worker thread and reports back by calling the page's
            // __onMobileFileReadAsync with the request id and the parsed result; without a
            // callback id nothing runs.
            String safePath = path != null ? path : "";
            String requestId = callbackId != null ? callbackId.trim() : "";
            if (requestId.isEmpty()) {
                return;
            }
            new Thread(() -> {
                String result;
                try {
                    result = MainActivity.this.getMobileFileBridge().readFileBase64(safePath, maxBytes);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "mobileFileReadBase64Async failed", e);
                    result = "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
                }
                String response = result == null || result.isEmpty() ? "{\"success\":false,\"error\":\"Read failed\"}" : result;
                // Deliver the result to the page's JS callback on the UI thread
                MainActivity.this.runOnUiThread(() -> {
                    WebView webView = MainActivity.this.getMainWebView();
                    if (webView == null) {
                        return;
                    }
                    // JSONObject.quote turns the id and the result into JS string literals, so
                    // quotes in the data cannot break the script; the page then parses the result.
                    webView.evaluateJavascript("if(typeof __onMobileFileReadAsync==='function'){try{__onMobileFileReadAsync("
                            + JSONObject.quote(requestId) + ",JSON.parse(" + JSONObject.quote(response)
                            + "));}catch(e){console.error('[mobileFileReadAsync]',e);}}", null);
                });
            }, "MobileFileReadAsync").start();
        }

        @JavascriptInterface
        public String mobileFileReadChunkBase64(String path, long offset, int length) {
            try {
                return MainActivity.this.getMobileFileBridge().readFileChunkBase64(path == null ? "" : path, offset, length);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileReadChunkBase64 failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public void mobileFileReadChunkBase64Async(String path, long offset, int length, String callbackId) {
            // Chunk version of the async read, reporting through __onMobileFileReadChunkAsync.
            String safePath = path != null ? path : "";
            String requestId = callbackId != null ? callbackId.trim() : "";
            if (requestId.isEmpty()) {
                return;
            }
            new Thread(() -> {
                String result;
                try {
                    result = MainActivity.this.getMobileFileBridge().readFileChunkBase64(safePath, offset, length);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "mobileFileReadChunkBase64Async failed", e);
                    result = "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
                }
                String response = result == null || result.isEmpty() ? "{\"success\":false,\"error\":\"Chunk read failed\"}" : result;
                // Deliver the result to the page's JS callback on the UI thread
                MainActivity.this.runOnUiThread(() -> {
                    WebView webView = MainActivity.this.getMainWebView();
                    if (webView == null) {
                        return;
                    }
                    webView.evaluateJavascript("if(typeof __onMobileFileReadChunkAsync==='function'){try{__onMobileFileReadChunkAsync("
                            + JSONObject.quote(requestId) + ",JSON.parse(" + JSONObject.quote(response)
                            + "));}catch(e){console.error('[mobileFileReadChunkAsync]',e);}}", null);
                });
            }, "MobileFileReadChunkAsync").start();
        }

        @JavascriptInterface
        public String mobileFileWriteBase64(String path, String fileName, String base64Data) {
            try {
                return MainActivity.this.getMobileFileBridge()
                        .writeFileBase64(path == null ? "" : path, fileName == null ? "" : fileName, base64Data == null ? "" : base64Data);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileWriteBase64 failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String mobileFileMove(String sourcePath, String targetPath) {
            try {
                return MainActivity.this.getMobileFileBridge().moveFile(sourcePath == null ? "" : sourcePath, targetPath == null ? "" : targetPath);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileMove failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String mobileFileRename(String path, String newName) {
            try {
                return MainActivity.this.getMobileFileBridge().renameFile(path == null ? "" : path, newName == null ? "" : newName);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileRename failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String mobileFileDelete(String path) {
            try {
                return MainActivity.this.getMobileFileBridge().deleteFile(path == null ? "" : path);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileDelete failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public boolean mobileFileHasAllFilesAccess() {
            try {
                return MainActivity.this.getMobileFileBridge().hasAllFilesAccess();
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileHasAllFilesAccess failed", e);
                return false;
            }
        }

        @JavascriptInterface
        public void mobileFileRequestAllFilesAccess() {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.getMobileFileBridge().requestAllFilesAccess());
        }

        @JavascriptInterface
        public String mobileFileStartLanServer(String sessionId, String lanHostHint) {
            try {
                // A null host hint becomes the JSON text []; on failure the page gets only
                // sameNetwork false, without an error message.
                return MainActivity.this.getMobileFileBridge()
                        .startLanServer(sessionId == null ? "" : sessionId, lanHostHint == null ? "[]" : lanHostHint);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileStartLanServer failed", e);
                return "{\"success\":false,\"sameNetwork\":false}";
            }
        }

        @JavascriptInterface
        public void mobileFileStopLanServer() {
            MainActivity.this.getMobileFileBridge().stopLanServer();
        }

        @JavascriptInterface
        public boolean restoreMiniAppPermissionFromCloud(String appId, String permissionJson) {
            try {
                // performInterfaceVerification probes for this method by name to report available.
                // The cloud copy is stored only when it parses and has both permissions and
                // enabled, and the original text is stored as received.
                SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE).edit();
                try {
                    JSONObject permission = new JSONObject(permissionJson);
                    if (!permission.has("permissions") || !permission.has("enabled")) {
                        Log.e("MainActivityInterface", "Invalid permission data format: missing required fields");
                        return false;
                    }
                    editor.putString(appId, permissionJson);
                } catch (JSONException e) {
                    Log.e("MainActivityInterface", "Error parsing permission data JSON", e);
                    return false;
                }
                return editor.commit();
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error restoring mini-app permission from cloud", e);
                return false;
            }
        }

        @JavascriptInterface
        public void triggerMiniappPermissionsSync() {
            MainActivity.this.runOnUiThread(() -> {
                WebView webView = MainActivity.this.getMainWebView();
                if (webView != null) {
                    // Asks the page to push its permissions to the cloud, when it defines
                    // syncMiniAppPermissionsToCloud.
                    webView.evaluateJavascript("if(typeof syncMiniAppPermissionsToCloud === 'function'){ syncMiniAppPermissionsToCloud(); }",
                            null);
                }
            });
        }

        @JavascriptInterface
        public String ping() {
            // Lets the page test that the bridge answers.
            return "pong";
        }

        @JavascriptInterface
        public void setBalance(String balance) {
            // Null or empty balances are ignored, so this call never clears the stored value.
            if (balance != null && !balance.isEmpty()) {
                try {
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("UserData", MODE_PRIVATE).edit();
                    editor.putString("balance", balance);
                    editor.apply();
                    Log.d("MainActivityInterface", "Balance synced to SharedPreferences: " + balance);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "Error syncing balance", e);
                }
            }
        }

        @JavascriptInterface
        public String getBalance() {
            try {
                // Returns the stored text, or 0 when none is stored.
                String balance = MainActivity.this.getSharedPreferences("UserData", MODE_PRIVATE).getString("balance", "0");
                Log.d("MainActivityInterface", "Balance retrieved from SharedPreferences: " + balance);
                return balance;
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error getting balance", e);
                return "0";
            }
        }

        @JavascriptInterface
        public void ensureInterfacesAvailable() {
            Log.d("MainActivityInterface", "ensureInterfacesAvailable called from JavaScript");
            // Same effect as requestInterfaceReAdd.
            MainActivity.this.runOnUiThread(MainActivity.this::ensureJavaScriptInterfaces);
        }

        @JavascriptInterface
        public String checkInterfaceStatus() {
            try {
                JSONObject status = new JSONObject();
                // interfaceAvailable is always true, since answering at all means the bridge
                // exists.
                status.put("interfaceAvailable", true);
                status.put("mainActivityInterface", MainActivity.this.mainActivityInterface != null);
                status.put("webViewAvailable", MainActivity.this.getMainWebView() != null);
                if (MainActivity.this.getMainWebView() != null) {
                    status.put("webViewUrl", MainActivity.this.getMainWebView().getUrl());
                }
                return status.toString();
            } catch (JSONException e) {
                Log.e("MainActivityInterface", "Error creating status JSON", e);
                return "{\"error\":\"Failed to create status\"}";
            }
        }

        @JavascriptInterface
        public void setCurrentChatSub(String chatSub) {
            try {
                // null clears the stored chat by saving an empty string.
                MainActivity.this.getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                        .putString("current_chat_sub", chatSub != null ? chatSub : "").apply();
                Log.d("MainActivityInterface",
                        "setCurrentChatSub: " + (chatSub == null || chatSub.isEmpty() ? "(cleared)" : chatSub));
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error setting current chat sub", e);
            }
        }

        @JavascriptInterface
        public void cancelChatNotification(String chatSub) {
            // Dismisses the message notification for this chat.
            ChatNotificationHelper.dismissMessageNotification(MainActivity.this, null, chatSub);
        }

        @JavascriptInterface
        public void setActiveChatContext(String contextJson) {
            try {
                SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("app_prefs", MODE_PRIVATE).edit();
                // A non-empty context updates both the in-memory state and app_prefs; an empty or
                // null one clears both.
                if (contextJson != null && !contextJson.trim().isEmpty()) {
                    JSONObject context = new JSONObject(contextJson);
                    boolean active = context.optBoolean("active", false);
                    String txn = context.optString("txn", "");
                    String uid = context.optString("uid", "");
                    ChatNotificationState.setActiveChatContext(active, txn, uid);
                    editor.putBoolean("current_chat_bubble_active", active).putString("current_chat_txn", txn)
                            .putString("current_chat_uid", uid).apply();
                    Log.d("MainActivityInterface",
                            "setActiveChatContext active=" + active + " txn=" + txn + " uid=" + uid);
                    return;
                }
                // Empty context clears the active chat
                ChatNotificationState.clearActiveChatContext();
                editor.putBoolean("current_chat_bubble_active", false).putString("current_chat_txn", "")
                        .putString("current_chat_uid", "").apply();
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error setting active chat context", e);
            }
        }

        @JavascriptInterface
        public String getPendingCallIntent() {
            // Empty string when no call is waiting; otherwise builds the JSON with defaults audio,
            // open, empty chat fields and the name Call, then clears the whole group so the call
            // is handed out once.
            if (MainActivity.pendingCallId == null) {
                return "";
            }
            try {
                JSONObject call = new JSONObject();
                call.put("call_id", MainActivity.pendingCallId);
                call.put("call_type", MainActivity.pendingCallType != null ? MainActivity.pendingCallType : "audio");
                call.put("call_action",
                        MainActivity.pendingCallAction != null ? MainActivity.pendingCallAction : "open");
                call.put("chat_sub", MainActivity.pendingCallChatSub != null ? MainActivity.pendingCallChatSub : "");
                call.put("chat_txn", MainActivity.pendingCallChatTxn != null ? MainActivity.pendingCallChatTxn : "");
                call.put("chat_uid", MainActivity.pendingCallChatUid != null ? MainActivity.pendingCallChatUid : "");
                call.put("chat_name",
                        MainActivity.pendingCallChatName != null ? MainActivity.pendingCallChatName : "Call");
                String result = call.toString();
                // The pending call is handed out only once
                MainActivity.pendingCallId = null;
                MainActivity.pendingCallType = null;
                MainActivity.pendingCallAction = null;
                MainActivity.pendingCallChatSub = null;
                MainActivity.pendingCallChatTxn = null;
                MainActivity.pendingCallChatUid = null;
                MainActivity.pendingCallChatName = null;
                return result;
            } catch (JSONException e) {
                Log.e("MainActivityInterface", "Error creating pending call JSON", e);
                return "";
            }
        }

        @JavascriptInterface
        @SuppressWarnings("deprecation")
        public String getPhoneNumber() {
            try {
                // Returns the line number only when this API level's permission is granted; a
                // missing permission, a null manager, an empty number or any exception gives an
                // empty string.
                android.telephony.TelephonyManager telephonyManager = 
                    (android.telephony.TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
            
            if (telephonyManager == null) {
                return "";
            }

            // Check if phone number is available based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ (API 33+): requires READ_PHONE_NUMBERS
                if (MainActivity.this.checkSelfPermission(android.Manifest.permission.READ_PHONE_NUMBERS) 
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
            } else {
                // Below Android 13: requires READ_PHONE_STATE
                if (MainActivity.this.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) 
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
            }

                try {
            String phoneNumber = telephonyManager.getLine1Number();
                    return (phoneNumber != null && !phoneNumber.isEmpty()) ? phoneNumber : "";
                } catch (SecurityException e) {
                    android.util.Log.e("MainActivityInterface", "SecurityException getting phone number", e);
                    return "";
                } catch (Exception e) {
                    android.util.Log.e("MainActivityInterface", "Error getting phone number", e);
                    return "";
                }
            } catch (Exception e) {
                // Catch any other exceptions to prevent crashes
                android.util.Log.e("MainActivityInterface", "Error getting phone number", e);
                return "";
            }
        }

        @JavascriptInterface
        public void requestPhonePermission() {
            MainActivity.this.runOnUiThread(() -> {
                String[] permissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ (API 33+): requires READ_PHONE_NUMBERS
                    permissions = new String[]{android.Manifest.permission.READ_PHONE_NUMBERS};
                } else {
                    // Below Android 13: requires READ_PHONE_STATE
                    permissions = new String[]{android.Manifest.permission.READ_PHONE_STATE};
                }
                
                // Checks the one permission for this API level; if already granted the page hears
                // true at once, otherwise the answer arrives through onRequestPermissionsResult.
                int permissionState = MainActivity.this.checkSelfPermission(permissions[0]);
                if (permissionState != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Request permission
                    androidx.core.app.ActivityCompat.requestPermissions(
                            MainActivity.this, 
                            permissions, 
                            PHONE_PERMISSION_REQUEST_CODE
                    );
                } else {
                    // Permission already granted
                    MainActivity.this.notifyPhonePermissionResult(true);
                }
            });
        }

        /**
         * Keeps shared files inside the cache folder: the canonical path must start with the
         * folder plus a separator. Example: ../prefs.xml resolves outside and throws, while
         * photo.png stays inside. An existing file with the same name is overwritten by the
         * caller.
         */
        private File resolveCacheFile(File dir, String name) throws java.io.IOException {
            File f = new File(dir, name);
            String base = dir.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(base)) {
                throw new java.io.IOException("Invalid file name: " + name);
            }
            return f;
        }

        @JavascriptInterface
        public void shareImageBase64(final String base64Data, final String fileName, final String chooserTitle) {
            // Empty data is refused before moving to the UI thread.
            if (base64Data == null || base64Data.isEmpty()) {
                android.util.Log.e("MainActivityInterface", "shareImageBase64: empty base64 data");
                return;
            }
            final MainActivity activity = MainActivity.this;
            // Decoding and the file write happen on the UI thread.
            activity.runOnUiThread(() -> {
                try {
                    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                    File cacheDir = activity.getCacheDir();
                    // The page's file name is used as given, and the share type stays image/png
                    // whatever the name.
                    String safeName = (fileName == null || fileName.isEmpty()) ? "share_image.png" : fileName;
                    File outFile = resolveCacheFile(cacheDir, safeName);
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    // The FileProvider authority is the package name plus Cordova's core file
                    // provider suffix; the cache file must lie in a path that provider exposes.
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".cdv.core.file.provider",
                            outFile);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/png");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    // Read access to the content URI is granted to the app the user picks in the
                    // chooser.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String title = (chooserTitle != null) ? chooserTitle : "Share";
                    activity.startActivity(Intent.createChooser(share, title));
                } catch (Exception e) {
                    android.util.Log.e("MainActivityInterface", "shareImageBase64 failed", e);
                }
            });
        }

        /**
         * Same flow as shareImageBase64 with the text/vcard type and contact.vcf as the default
         * name.
         */
        @JavascriptInterface
        public void shareVcfBase64(final String base64Data, final String fileName, final String chooserTitle) {
            if (base64Data == null || base64Data.isEmpty()) {
                android.util.Log.e("MainActivityInterface", "shareVcfBase64: empty base64 data");
                return;
            }
            final MainActivity activity = MainActivity.this;
            activity.runOnUiThread(() -> {
                try {
                    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                    File cacheDir = activity.getCacheDir();
                    String safeName = (fileName == null || fileName.isEmpty()) ? "contact.vcf" : fileName;
                    File outFile = resolveCacheFile(cacheDir, safeName);
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".cdv.core.file.provider",
                            outFile);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/vcard");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String title = (chooserTitle != null) ? chooserTitle : "Share";
                    activity.startActivity(Intent.createChooser(share, title));
                } catch (Exception e) {
                    android.util.Log.e("MainActivityInterface", "shareVcfBase64 failed", e);
                }
            });
        }

        /**
         * Same flow with the message/rfc822 type and chat_history.eml as the default name.
         */
        @JavascriptInterface
        public void shareEmlBase64(final String base64Data, final String fileName, final String chooserTitle) {
            if (base64Data == null || base64Data.isEmpty()) {
                android.util.Log.e("MainActivityInterface", "shareEmlBase64: empty base64 data");
                return;
            }
            final MainActivity activity = MainActivity.this;
            activity.runOnUiThread(() -> {
                try {
                    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                    File cacheDir = activity.getCacheDir();
                    String safeName = (fileName == null || fileName.isEmpty()) ? "chat_history.eml" : fileName;
                    File outFile = resolveCacheFile(cacheDir, safeName);
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".cdv.core.file.provider",
                            outFile);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("message/rfc822");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String title = (chooserTitle != null) ? chooserTitle : "Share";
                    activity.startActivity(Intent.createChooser(share, title));
                } catch (Exception e) {
                    android.util.Log.e("MainActivityInterface", "shareEmlBase64 failed", e);
                }
            });
        }

        @JavascriptInterface
        public void setSpeakerMode(boolean enable) {
            // Same audio routing as the AtlayoInterface bridge, reachable through
            // window.MainActivity as well.
            MainActivity.this.runOnUiThread(() -> applyAudioSpeakerMode(enable));
        }

        @JavascriptInterface
        public void setEarpieceMode() {
            MainActivity.this.runOnUiThread(MainActivity.this::applyAudioEarpieceMode);
        }

        @JavascriptInterface
        public void releaseVoipAudioSession() {
            MainActivity.this.runOnUiThread(MainActivity.this::releaseVoipAudioSession);
        }

        /** Native call UI. */
        @JavascriptInterface
        public void nativeCallUiSync(String state, String callType, String name, String statusText, String remoteCameraOn, String localCameraOn) {
            // Camera flags arrive as strings; only true, in any case and after trimming, counts.
            runOnUiThread(() -> {
                boolean remoteCamera = remoteCameraOn != null && "true".equalsIgnoreCase(remoteCameraOn.trim());
                boolean localCamera = localCameraOn != null && "true".equalsIgnoreCase(localCameraOn.trim());
                boolean cameraOn = remoteCamera || localCamera;
                final boolean isVideoCall = callType != null && callType.equalsIgnoreCase("video");
                // The WebView layer is set before the overlay is synced, and only when remoteCamera
                // or localCamera is true.
                applyMainWebViewLayerForCallVideo(cameraOn);
                // Null name or status become empty strings for the overlay.
                getOrCreateNativeCallOverlay().sync(state, callType, name != null ? name : "", statusText != null ? statusText : "", remoteCamera, localCamera);
                // Immersive mode is entered only for a "video" call with remoteCamera set. Every
                // other sync exits it.
                if (isVideoCall && remoteCamera) {
                    enterCallImmersiveMode();
                } else {
                    exitCallImmersiveMode();
                }
            });
        }

        @JavascriptInterface
        public void nativeCallUiHide() {
            runOnUiThread(() -> {
                // Leaves immersive mode and resets the WebView to white even when the overlay was
                // never created.
                exitCallImmersiveMode();
                applyMainWebViewLayerForCallVideo(false);
                if (nativeCallOverlay != null) {
                    nativeCallOverlay.hide();
                }
            });
        }

        @JavascriptInterface
        public void nativeCallUiUpdate(String name, String statusText) {
            runOnUiThread(() -> getOrCreateNativeCallOverlay().updateTexts(name, statusText));
        }

        @JavascriptInterface
        public void nativeCallUiTimerVisible(boolean visible) {
            runOnUiThread(() -> getOrCreateNativeCallOverlay().setTimerVisible(visible));
        }

        @JavascriptInterface
        public void nativeCallUiTimerText(String text) {
            runOnUiThread(() -> getOrCreateNativeCallOverlay().setTimerText(text));
        }

        @JavascriptInterface
        public void nativeCallUiMuteVisual(boolean muted) {
            getOrCreateNativeCallOverlay().setMuteVisual(muted);
        }

        @JavascriptInterface
        public void nativeCallUiSpeakerVisual(boolean speakerOn) {
            getOrCreateNativeCallOverlay().setSpeakerVisual(speakerOn);
        }

        @JavascriptInterface
        public void nativeCallUiRefreshLabels() {
            runOnUiThread(() -> getOrCreateNativeCallOverlay().refreshLocalizedLabels());
        }

        @JavascriptInterface
        public void ensureWebRtcVideoLayer(boolean prewarm) {
            runOnUiThread(() -> applyMainWebViewLayerForCallVideo(prewarm));
        }

        @JavascriptInterface
        public void requestInterfaceReAdd() {
            runOnUiThread(() -> {
                android.util.Log.d("MainActivityInterface", "requestInterfaceReAdd from JS");
                ensureJavaScriptInterfaces();
            });
        }

        @JavascriptInterface
        public String getPendingLauncherAction() {
            // Returns the action and clears it; the injected launcher script calls this only right
            // before acting.
            if (pendingLauncherAction == null || pendingLauncherAction.isEmpty()) return "";
            String a = pendingLauncherAction;
            pendingLauncherAction = null;
            return a;
        }

        /** Same value, without clearing. */
        @JavascriptInterface
        public String peekPendingLauncherAction() {
            // Lets the script check readiness without consuming the action.
            if (pendingLauncherAction == null || pendingLauncherAction.isEmpty()) return "";
            return pendingLauncherAction;
        }

        @JavascriptInterface
        public String getPendingChatIntent() {
            // Empty string means no chat is pending; otherwise the group is returned once and
            // cleared, with Chat as the default name.
            if (pendingChatSub == null) return "";
            try {
                JSONObject o = new JSONObject();
                o.put("chat_sub", pendingChatSub);
                o.put("chat_txn", pendingChatTxn != null ? pendingChatTxn : "");
                o.put("chat_uid", pendingChatUid != null ? pendingChatUid : "");
                o.put("chat_name", pendingChatName != null ? pendingChatName : "Chat");
                String json = o.toString();
                pendingChatSub = null;
                pendingChatTxn = null;
                pendingChatUid = null;
                pendingChatName = null;
                return json;
            } catch (JSONException e) {
                android.util.Log.e("MainActivityInterface", "Error creating pending chat JSON", e);
                return "";
            }
        }

        @JavascriptInterface
        public String getPendingAtlayoIdentityLoginIntent() {
            // Optional fields are added only when non-empty, so the page sees them as absent
            // rather than empty; the client name defaults to Website.
            if (pendingAtlayoIdentitySessionToken == null) return "";
            try {
                JSONObject o = new JSONObject();
                o.put("sessionToken", pendingAtlayoIdentitySessionToken);
                o.put("clientName", pendingAtlayoIdentityClientName != null ? pendingAtlayoIdentityClientName : "Website");
                if (pendingAtlayoIdentityClientId != null && !pendingAtlayoIdentityClientId.isEmpty()) {
                    o.put("clientId", pendingAtlayoIdentityClientId);
                }
                if (pendingAtlayoIdentityRequestedScopes != null && !pendingAtlayoIdentityRequestedScopes.isEmpty()) {
                    o.put("requestedScopes", pendingAtlayoIdentityRequestedScopes);
                }
                if (pendingAtlayoIdentityScopeLabels != null && !pendingAtlayoIdentityScopeLabels.isEmpty()) {
                    o.put("scopeLabels", pendingAtlayoIdentityScopeLabels);
                }
                if (pendingAtlayoIdentityExpiresAt != null && !pendingAtlayoIdentityExpiresAt.isEmpty()) {
                    o.put("expiresAt", pendingAtlayoIdentityExpiresAt);
                }
                String json = o.toString();
                pendingAtlayoIdentitySessionToken = null;
                pendingAtlayoIdentityClientName = null;
                pendingAtlayoIdentityClientId = null;
                pendingAtlayoIdentityRequestedScopes = null;
                pendingAtlayoIdentityScopeLabels = null;
                pendingAtlayoIdentityExpiresAt = null;
                return json;
            } catch (JSONException e) {
                android.util.Log.e("MainActivityInterface", "Error creating pending Atlayo ID login JSON", e);
                return "";
            }
        }

        @JavascriptInterface
        public String getPendingMobileFileAccessIntent() {
            // desktop_local_ips is included only when present; the label defaults to Desktop.
            if (pendingMobileFileSessionId == null) return "";
            try {
                JSONObject o = new JSONObject();
                o.put("session_id", pendingMobileFileSessionId);
                o.put("desktop_label", pendingMobileFileDesktopLabel != null ? pendingMobileFileDesktopLabel : "Desktop");
                o.put("request_socket_id", pendingMobileFileRequestSocketId != null ? pendingMobileFileRequestSocketId : "");
                if (pendingMobileFileDesktopLocalIps != null && !pendingMobileFileDesktopLocalIps.isEmpty()) {
                    o.put("desktop_local_ips", pendingMobileFileDesktopLocalIps);
                }
                String json = o.toString();
                pendingMobileFileSessionId = null;
                pendingMobileFileDesktopLabel = null;
                pendingMobileFileRequestSocketId = null;
                pendingMobileFileDesktopLocalIps = null;
                return json;
            } catch (JSONException e) {
                android.util.Log.e("MainActivityInterface", "Error creating pending mobile file access JSON", e);
                return "";
            }
        }
    }

    // Interface for image viewer
    public static class ImageViewerInterface {
        /**
         * Used to start the viewer activity and to reach the main WebView.
         */
        private final MainActivity activity;
        
        public ImageViewerInterface(MainActivity activity) {
            this.activity = activity;
        }
        
        @JavascriptInterface
        public void openImageViewer(String imageUrl) {
            android.util.Log.d("ImageViewerInterface", "openImageViewer called with URL: " + imageUrl);
            // Empty or null URLs are refused before moving to the UI thread.
            if (imageUrl == null || imageUrl.isEmpty()) {
                android.util.Log.e("ImageViewerInterface", "Image URL is null or empty");
                return;
            }
            
            activity.runOnUiThread(() -> {
                try {
                    android.util.Log.d("ImageViewerInterface", "Creating Intent for ImageViewerActivity");
                    Intent intent = new Intent(activity, ImageViewerActivity.class);
                    intent.putExtra("imageUrl", imageUrl);
                    android.util.Log.d("ImageViewerInterface", "Starting ImageViewerActivity with URL: " + imageUrl);
                    activity.startActivity(intent);
                    android.util.Log.d("ImageViewerInterface", "ImageViewerActivity startActivity called successfully");
                } catch (Exception e) {
                    android.util.Log.e("ImageViewerInterface", "Error opening image viewer", e);
                    activity.runOnUiThread(() -> {
                        android.widget.Toast.makeText(activity, "Error opening image viewer: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
        
        @JavascriptInterface
        public void onImageEdited(String editedImageUrl) {
            activity.runOnUiThread(() -> {
                try {
                    // Pass the edited image URL to the page's onImageEdited handler
                    android.webkit.WebView webView = activity.getMainWebView();
                    if (webView != null) {
                        // The URL is escaped for a single-quoted JS string; a null editedImageUrl
                        // throws here and is only logged.
                        String script = "if(typeof onImageEdited === 'function') { onImageEdited('" + editedImageUrl.replace("\\", "\\\\").replace("'", "\\'") + "'); }";
                        webView.evaluateJavascript(script, null);
                    }
                } catch (Exception e) {
                    android.util.Log.e("ImageViewerInterface", "Error handling edited image", e);
                }
            });
        }
    }

    // Interface to sync data from WebView to SharedPreferences
    public static class DataSyncInterface {
        private final MainActivity activity;
        
        public DataSyncInterface(MainActivity activity) {
            this.activity = activity;
        }
        
        @JavascriptInterface
        public void syncLanguage(String lang) {
            // Null or empty languages are ignored, so the page cannot clear the stored language
            // through this call.
            if (lang == null || lang.isEmpty()) return;
            try {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lang", lang);
                editor.apply();
                android.util.Log.d("DataSyncBridge", "Language synced to SharedPreferences: " + lang);
                // After saving, the call overlay relabels itself; this creates the overlay if it
                // did not exist yet.
                activity.runOnUiThread(() -> {
                    NativeCallOverlay o = activity.getOrCreateNativeCallOverlay();
                    if (o != null) {
                        o.refreshLocalizedLabels();
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("DataSyncBridge", "Error syncing language", e);
            }
        }
        
        @JavascriptInterface
        public void syncThemeColor(String themeColor) {
            // Only exact dark or light are stored, matching the two values
            // getThemeColorFromMainApp returns.
            if (themeColor == null || (!themeColor.equals("dark") && !themeColor.equals("light"))) return;
            try {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("theme_color", themeColor);
                editor.apply();
                android.util.Log.d("DataSyncBridge", "Theme color synced to SharedPreferences: " + themeColor);
            } catch (Exception e) {
                android.util.Log.e("DataSyncBridge", "Error syncing theme color", e);
            }
        }
        
        @JavascriptInterface
        public void syncPhoneNumber(String phoneNumber) {
            // Stored in UserData as phone_number; null or empty values are ignored.
            if (phoneNumber == null || phoneNumber.isEmpty()) return;
            try {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("phone_number", phoneNumber);
                editor.apply();
                android.util.Log.d("DataSyncBridge", "Phone number synced to SharedPreferences");
            } catch (Exception e) {
                android.util.Log.e("DataSyncBridge", "Error syncing phone number", e);
            }
        }
        
        @JavascriptInterface
        public void syncContacts(String contactsJson) {
            // The whole contact list is stored as one JSON string, replacing the previous one.
            if (contactsJson == null || contactsJson.isEmpty()) return;
            try {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("contacts_json", contactsJson);
                editor.apply();
                android.util.Log.d("DataSyncBridge", "Contacts synced to SharedPreferences");
            } catch (Exception e) {
                android.util.Log.e("DataSyncBridge", "Error syncing contacts", e);
            }
        }
    }
}
