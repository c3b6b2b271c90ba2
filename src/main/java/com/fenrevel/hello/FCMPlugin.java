/*
 * Exposes Firebase Cloud Messaging to a Cordova web layer. execute maps action names to a token
 * fetch, topic subscribe or unsubscribe, or to storing long-lived callbacks for token refreshes
 * and notifications. The constructor records itself in a static, so other native code can push
 * results through sendTokenRefresh and sendNotification. Those results are delivered only after
 * the JavaScript side has called onTokenRefresh or registerNotification. The default Firebase app
 * is created here when it does not exist yet, and Firebase task listeners complete each
 * CallbackContext with success or error.
 */
package com.fenrevel.hello;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class FCMPlugin extends CordovaPlugin {
    private static final String TAG = "FCMPlugin";
    /**
     * Most recently constructed plugin, or null before Cordova creates one.
     */
    private static FCMPlugin instance;
    /**
     * Each later onTokenRefresh or registerNotification call replaces the stored context; a
     * context stays usable across many results because results are sent with keepCallback.
     */
    private CallbackContext tokenRefreshCallback = null;
    private CallbackContext notificationCallback = null;

    public FCMPlugin() {
        instance = this;
    }

    public static FCMPlugin getInstance() {
        return instance;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "FCMPlugin initialized");
        try {
            // getInstance throws IllegalStateException when no default app exists, which leads to
            // initialization below; if that also fails, the error is only logged.
            FirebaseApp firebaseApp = FirebaseApp.getInstance();
            Log.d(TAG, "Firebase already initialized: " + firebaseApp.getName());
        } catch (IllegalStateException e) {
            try {
                FirebaseApp.initializeApp(cordova.getActivity());
                Log.d(TAG, "Firebase initialized in FCMPlugin");
            } catch (Exception initEx) {
                Log.e(TAG, "Error initializing Firebase in FCMPlugin", initEx);
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "FCMPlugin execute called with action: " + action);
        if ("getToken".equals(action)) {
            getToken(callbackContext);
            return true;
        } else if ("onTokenRefresh".equals(action)) {
            // Nothing is sent now; the context is stored so that sendTokenRefresh can answer it
            // later.
            this.tokenRefreshCallback = callbackContext;
            return true;
        } else if ("registerNotification".equals(action)) {
            this.notificationCallback = callbackContext;
            return true;
        } else if ("subscribeToTopic".equals(action)) {
            String topic = args.getString(0);
            subscribeToTopic(topic, callbackContext);
            return true;
        } else if ("unsubscribeFromTopic".equals(action)) {
            String topic = args.getString(0);
            unsubscribeFromTopic(topic, callbackContext);
            return true;
        } else if ("ready".equals(action)) {
            callbackContext.success("FCMPlugin ready");
            return true;
        }
        return false;
    }

    private void getToken(final CallbackContext callbackContext) {
        // Work runs on Cordova's thread pool, and the answer arrives later from the Task listener,
        // not from this method.
        cordova.getThreadPool().execute(() -> {
            try {
                // Ensure Firebase is initialized
                try {
                    FirebaseApp.getInstance();
                    Log.d(TAG, "FirebaseApp already initialized");
                } catch (IllegalStateException e) {
                    Log.d(TAG, "FirebaseApp not initialized, initializing now...");
                    FirebaseApp.initializeApp(cordova.getActivity());
                }
                
                FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "Failed to get FCM token", task.getException());
                            callbackContext.error("Failed to get FCM token: " + Objects.requireNonNull(task.getException()).getMessage());
                            return;
                        }
                        String token = task.getResult();
                        Log.d(TAG, "FCM Token retrieved");
                        callbackContext.success(token);
                    });
            } catch (Exception e) {
                // Reached only when initialization or registering the listener throws
                // synchronously; a failed token task reports through the listener instead. Here
                // initialization is tried once more, and if that throws, the first exception's
                // message is returned.
                Log.e(TAG, "Error getting FCM token", e);
                try {
                    // One more attempt with Firebase initialization
                    FirebaseApp.initializeApp(cordova.getActivity());
                    FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                callbackContext.error("Failed to get FCM token after initialization: " + Objects.requireNonNull(task.getException()).getMessage());
                                return;
                            }
                            String token = task.getResult();
                            Log.d(TAG, "FCM Token retrieved after retry");
                            callbackContext.success(token);
                        });
                } catch (Exception initEx) {
                    Log.e(TAG, "Failed to initialize Firebase", initEx);
                    callbackContext.error("Exception getting FCM token: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Completion arrives through the Task listener as success with no value or a fixed error
     * string.
     */
    private void subscribeToTopic(String topic, CallbackContext callbackContext) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Subscribed to topic: " + topic);
                    callbackContext.success();
                } else {
                    Log.e(TAG, "Failed to subscribe to topic: " + topic, task.getException());
                    callbackContext.error("Failed to subscribe to topic");
                }
            });
    }

    private void unsubscribeFromTopic(String topic, CallbackContext callbackContext) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Unsubscribed from topic: " + topic);
                    callbackContext.success();
                } else {
                    Log.e(TAG, "Failed to unsubscribe from topic: " + topic, task.getException());
                    callbackContext.error("Failed to unsubscribe from topic");
                }
            });
    }

    public void sendTokenRefresh(String token) {
        // When JavaScript has not registered yet, the token is dropped.
        if (tokenRefreshCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, token);
            // keepCallback leaves the JavaScript callback registered so that later refreshes can
            // reuse the same context.
            result.setKeepCallback(true);
            tokenRefreshCallback.sendPluginResult(result);
        }
    }

    public void sendNotification(String message) {
        if (notificationCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            notificationCallback.sendPluginResult(result);
        }
    }

    /**
     * Lets other native code check whether JavaScript has registered for notification events.
     */
    public boolean hasNotificationCallback() {
        return notificationCallback != null;
    }
}
