package com.fenrevel.hello;

import android.Manifest;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CoreAndroid;

public class MainActivity extends CordovaActivity 
{
    /**
     * Points at the most recently created activity. It is set in onCreate and never cleared in
     * this class.
     */
    private static MainActivity instance;
    /**
     * Static pending values outlive any single activity instance, so a value set by one launch can
     * be consumed after recreation.
     */
    private static String pendingLauncherAction = null;
    private static String pendingMobileFileSessionId = null;
    private static String pendingAtlayoIdentitySessionToken = null;
    private NotificationInterface notificationInterface = null;
    private ImageViewerInterface imageViewerInterface = null;
    private MainActivityInterface mainActivityInterface = null;
    private boolean notificationHandled = false; // Flag to prevent duplicate notification handling
    private boolean callImmersiveActive = false;

    private NativeCallOverlay nativeCallOverlay;

    private BroadcastReceiver pipActionReceiver;

    private boolean interfaceVerificationInProgress = false; // Flag to prevent multiple verification attempts
    private boolean interfaceVerificationSucceeded = false; // Cache if verification already succeeded
    private boolean chatIntentFromNotificationTap = false;
    private boolean deepLinkHandledInOnCreate = false;

    /**
     * JS bridge for audio routing during calls; every call is forwarded to the UI thread.
     */
    public static class AudioRoutingInterface {
        private final MainActivity activity;

        public AudioRoutingInterface(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void requestInterfaceReAdd() {
            activity.runOnUiThread(() -> {
                Log.d("AudioRouting", "Interface re-add requested from JavaScript");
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
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pipActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.fenrevel.hello.PIP_SWITCH_CAMERA".equals(intent.getAction())) {
                    WebView wv = getMainWebView();
                    if (wv != null) {
                        // The typeof guard makes this a no-op when the page has not defined
                        // switchCallCamera, instead of throwing.
                        wv.evaluateJavascript("(typeof switchCallCamera==='function')&&switchCallCamera();", null);
                    }
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from this app, such as the PiP
        // action PendingIntent. It is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, pipActionReceiver, new IntentFilter("com.fenrevel.hello.PIP_SWITCH_CAMERA"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Set window soft input mode to adjust resize for better landscape keyboard handling
        // This ensures the WebView properly resizes when the keyboard appears
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // Set static instance reference
        instance = this;
        
        // Reset notification handled flag for new activity
        notificationHandled = false;
        interfaceVerificationInProgress = false;
        interfaceVerificationSucceeded = false;

        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // PictureInPictureParams needs API 26. Auto-enter needs API 31.
                    if (android.os.Build.VERSION.SDK_INT >= 26
                        && nativeCallOverlay != null
                        && nativeCallOverlay.isVideoCallActive()) {
                        try {
                            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                            if (android.os.Build.VERSION.SDK_INT >= 31) {
                                builder.setAutoEnterEnabled(true);
                            }
                            try {
                                java.util.List<RemoteAction> actions = new java.util.ArrayList<>();
                                // Request code 0 plus FLAG_UPDATE_CURRENT means all three PiP
                                // action sites share one PendingIntent. FLAG_IMMUTABLE is needed
                                // because Android 12+ rejects PendingIntents that state no
                                // mutability. setPackage makes the broadcast explicit, so the
                                // not-exported receiver still gets it.
                                PendingIntent switchCamera = PendingIntent.getBroadcast(MainActivity.this, 0, new Intent("com.fenrevel.hello.PIP_SWITCH_CAMERA").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                Icon sc = Icon.createWithResource(MainActivity.this, R.drawable.ic_native_call_switch_camera);
                                actions.add(new RemoteAction(sc, "Switch Camera", "Switch Camera", switchCamera));
                                builder.setActions(actions);
                            } catch (Exception actionErr) {
                                Log.e("MainActivity", "Failed to add PiP actions", actionErr);
                            }
                            enterPictureInPictureMode(builder.build());
                            // Returning here stops back from also navigating the WebView. If
                            // entering PiP throws, control falls through to normal back handling.
                            return;
                        } catch (Exception e) {
                            Log.e("MainActivity", "Failed to enter PiP on back pressed", e);
                        }
                    }
                    // This lookup is null-safe; if appView, the plugin manager or the plugin is
                    // absent, only the system default remains.
                    CoreAndroid appPlugin = appView != null && appView.getPluginManager() != null ? ((CoreAndroid) appView.getPluginManager().getPlugin("CoreAndroid")) : null;
                    if (appPlugin != null) {
                        // Back goes to the first match: a JS "backbutton" listener, then WebView
                        // history, then the system default below.
                        if (appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK)) {
                            appPlugin.fireJavascriptEvent("backbutton");
                            return;
                        } else if (appView.canGoBack()) {
                            appView.backHistory();
                            return;
                        }
                    }
                    // Disable this callback before re-dispatching so the dispatcher skips it and
                    // runs the next handler or the default finish. Without that, the call would
                    // re-enter this method. It is re-enabled right after so later back presses
                    // arrive here again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        );

        // Check for mini-app deep link first
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("miniapp_url")) {
            String miniappUrl = intent.getStringExtra("miniapp_url");
            // Accept multiple param aliases to prevent "title undefined" when the launcher passes a different key.
            String miniappNameParam = intent.getStringExtra("miniapp_title");
            // Title aliases are tried in order: miniapp_title, miniapp_name, app_title, app_name.
            // The first non-empty value wins. If all are missing, "Mini-App" is used.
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
            final String miniappShowbar = intent.getStringExtra("miniapp_showbar");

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
                        // Gives the document intent a data URI derived from the URL. Equal URLs
                        // get the same URI, and different URLs can share a hash code.
                        miniappIntent.setData(android.net.Uri.parse("miniapp://" + miniappUrl.hashCode()));
                        MainActivity.this.startActivity(miniappIntent);
                        MainActivity.this.finishAndRemoveTask();
                    });
                }, 300);
                // This return skips interface setup and loadUrl for mini-app launches. This
                // activity only waits 300 ms plus the SSL warm-up, then hands off and removes its
                // task. Note that instance and the back callback are already set up at this point.
                return;
            }
        }

        extractPendingLauncherAction(getIntent());
        handleShareIntent(getIntent());

        // Fix for FCM notification intents - ensure intent has proper component
        // when notification is clicked from background
        if (intent != null && intent.getAction() != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.getComponent() == null) {
            // setIntent stores the corrected intent so later getIntent() calls in onCreate and
            // onResume see the component.
            intent.setComponent(new ComponentName(this, MainActivity.class));
            setIntent(intent);
            Log.d("MainActivity", "Fixed intent component for FCM notification click");
        }

        // Captured in a final local so the delayed lambda uses the intent as it is now, including
        // the component fixed above. 150 ms gives the WebView time before the handler runs.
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
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.postDelayed(() -> {
                handleFCMNotificationIntent(pendingFCMIntent);
            }, 150);
        } else {
            Log.d("MainActivity", "onCreate - Intent is null");
        }

        if (handleDeepLink(getIntent())) {
            deepLinkHandledInOnCreate = true;
        }

        // Check if started in background
        Bundle extras = getIntent().getExtras();
        // Launches that pass cdvStartInBackground still complete setup, but the task is sent
        // behind other apps.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Initialize interfaces on main thread
        notificationInterface = new NotificationInterface(this);
        imageViewerInterface = new ImageViewerInterface(this);

        // Initialize mainActivityInterface BEFORE loadUrl() is called
        // This ensures interfaces are added to the WebView before the page starts loading
        if (mainActivityInterface == null) {
            mainActivityInterface = new MainActivityInterface();
        }
        
        // Configure scrolling and add interfaces BEFORE loading the URL
        if (appView != null && appView.getView() != null) {
            WebView webView = (WebView) appView.getView();
            if (webView != null) {
                try {
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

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
                    webView.addJavascriptInterface(notificationInterface, "NotificationInterface");
                    webView.addJavascriptInterface(new DataSyncInterface(this), "DataSyncBridge");
                    webView.addJavascriptInterface(getMobileFileBridge(), "MobileFileBridge");
                    // AtlayoInterface: Audio routing for WebRTC
                    webView.addJavascriptInterface(new AudioRoutingInterface(this), "AtlayoInterface");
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
            // post() runs after the current message, so this pass happens once the WebView has
            // been laid out. It covers the case where adding interfaces above failed.
            appView.getView().post(() -> {
                ensureJavaScriptInterfaces();
            });
        } else {
            // If appView isn't ready yet, use a delayed approach
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.postDelayed(() -> {
                ensureJavaScriptInterfaces();
            }, 50);
        }
        
        // Inject onPageFinished listener to re-add interfaces when page loads
        injectPageLoadInterfaceHandler();

        // POST_NOTIFICATIONS is required on Android 13+ for notification UI to show.
        // Ask once the app has been running briefly.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            requestPostNotificationsPermissionIfNeeded();
        }, 2500);

        // Safety net: re-run the pending-action dispatcher shortly after load.
        if (pendingLauncherAction != null) {
            android.os.Handler safetyHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            safetyHandler.postDelayed(this::injectLauncherShortcutJsIfPending, 800);
            safetyHandler.postDelayed(this::injectLauncherShortcutJsIfPending, 2200);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replace the stored intent so onResume, which runs after this, reads the new extras
        // rather than the launch intent.
        setIntent(intent);

        extractPendingLauncherAction(intent);

        handleShareIntent(intent);

        // Reset notification handled flag for new intent
        notificationHandled = false;

        // Set for every new intent, whatever its source.
        chatIntentFromNotificationTap = true;
        deepLinkHandledInOnCreate = false;

        Log.d("MainActivity", "onNewIntent called");
        
        // Handle FCM notification click data (internal method for onNewIntent)
        this.handleFCMNotificationIntentInternal(intent);

        // Inject a few times so backgrounded WebViews / delayed dispatchers still pick up the action.
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        // All three attempts fire whether or not an earlier one worked, so the targets must
        // tolerate being run more than once.
        h.postDelayed(this::injectLauncherShortcutJsIfPending, 0);
        h.postDelayed(this::injectLauncherShortcutJsIfPending, 400);
        h.postDelayed(this::injectLauncherShortcutJsIfPending, 1200);

        // Same for mobile-file access sessions: retry in case dispatcher wasn't ready
        // the first time.
        h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 0);
        h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 400);
        h.postDelayed(this::openMobileFileAccessFromNotificationIfReady, 1200);

        h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 0);
        h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 400);
        h.postDelayed(this::openAtlayoIdentityLoginFromNotificationIfReady, 1200);
    }

    /**
     * Updates both the in-memory state and SharedPreferences. apply() writes asynchronously, so a
     * reader of the prefs may briefly see the old value.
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
        setAppForegroundPreference(true);
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop() so the flag is already false while the rest of the stop
        // runs.
        setAppForegroundPreference(false);
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (MobileFileAccessNotifier.getActiveSessionId() != null
                || (nativeCallOverlay != null && nativeCallOverlay.isVideoCallActive())) {
            // Set before super.onPause() because the Cordova base pause reads keepRunning. This
            // keeps the WebView running during a file-access session or video call. Nothing in
            // this method sets it back to false.
            keepRunning = true;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pipActionReceiver != null) {
            try {
                // Exceptions are ignored because unregistering a receiver that is not registered
                // throws IllegalArgumentException.
                unregisterReceiver(pipActionReceiver);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Actions are attached only when autoEnter is true, so turning it off also drops the
     * switch-camera button. Below API 31 only the actions change, since auto-enter cannot be set.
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
                setPictureInPictureParams(builder.build());
            } catch (Exception e) {
                Log.e("MainActivity", "Failed to update PiP params", e);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Pressing Home during a video call shrinks it to PiP with the same action as the back
            // path. When auto-enter is already on (API 31+), the system may enter PiP on its own.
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
            nativeCallOverlay.setPipMode(isInPictureInPictureMode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        setAppForegroundPreference(true);

        // Reset verification flag when resuming (in case it was stuck)
        interfaceVerificationInProgress = false;

        // Cache check: if page URL is empty, reset cache
        WebView webView = getMainWebView();
        if (webView != null) {
            String currentUrl = webView.getUrl();
            // An empty, null or about:blank URL means no page is loaded, so the cached
            // verification result cannot be trusted.
            if (currentUrl == null || currentUrl.isEmpty() || currentUrl.equals("about:blank")) {
                // Page not loaded or reloaded, reset cache
                interfaceVerificationSucceeded = false;
            }
        }

        // Check if WebView already has content loaded (page finished loading)
        WebView currentWebView = getMainWebView();
        if (currentWebView != null) {
            String currentUrl = currentWebView.getUrl();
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
                    // Attempts fire at 200, 500, 800, 1100 and 1400 ms. Only the last one (i == 4,
                    // 1400 ms) also runs verification.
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
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String appId = extras.getString("app_id");
                    String appUrl = extras.getString("app_url");
                    // Both app_id and app_url must be present. An intent with only one of them is
                    // not treated as a notification here.
                    if (appId != null && appUrl != null) {
                        Log.d("MainActivity", "onResume - Found FCM notification data that wasn't handled in onCreate, handling now");
                        handleFCMNotificationIntentInternal(intent);
                    }
                }
            }
        }

        // Ensure launcher-shortcut JS still fires on app resume.
        if (pendingLauncherAction != null) {
            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            h.postDelayed(this::injectLauncherShortcutJsIfPending, 0);
            h.postDelayed(this::injectLauncherShortcutJsIfPending, 250);
            h.postDelayed(this::injectLauncherShortcutJsIfPending, 900);
        }

        // Normal bars are restored only outside call immersive mode. Posting defers it to the next
        // main-loop pass.
        if (!callImmersiveActive) {
            // Reapply normal system bars on the next main-loop pass.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> reapplyNormalSystemChrome());
        }
    }
    
    private void createNotificationChannel() {
        NotificationSoundHelper.ensureDefaults(this);
    }
    
    private void requestPostNotificationsPermissionIfNeeded() {
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33, so older versions
        // skip the request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    1002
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
        // Retries are scheduled only if the internal handler left a session pending. They run at
        // 800, 2200 and 4500 ms.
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

    /**
     * The JS opens a chat only when the bridge returns non-empty JSON with chat_sub and openChat
     * exists. Missing chat_txn and chat_uid become empty strings, and a missing name becomes
     * "Chat". Any parse error is caught and logged to the console.
     */
    private void openChatFromNotificationIfReady() {
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView == null) return;

            String js =
                "try{var j=window.MainActivity&&typeof window.MainActivity.getPendingChatIntent==='function'&&window.MainActivity.getPendingChatIntent();" +
                "if(j&&j.length>0){var d=JSON.parse(j);" +
                "if(d.chat_sub&&typeof openChat==='function')openChat('chat_bubble',d.chat_sub,d.chat_txn||'',d.chat_uid||'',d.chat_name||'Chat');}}catch(e){console.warn('openChatFromNotification',e);}";
            webView.evaluateJavascript(js, null);
            Log.d("MainActivity", "Injected openChatFromNotification JS (app already open)");
        });
    }
    
}
