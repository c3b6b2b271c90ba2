package com.fenrevel.hello;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

/**
 * MainActivity for Atlayo
 * Extends CordovaActivity to support Cordova JavaScript interface
 */
public class MainActivity extends CordovaActivity {

    private static final class StatusBarSnapshot {
        boolean statusBarOverlays;
        int windowStatusBarColor;
        int statusBarViewColor;
    }

    /**
     * Passes the phone permission result to the page's window.onPhonePermissionResult callback.
     */
    private void notifyPhonePermissionResult(boolean granted) {
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView != null) {
                // Boolean.valueOf formats as the JS literal true or false. The typeof guard keeps
                // pages without the callback from throwing.
                webView.evaluateJavascript(String.format(
                    "if(typeof window.onPhonePermissionResult === 'function'){ window.onPhonePermissionResult(%s); }",
                    Boolean.valueOf(granted)), null);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // An empty grantResults (a cancelled request) counts as denied, and only the first
            // permission's result is used.
            boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            notifyPhonePermissionResult(granted);
            return;
        }
        // The POST_NOTIFICATIONS result is only logged; the page is not told.
        if (requestCode == 1002) {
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
        // The body is posted to the UI thread, so callers on any thread (including the JS bridge
        // thread) may call this.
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
                    webView.addJavascriptInterface(new AudioRoutingInterface(this), "AndroidInterface");
                    DataSyncInterface dataSyncInterface = new DataSyncInterface(this);
                    webView.addJavascriptInterface(dataSyncInterface, "DataSyncBridge");
                    webView.addJavascriptInterface(getMobileFileBridge(), "MobileFileBridge");
                    webView.addJavascriptInterface(notificationInterface, "NotificationInterface");
                    // "MainActivity" is the name the verification scripts probe for, so renaming
                    // it makes every check fail.
                    webView.addJavascriptInterface(mainActivityInterface, "MainActivity");
                    webView.addJavascriptInterface(imageViewerInterface, "ImageViewerInterface");
                    Log.d("MainActivity", "JavaScript interfaces ensured/added to WebView");
                    Log.d("MainActivity", "MainActivity interface registered with instance: " + (mainActivityInterface != null ? "YES" : "NO"));
                    
                    // Verify the interface was actually added
                    android.webkit.WebView verifyWebView = webView;
                    if (verifyWebView != null) {
                        String currentUrl = verifyWebView.getUrl();
                        Log.d("MainActivity", "WebView URL: " + currentUrl);
                        
                        // Only start verification if not already in progress or succeeded
                        if (!interfaceVerificationInProgress && !interfaceVerificationSucceeded) {
                            interfaceVerificationInProgress = true;
                            verifyInterfaceWithRetry(verifyWebView, 0);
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
            // A page that still has no URL moves on to the next attempt without checking
            // readiness. If that happens at attempt 2, the next call is attempt 3, which gives up
            // and shows the restart toast.
            if (currentUrl == null || currentUrl.isEmpty() || currentUrl.equals("about:blank")) {
                Log.d("MainActivity", "Page not loaded yet (URL: " + currentUrl + "), retrying verification (attempt " + (attempt + 1) + "/3)");
                verifyInterfaceWithRetry(webView, attempt + 1);
                return;
            }
            
            // Page has a URL; wait for the document to be ready (the last attempt verifies regardless)
            webView.evaluateJavascript("document.readyState", state -> {
                // evaluateJavascript hands back the result JSON-encoded, so a string arrives
                // wrapped in quotes and is stripped before comparing. Readiness is only waited on
                // while attempt < 2, so attempt 2 (the third) runs the check even if the page is
                // still loading.
                String stateStr = (state != null) ? state.replaceAll("^\"|\"$", "") : "";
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
                // As with the readyState check, the quotes from the JSON-encoded result are
                // removed. A script that returns nothing arrives as "null" and falls through to
                // the retry branch.
                String resultStr = (result != null) ? result.replaceAll("^\"|\"$", "") : "";
                boolean isAvailable = "available".equals(resultStr);
                boolean isPartial = "partial".equals(resultStr);
                
                Log.d("MainActivity", "Verification result: '" + resultStr + "' (raw: " + result + ")");
                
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
                    verifyInterfaceWithRetry(webView, attempt + 1);
                }
            }
        );
    }
    
    /**
     * Inject JavaScript to verify interfaces are available
     */
    private void injectInterfaceVerification() {
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView != null) {
                // Logs to the page console only; it changes no verification state.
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

                // The native re-add runs after 800 ms. The notification file-access handoff is
                // tried at 800 ms and again at 2200 ms in case the page was not ready the first
                // time.
                new Handler(Looper.getMainLooper()).postDelayed(this::ensureJavaScriptInterfaces, 800);
                new Handler(Looper.getMainLooper()).postDelayed(this::openMobileFileAccessFromNotificationIfReady, 800);
                new Handler(Looper.getMainLooper()).postDelayed(this::openMobileFileAccessFromNotificationIfReady, 2200);
            }
        });
    }

    private boolean voipAudioFocusHeld = false;
    private AudioFocusRequest voipAudioFocusRequest;
    private AudioManager.OnAudioFocusChangeListener voipAudioFocusListener;
    private Runnable voipAudioFocusRetryRunnable;
    private boolean voipAudioFocusRetryScheduled = false;

    /** JS bridge: {@code window.AtlayoInterface} */
    public static class AudioRoutingInterface {
        private final MainActivity activity;

        public AudioRoutingInterface(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Called from the page's polling script while MainActivity is still undefined. It moves
         * the work to the UI thread because bridge methods run off it.
         */
        @JavascriptInterface
        public void requestInterfaceReAdd() {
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
            // The pending intent is read only when both the bridge getter and the page handler
            // exist. A null or empty string is skipped, and a JSON.parse failure is caught and
            // only logged in the console.
            webView.evaluateJavascript(
                "try{if(window.MainActivity&&typeof window.MainActivity.getPendingAtlayoIdentityLoginIntent==='function'&&typeof handlePendingAtlayoIdentityLoginFromNotification==='function'){var j=window.MainActivity.getPendingAtlayoIdentityLoginIntent();if(j&&j.length>0)handlePendingAtlayoIdentityLoginFromNotification(JSON.parse(j));}}catch(e){console.warn('openAtlayoIdentityLoginFromNotification',e);}",
                null);
            Log.d("MainActivity", "Injected openAtlayoIdentityLoginFromNotification JS");
        });
    }

    private void scheduleVoipAudioFocusRetry() {
        if (voipAudioFocusRetryRunnable == null) {
            // The runnable is created once and then reused, so removeCallbacks below always
            // matches the instance that was posted.
            voipAudioFocusRetryRunnable = () -> {
                voipAudioFocusRetryScheduled = false;
                requestVoipAudioFocusIfNeeded();
            };
        }
        // Several focus-loss callbacks in a row collapse into one pending retry. The flag is
        // cleared when the runnable runs or when the session is released.
        if (voipAudioFocusRetryScheduled) return;
        voipAudioFocusRetryScheduled = true;
        voipAudioFocusHandler.removeCallbacks(voipAudioFocusRetryRunnable);
        voipAudioFocusHandler.postDelayed(voipAudioFocusRetryRunnable, 300);
    }

    private void requestVoipAudioFocusIfNeeded() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || voipAudioFocusHeld) {
            return;
        }
        if (voipAudioFocusListener == null) {
            voipAudioFocusListener = focusChange -> {
                android.util.Log.d("AudioRouting", "onAudioFocusChange: " + focusChange);
                // Any loss, including transient and duckable ones, marks focus as not held and
                // asks for it again after 300 ms. This keeps going until releaseVoipAudioSession
                // cancels it.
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
            // Delayed focus gain is accepted, but only AUDIOFOCUS_REQUEST_GRANTED sets
            // voipAudioFocusHeld. A delayed or failed result leaves it false, so the next speaker
            // or earpiece call requests again.
            voipAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(voipAudioFocusListener)
                .build();
            result = audioManager.requestAudioFocus(voipAudioFocusRequest);
        } else {
            // Before API 26 the listener itself identifies the request, which is why
            // releaseVoipAudioSession abandons focus with the same listener.
            result = audioManager.requestAudioFocus(
                voipAudioFocusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        voipAudioFocusHeld = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        android.util.Log.d("AudioRouting", "requestVoipAudioFocus result=" + result + " held=" + voipAudioFocusHeld);
    }

    public void releaseVoipAudioSession() {
        // The pending retry is cancelled first; otherwise it could take focus back after the
        // session has been released.
        if (voipAudioFocusRetryRunnable != null) {
            voipAudioFocusHandler.removeCallbacks(voipAudioFocusRetryRunnable);
        }
        voipAudioFocusRetryScheduled = false;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (voipAudioFocusHeld) {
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
            // voipAudioFocusHeld is forced to false even if an AudioManager call throws, so the
            // next request is not skipped.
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

    public void applyAudioSpeakerMode(boolean useSpeaker) {
        try {
            // Focus is requested before switching to MODE_IN_COMMUNICATION. The mode switch
            // happens whether or not focus was granted.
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
    
    /**
     * Handler for VoiceCall audio focus retries.
     */
    private final android.os.Handler voipAudioFocusHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    
    /**
     * Flag to prevent duplicate interface verification attempts.
     */
    private boolean interfaceVerificationInProgress = false;
    /**
     * Once set, this stays true for the life of the activity, so verification runs successfully at
     * most once.
     */
    private boolean interfaceVerificationSucceeded = false;
}
