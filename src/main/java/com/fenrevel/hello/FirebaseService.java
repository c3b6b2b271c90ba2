/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, and turns each data payload into
 * an Android notification, a JSON string forwarded to the JavaScript layer through the FCMPlugin
 * singleton, or both. onMessageReceived tests flag keys in a fixed order: call cancel,
 * chat-message cancel, file-access request, identity login, chat message, incoming call, then
 * mini-app. A local wasHandled flag lets at most one of those branches run per message. Foreground
 * state comes from ChatNotificationState, with the "app_prefs" shared preferences as a fallback.
 * Chat and mini-app notifications are posted at once; a background thread may then download an
 * icon and repost the same notification ID with a large icon on the main looper.
 */
package com.fenrevel.hello;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

/**
 * Firebase messaging service. The system creates it and calls its callbacks. It keeps no fields
 * beyond the log tag, so each message is routed only from its own payload and from foreground
 * state read at the time it arrives.
 */
public class FirebaseService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseService";

    @Override
    public void onNewToken(String token) {
        // The superclass runs first. The token is then handed to the plugin only when a plugin
        // instance exists; with no instance it is only logged here.
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        
        if (FCMPlugin.getInstance() != null) {
            FCMPlugin.getInstance().sendTokenRefresh(token);
        }
    }

    /**
     * Forward FCM data payload to JavaScript via FCMPlugin (e.g. while app is open).
     */
    private void forwardDataToJs(Map<String, String> data, String logLabel) {
        // Only forwards while the app counts as foreground and a plugin instance exists. Otherwise
        // it returns silently, so the caller carries on whether or not anything was sent.
        if (!isAppForegroundActive()) {
            return;
        }
        if (FCMPlugin.getInstance() == null) {
            return;
        }

        try {
            // The string map is flattened into a JSONObject, so every value reaches JavaScript as
            // a JSON string. For example, {"incoming_call":"1"} stays "1", not a number.
            JSONObject dataJson = new JSONObject();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                dataJson.put(entry.getKey(), entry.getValue());
            }

            FCMPlugin.getInstance().sendNotification(dataJson.toString());
            Log.d(TAG, logLabel);

        } catch (Exception e) {
            // The exception is logged and swallowed, so a failed forward never stops the caller
            // from marking the message handled.
            Log.e(TAG, "Error forwarding data to JavaScript", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The superclass call comes before any routing; everything after it depends only on the
        // RemoteMessage and on foreground state.
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "onMessageReceived called - From: " + remoteMessage.getFrom());
        Log.d(TAG, "Message ID: " + remoteMessage.getMessageId());
        // A message counts as "Notification+Data" whenever it has a notification block, even if
        // its data map is empty.
        Log.d(TAG, "Message Type: " + (remoteMessage.getNotification() != null ? "Notification+Data" : "Data-only"));

        // Handle data payload
        boolean wasHandled = false;
        // With an empty map, the whole routing block is skipped and only the notification-payload
        // section below runs.
        Map<String, String> data = remoteMessage.getData();
        if (!data.isEmpty()) {
            Log.d(TAG, "Message data payload: " + data);

            // call_cancel — dismiss system notification, forward to JS
            String callCancel = data.get("call_cancel");
            // isTruthy accepts "true" in any case or "1" after trimming, so " TRUE " cancels a
            // call but "yes" does not.
            if (isTruthy(callCancel)) {
                Log.d(TAG, "call_cancel — dismissing notification for call_id=" + data.get("call_id"));
                // The system notification is dismissed only for a non-empty call_id. The payload
                // is still forwarded to JavaScript without one.
                String cancelCallId = data.get("call_id");
                if (cancelCallId != null && !cancelCallId.isEmpty()) {
                    com.fenrevel.hello.IncomingCallNotifier.dismiss(this, cancelCallId);
                }
                // Forward to JavaScript
                if (FCMPlugin.getInstance() != null) {
                    try {
                        org.json.JSONObject dataJson = new org.json.JSONObject();
                        for (java.util.Map.Entry<String, String> entry : data.entrySet()) {
                            dataJson.put(entry.getKey(), entry.getValue());
                        }
                        FCMPlugin.getInstance().sendNotification(dataJson.toString());
                        Log.d(TAG, "call_cancel forwarded to JavaScript");
                    } catch (Exception e) {
                        Log.e(TAG, "Error forwarding call_cancel to JavaScript", e);
                    }
                }
                // Marking the message handled here means a payload that also carries, say,
                // incoming_call="1" will not ring after being cancelled.
                wasHandled = true;
            }

            String chatMessageCancel = data.get("chat_message_cancel");
            // Both IDs are passed as raw map values and may be null. The payload is not forwarded
            // to JavaScript in this branch.
            if (!wasHandled && isTruthy(chatMessageCancel)) {
                Log.d(TAG, "chat_message_cancel — dismissing notification for message_id=" + data.get("message_id"));
                ChatNotificationHelper.dismissMessageNotification(
                    this,
                    data.get("notification_id"),
                    data.get("message_id")
                );
                wasHandled = true;
            }

            // mobile file access requests from desktop
            String mobileFileAccessRequest = data.get("mobile_file_access_request");
            // A file-access request without session_id gets no notification, but it is still
            // forwarded and still marked handled.
            if (!wasHandled && isTruthy(mobileFileAccessRequest)) {
                Log.d(TAG, "Detected mobile_file_access_request notification");
                String sessionId = data.get("session_id");
                if (sessionId != null && !sessionId.isEmpty()) {
                    String desktopLabel = data.get("desktop_label");
                    String requestSocketId = data.get("request_socket_id");
                    String desktopLocalIps = data.get("desktop_local_ips");
                    // The label falls back from desktop_label to title to the literal "Desktop". A
                    // payload with only title "Office PC" shows "Office PC"; one with neither
                    // shows "Desktop".
                    if (desktopLabel == null || desktopLabel.isEmpty()) {
                        desktopLabel = data.get("title");
                    }
                    if (desktopLabel == null || desktopLabel.isEmpty()) {
                        desktopLabel = "Desktop";
                    }
                    // Notifier failures are caught so that the JavaScript forward and the handled
                    // flag below still happen.
                    try {
                        com.fenrevel.hello.MobileFileAccessNotifier.showRequest(
                            this,
                            sessionId,
                            desktopLabel,
                            requestSocketId,
                            desktopLocalIps
                        );
                    } catch (Exception e) {
                        Log.e(TAG, "MobileFileAccessNotifier.showRequest failed", e);
                    }
                } else {
                    Log.w(TAG, "mobile_file_access_request missing session_id");
                }
                // This forward runs whether or not a notification was shown, and it is gated on
                // foreground inside forwardDataToJs.
                forwardDataToJs(data, "mobile_file_access_request also forwarded to JavaScript (foreground)");
                wasHandled = true;
            }

            // Identity login approvals
            String atlayoIdLoginRequest = data.get("atlayo_id_login_request");
            // The login branch matches either a truthy atlayo_id_login_request flag or a type
            // value of exactly "atlayo_id_login".
            if (!wasHandled && (
                isTruthy(atlayoIdLoginRequest) ||
                "atlayo_id_login".equals(data.get("type"))
            )) {
                Log.d(TAG, "Detected atlayo_id_login_request notification");
                String sessionToken = data.get("session_token");
                // Each field is read first under its snake_case key, then under its camelCase key.
                // An empty snake_case value counts as missing.
                if (sessionToken == null || sessionToken.isEmpty()) {
                    sessionToken = data.get("sessionToken");
                }
                if (sessionToken != null && !sessionToken.isEmpty()) {
                    String clientName = data.get("client_name");
                    if (clientName == null || clientName.isEmpty()) {
                        clientName = data.get("clientName");
                    }
                    // clientName tries client_name, then clientName, then title, and may still be
                    // null when it reaches the notifier.
                    if (clientName == null || clientName.isEmpty()) {
                        clientName = data.get("title");
                    }
                    String clientId = data.get("client_id");
                    if (clientId == null || clientId.isEmpty()) {
                        clientId = data.get("clientId");
                    }
                    // For scope_labels and expires_at, the key choice tests only for null. An
                    // empty snake_case value is used as is and hides a filled camelCase one.
                    try {
                        com.fenrevel.hello.AtlayoIdentityLoginNotifier.showRequest(
                            this,
                            sessionToken,
                            clientName,
                            clientId,
                            data.get("requested_scopes"),
                            data.get(data.get("scope_labels") != null ? "scope_labels" : "scopeLabels"),
                            data.get(data.get("expires_at") != null ? "expires_at" : "expiresAt")
                        );
                    } catch (Exception e) {
                        Log.e(TAG, "AtlayoIdentityLoginNotifier.showRequest failed", e);
                    }
                } else {
                    // A request without any session token shows nothing natively but still falls
                    // through to the forward and the handled flag.
                    Log.w(TAG, "atlayo_id_login_request missing session_token");
                }
                forwardDataToJs(data, "atlayo_id_login_request also forwarded to JavaScript (foreground)");
                wasHandled = true;
            }

            // Check if this is a chat message notification
            String chatMessage = data.get("chat_message");
            // Here the chat flag must equal exactly "true": "1" or "TRUE" are not accepted, unlike
            // the flags read through isTruthy.
            if (!wasHandled && "true".equals(chatMessage)) {
                Log.d(TAG, "Detected chat message notification");
                // A suppressed chat message is still marked handled, so no later branch posts it.
                // Nothing is forwarded to JavaScript from this branch.
                if (shouldSuppressChatMessageNotification(data)) {
                    Log.d(TAG, "Suppressing chat notification — user is viewing this conversation");
                } else {
                    showChatNotificationStandalone(data);
                }
                wasHandled = true;
            }

            // Check if this is an incoming call notification
            String incomingCall = data.get("incoming_call");
            // The native call notification is shown first, in any app state. The JavaScript
            // forward afterwards happens only in the foreground.
            if (!wasHandled && isTruthy(incomingCall)) {
                Log.d(TAG, "Detected incoming_call notification");
                try {
                    IncomingCallNotifier.show(this, data);
                } catch (Exception e) {
                    Log.e(TAG, "IncomingCallNotifier.show failed", e);
                }
                // Also forward to JavaScript so the in-app listener can handle it
                forwardDataToJs(data, "incoming_call also forwarded to JavaScript (foreground)");
                wasHandled = true;
            }

            // Check if this is a mini-app notification
            // Handle when state = foreground → send to webview (JavaScript), not to system notification
            // Handle when state = background or closed → send directly to device system (native Android notification)
            if (!wasHandled && ("true".equals(data.get("miniapp_notification")) || data.containsKey("app_id"))) {
                Log.d(TAG, "Detected mini-app notification, app_id: " + data.get("app_id"));

                // Delivery to JavaScript needs three things: foreground state, a plugin instance
                // and a registered notification callback. If any is missing, the system
                // notification path is used.
                if (canDeliverToJavaScript()) {
                    // State = foreground: send notification to webview (JavaScript only, no system notification)
                    Log.d(TAG, "App is in foreground - sending notification to JavaScript only (no system notification)");

                    // Send notification to JavaScript
                    try {
                        JSONObject dataJson = new JSONObject();
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            dataJson.put(entry.getKey(), entry.getValue());
                        }

                        // In this path JavaScript is the only receiver; no system notification is
                        // posted unless the send throws.
                        FCMPlugin.getInstance().sendNotification(dataJson.toString());
                        Log.d(TAG, "Notification sent to JavaScript (app in foreground)");

                        // Don't show system notification when app is in foreground
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending notification to JavaScript", e);
                        // Fallback to showing notification if JS communication fails
                        showNotificationDirectly(data);
                    }
                } else {
                    // State = background or closed: send directly to device via system notification
                    Log.d(TAG, "App is in background or JS unavailable - showing system notification with icon support");
                    // In the background, or when no JavaScript callback is registered, the
                    // mini-app payload is shown as a system notification.
                    showNotificationDirectly(data);
                }
                wasHandled = true;
            }
        }

        // Handle notification payload
        if (remoteMessage.getNotification() != null) {
            // This block reads getNotification() again rather than keeping a local copy.
            Log.d(TAG, "Message has notification payload - Title: " + remoteMessage.getNotification().getTitle() + ", Body: " + remoteMessage.getNotification().getBody());

            // Note: Android automatically displays notifications with notification payload when app is in background/closed
            // We don't need to manually show it here to avoid duplicates
            // When user taps the notification, the data payload is available in the intent

            if (!remoteMessage.getData().isEmpty()) {
                // With a notification block present, the platform tray notification carries these
                // data keys into the launch intent when it is tapped.
                Log.d(TAG, "Notification has data payload - will be available in intent when user taps notification");
                Log.d(TAG, "Data keys that will be in intent: " + remoteMessage.getData().keySet());

                // Only show notification if data payload wasn't already handled in the data payload section above
                if (!wasHandled &&
                    !isAppForegroundActive() &&
                    ("true".equals(remoteMessage.getData().get("miniapp_notification")) ||
                     remoteMessage.getData().containsKey("app_id"))) {
                    // A custom notification is posted here only if no data branch took the
                    // message, the app is in the background and mini-app keys are present.
                    Log.d(TAG, "Message has both notification and data payloads - showing custom notification with icon support (app in background)");
                    showNotificationDirectly(remoteMessage.getData());
                } else if (wasHandled) {
                    // A message taken by a data branch gets no second custom notification from
                    // this section.
                    Log.d(TAG, "Notification already handled in data payload section, skipping duplicate");
                } else if (isAppForegroundActive()) {
                    // In the foreground nothing is posted here. When none of these cases applies,
                    // this method takes no further action for the notification block.
                    Log.d(TAG, "App is in foreground - notification already sent to JavaScript, skipping system notification");
                }
            }
        } else {
            // A data-only message has nothing left to handle after the routing above.
            Log.d(TAG, "Data-only message (no notification payload)");
        }
    }

    /**
     * Null is false. Otherwise the value is trimmed, and it matches "true" ignoring case, or
     * exactly "1". So "1" and " True " are true, while "0", "yes" and "" are false.
     */
    private static boolean isTruthy(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim();
        return "true".equalsIgnoreCase(normalized) || "1".equals(normalized);
    }

    /**
     * The in-memory flag wins when it is true. Otherwise the persisted "app_in_foreground"
     * preference decides, defaulting to false, so an app that never wrote it counts as background.
     */
    private boolean isAppForegroundActive() {
        if (ChatNotificationState.isAppInForeground()) {
            return true;
        }

        try {
            SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
            return prefs.getBoolean("app_in_foreground", false);
        } catch (Exception e) {
            Log.w(TAG, "isAppForegroundActive fallback failed", e);
            // A failed preference read counts as background. Callers then prefer system
            // notifications over JavaScript delivery.
            return false;
        }
    }

    private boolean canDeliverToJavaScript() {
        // The checks short-circuit left to right, so the plugin is queried only once foreground
        // state is confirmed.
        return isAppForegroundActive()
            && FCMPlugin.getInstance() != null
            && FCMPlugin.getInstance().hasNotificationCallback();
    }

    private Intent createMiniAppIntent(Map<String, String> data, String appUrl, String appName, String appId) {
        // Targets MainActivity as a launcher entry with NEW_TASK and CLEAR_TOP, because a service
        // has no task of its own to start an activity in. appUrl must not be null, since isEmpty
        // is called on it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Mini-app extras are added only for a non-empty URL; with "" the tap just opens the main
        // activity.
        if (!appUrl.isEmpty()) {
            String showbar = data.get("topbar");
            // The bar setting falls back from topbar to showbar to "show". A payload with
            // showbar="hide" and no topbar gives "hide".
            if (showbar == null) {
                showbar = data.get("showbar");
            }
            if (showbar == null) {
                showbar = "show";
            }

            // The same values go under both the "miniapp_*" names and the plain names, and the bar
            // setting goes under three keys. Readers of any of these names get the same value.
            intent.putExtra("miniapp_url", appUrl);
            intent.putExtra("miniapp_name", appName);
            intent.putExtra("miniapp_title", appName);
            intent.putExtra("miniapp_id", appId);
            intent.putExtra("miniapp_showbar", showbar);
            intent.putExtra("app_url", appUrl);
            intent.putExtra("app_name", appName);
            intent.putExtra("app_title", appName);
            intent.putExtra("app_id", appId);
            intent.putExtra("topbar", showbar);
            intent.putExtra("showbar", showbar);
        }

        return intent;
    }

    /**
     * Show notification directly using MainActivity if available, otherwise create temporary notification
     */
    private void showNotificationDirectly(Map<String, String> data) {
        try {
            // Uses the running activity's notification interface when both the activity and the
            // interface exist; otherwise the standalone builder posts the notification.
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null && mainActivity.getNotificationInterface() != null) {
                // Use MainActivity's notification interface directly
                org.json.JSONObject notification = new org.json.JSONObject();
                // The ID is the current time in milliseconds, stored as a JSON long, so each call
                // gets a fresh ID unless two calls land in the same millisecond.
                notification.put("id", System.currentTimeMillis());
                // The title falls back from title to app_name to "Notification". app_name falls
                // back to app_id, then to "Mini-App".
                notification.put("title", data.get("title") != null ? data.get("title") : 
                    (data.get("app_name") != null ? data.get("app_name") : "Notification"));
                notification.put("text", data.get("body") != null ? data.get("body") : "");
                notification.put("app_id", data.get("app_id") != null ? data.get("app_id") : "");
                notification.put("app_name", data.get("app_name") != null ? data.get("app_name") : 
                    (data.get("app_id") != null ? data.get("app_id") : "Mini-App"));
                // Without app_url, a URL is built from app_id; with neither key, app_url is "".
                notification.put("app_url", data.get("app_url") != null ? data.get("app_url") : 
                    (data.get("app_id") != null ? "https://miniapp.vendor.example/" + data.get("app_id") + "/index.html" : ""));
                // Sound and vibration stay on unless the value is exactly "false". "FALSE", "0" or
                // a missing key all leave them on.
                notification.put("sound", !"false".equals(data.get("sound")));
                notification.put("vibrate", !"false".equals(data.get("vibrate")));
                
                mainActivity.getNotificationInterface().showNotification(notification.toString());
                Log.d(TAG, "Notification displayed natively from FirebaseService via MainActivity");
            } else {
                // MainActivity not available, create temporary notification using system NotificationManager
                Log.d(TAG, "MainActivity not available, creating temporary notification");
                showNotificationStandalone(data);
            }
        } catch (Exception e) {
            // Any exception, including one from the activity interface, leads to one standalone
            // attempt. That attempt has its own catch, so nothing escapes to onMessageReceived.
            Log.e(TAG, "Error showing notification directly", e);
            // Fallback: create temporary notification
            try {
                showNotificationStandalone(data);
            } catch (Exception e2) {
                Log.e(TAG, "Error showing standalone notification", e2);
            }
        }
    }


    /**
     * Show notification using system NotificationManager (fallback when MainActivity not available)
     */
    private void showNotificationStandalone(Map<String, String> data) {
        try {
            // The in-app setting for message notifications is checked before anything is built.
            // When it is off, mini-app pushes are dropped without a notification.
            if (!NotificationSoundHelper.isMessageNotificationsEnabled(this)) {
                Log.d(TAG, "Mini-app notification skipped — message notifications disabled in app");
                return;
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "NotificationManager is null");
                return;
            }

            // The channel ID is chosen at runtime by NotificationSoundHelper rather than fixed
            // here.
            String channelId = NotificationSoundHelper.getActiveMiniappChannelId(this);
            // Same fallback chain as showNotificationDirectly. appName falls back to appId, which
            // can itself be "".
            String title = data.get("title") != null ? data.get("title") : 
                          (data.get("app_name") != null ? data.get("app_name") : "Notification");
            String body = data.get("body") != null ? data.get("body") : "";
            String appId = data.get("app_id") != null ? data.get("app_id") : "";
            String appName = data.get("app_name") != null ? data.get("app_name") : appId;

            // Build app_url from app_id when the payload has none
            String appUrl = "";
            // A present app_url key is used even when its value is empty. Only a missing key
            // triggers the URL built from app_id.
            if (data.get("app_url") != null) {
                appUrl = data.get("app_url");
            } else if (appId != null && !appId.isEmpty()) {
                appUrl = "https://miniapp.vendor.example/" + appId + "/index.html";
            }

            // Notification ID: derived from notification_id when present so the same notification is replaced
            int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE) + (int)(Math.random() * 1000);
            // By default the ID is the time in milliseconds mod Integer.MAX_VALUE plus a random 0
            // to 999, so two pushes rarely collide. A non-empty notification_id replaces it with
            // the string's hash, so repeats with the same notification_id replace the earlier
            // notification. For example, "abc" hashes to 96354.
            String notifFromPayload = data.get("notification_id");
            if (notifFromPayload != null && !notifFromPayload.isEmpty()) {
                int h = notifFromPayload.hashCode();
                // Negative hashes are made positive with Math.abs.
                notificationId = h < 0 ? Math.abs(h) : h;
            }
            Log.d(TAG, "Using notification ID: " + notificationId + " (from notification_id: " + notifFromPayload + ")");

            // CRITICAL: Set channel importance to HIGH to ensure notification shows
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is made ready first, so the lookup below finds it. If its importance
                // is below HIGH, it is raised and the channel is registered again.
                NotificationSoundHelper.ensureChannelReady(this, channelId);
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel != null && channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
                    channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                    Log.d(TAG, "Updated notification channel to HIGH importance");
                }
            }

            // Launch MainActivity with the mini-app extras
            Intent intent = createMiniAppIntent(data, appUrl, appName, appId);
            
            // The intent is logged, then wrapped in a PendingIntent whose request code is
            // notificationId. Each notification therefore gets its own PendingIntent, and a
            // repeated ID updates the extras of the earlier one through FLAG_UPDATE_CURRENT.
            Log.d(TAG, "Created intent with appUrl: " + appUrl + ", appId: " + appId);
            Log.d(TAG, "Intent action: " + intent.getAction());
            Log.d(TAG, "Intent component: " + intent.getComponent());
            Log.d(TAG, "Intent flags: " + Integer.toHexString(intent.getFlags()));
            
            // Use notificationId as request code so PendingIntents are unique per notification
            PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 
                notificationId,  // Request code - use notification ID to keep intents unique
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Build notification
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId)
                : new Notification.Builder(this);

            // PRIORITY_HIGH affects devices below Android O; on O and later the channel's
            // importance decides how the notification appears.
            builder.setContentTitle(title)
                   .setContentText(body)
                   .setSmallIcon(R.drawable.ic_notification_palm)
                   .setContentIntent(pendingIntent)
                   .setAutoCancel(true)
                   .setPriority(Notification.PRIORITY_HIGH)
                   .setWhen(System.currentTimeMillis())
                   .setShowWhen(true);

            // Sound and vibrate
            int defaults = 0;
            // The sound default is added only below Android O, where the notification itself
            // controls sound. Vibration is requested on every version unless it is disabled.
            if (!"false".equals(data.get("sound")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            if (!"false".equals(data.get("vibrate"))) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            builder.setDefaults(defaults);

            // Display notification
            notificationManager.notify(notificationId, builder.build());
            // The notification is already visible here, before any icon download starts.
            Log.d(TAG, "Notification displayed standalone from FirebaseService");
            
            // Try to fetch and load the app icon as large icon
            if (!appId.isEmpty()) {
                // Icon loading runs only for a non-empty appId. It reposts under the same
                // notificationId and PendingIntent, so the tap target does not change.
                fetchAndSetNotificationIcon(appId, notificationId, notificationManager, channelId, pendingIntent, title, body, data);
            }
        } catch (Exception e) {
            // All failures in this builder, including channel or PendingIntent errors, are logged
            // and swallowed.
            Log.e(TAG, "Error showing standalone notification", e);
        }
    }

    private String getChatMessageBodyFromData(Map<String, String> data) {
        // Returns the first non-empty value among body, message, text, content and msg. It never
        // returns null: a null map or no match gives "".
        if (data == null) {
            return "";
        }
        String body = data.get("body");
        if (body != null && !body.isEmpty()) {
            return body;
        }
        String message = data.get("message");
        if (message != null && !message.isEmpty()) {
            return message;
        }
        String text = data.get("text");
        if (text != null && !text.isEmpty()) {
            return text;
        }
        String content = data.get("content");
        if (content != null && !content.isEmpty()) {
            return content;
        }
        String msg = data.get("msg");
        if (msg != null && !msg.isEmpty()) {
            return msg;
        }
        return "";
    }

    /** Normalize chat push body for notification preview (e.g. mini app cards). */
    private String formatChatNotificationBody(String body) {
        // Null or empty input comes back unchanged. Anything not starting with "{" after trimming
        // is returned as the original, untrimmed string.
        if (body == null || body.isEmpty()) {
            return body;
        }
        String trimmed = body.trim();
        if (!trimmed.startsWith("{")) {
            return body;
        }
        try {
            // Parses the trimmed text. Malformed JSON throws, and the catch below returns the raw
            // body.
            org.json.JSONObject json = new org.json.JSONObject(trimmed);
            String msgType = json.optString("type", "").trim();
            // "miniapp" is matched exactly, while the other types ignore case. A miniapp card with
            // an empty app_id falls through and returns the raw JSON.
            if ("miniapp".equals(msgType)) {
                String appId = json.optString("app_id", "").trim();
                if (!appId.isEmpty()) {
                    String appName = json.optString("app_name", "").trim();
                    // The app name wins over the ID.
                    // {"type":"miniapp","app_id":"x1","app_name":""} becomes "[Mini app] x1".
                    String label = !appName.isEmpty() ? appName : appId;
                    String display = "[Mini app] " + label;
                    Log.d(TAG, "formatChatNotificationBody: miniapp detected, showing: " + display);
                    return display;
                }
            } else if ("gif".equalsIgnoreCase(msgType)) {
                // Known media types are replaced by localized placeholder strings from the app
                // resources, not by their JSON content.
                return getString(R.string.msg_type_gif);
            } else if ("live_location".equalsIgnoreCase(msgType)) {
                return getString(R.string.msg_type_live_location);
            } else if ("location".equalsIgnoreCase(msgType)) {
                return getString(R.string.msg_type_location);
            } else if ("sticker".equalsIgnoreCase(msgType)) {
                return getString(R.string.msg_type_sticker);
            } else if ("contact".equalsIgnoreCase(msgType)) {
                return getString(R.string.msg_type_contact);
            } else if ("image".equalsIgnoreCase(msgType)) {
                return getString(R.string.msg_type_image);
            } else if ("video".equalsIgnoreCase(msgType)) {
                return getString(R.string.msg_type_video);
            } else if ("audio".equalsIgnoreCase(msgType)) {
                return getString(R.string.msg_type_audio);
            } else if ("file".equalsIgnoreCase(msgType)) {
                return getString(R.string.msg_type_file);
            }
        } catch (Exception e) {
            Log.d(TAG, "formatChatNotificationBody: parse failed, using raw body");
        }
        // Unknown types such as call_event are returned as the raw JSON. isMissedCallNotification
        // relies on this to parse call events.
        return body;
    }

    private String buildChatNotificationBodyString(Map<String, String> data) {
        // Combines field lookup and formatting. The null check covers formatChatNotificationBody
        // returning its input unchanged.
        String raw = getChatMessageBodyFromData(data);
        String formatted = formatChatNotificationBody(raw);
        return formatted != null ? formatted : "";
    }

    private boolean isMissedCallNotification(Map<String, String> data) {
        if (data == null) {
            return false;
        }
        // Three tests, cheapest first: an explicit missed_call="true" flag, a plain-text label,
        // then a call_event JSON body.
        if ("true".equals(data.get("missed_call"))) {
            return true;
        }
        String raw = buildChatNotificationBodyString(data);
        // The formatted body is trimmed and compared, ignoring case, against two fixed labels.
        if ("Missed call".equalsIgnoreCase(raw.trim())
            || "Zmeškaný hovor".equalsIgnoreCase(raw.trim())) {
            return true;
        }
        // The contains check avoids parsing JSON bodies that cannot be call events. Both type
        // "call_event" and outcome "missed" must match.
        if (raw.trim().startsWith("{") && raw.contains("call_event")) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(raw.trim());
                if ("call_event".equals(json.optString("type"))
                    && "missed".equals(json.optString("outcome"))) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private String getMissedCallType(Map<String, String> data) {
        // The call_type key decides first. Otherwise the raw body must contain the exact text
        // "call_type":"video" with no spaces. Anything else counts as audio, including a null map,
        // whose body is "".
        if (data != null && "video".equals(data.get("call_type"))) {
            return "video";
        }
        String raw = getChatMessageBodyFromData(data);
        if (raw.contains("\"call_type\":\"video\"")) {
            return "video";
        }
        return "audio";
    }

    private int callEventIconRes(String callType) {
        // Maps the call type to the matching drawable; any value other than "video" gets the audio
        // icon.
        return "video".equals(callType)
            ? R.drawable.ic_call_video_btn
            : R.drawable.ic_call_audio_btn;
    }

    /** Secondary text gray for day / night mode. */
    private int resolveNotificationSecondaryTextColor() {
        // Only the night bits of uiMode are compared, so "not specified" is treated like day mode
        // and gets the light-theme gray.
        int nightMask = getResources().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMask == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            return ContextCompat.getColor(this, android.R.color.secondary_text_dark);
        }
        return ContextCompat.getColor(this, android.R.color.secondary_text_light);
    }

    private android.graphics.Bitmap bitmapFromVectorDrawable(int drawableRes, int sizePx) {
        try {
            // Loaded through the application context. A missing drawable gives null, which callers
            // treat as "no icon".
            android.graphics.drawable.Drawable drawable = ContextCompat.getDrawable(
                getApplicationContext(), drawableRes);
            if (drawable == null) {
                return null;
            }
            // mutate() gives this drawable its own state, so the tint does not change other users
            // of the same resource.
            android.graphics.drawable.Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(wrapped, resolveNotificationSecondaryTextColor());
            // Draws into a square ARGB_8888 bitmap of sizePx on each side. Any failure is logged
            // and returns null.
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            wrapped.setBounds(0, 0, sizePx, sizePx);
            wrapped.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "bitmapFromVectorDrawable failed", e);
            return null;
        }
    }

    /** Body text for chat notifications; missed calls get a small gray icon prefix. */
    private CharSequence buildChatNotificationDisplayText(Map<String, String> data) {
        // Only missed calls get the icon prefix; every other chat body comes back as a plain
        // String.
        String plain = buildChatNotificationBodyString(data);
        if (!isMissedCallNotification(data)) {
            return plain;
        }
        return prefixNotificationBodyWithIcon(plain, callEventIconRes(getMissedCallType(data)));
    }

    private CharSequence prefixNotificationBodyWithIcon(String body, int iconRes) {
        if (body == null) {
            body = "";
        }
        try {
            float density = getResources().getDisplayMetrics().density;
            // The icon is 18 dp, rounded to pixels: at density 2.75, 18 * 2.75 + 0.5 = 50 px.
            int sizePx = (int) (18 * density + 0.5f);
            android.graphics.Bitmap iconBitmap = bitmapFromVectorDrawable(iconRes, sizePx);
            if (iconBitmap == null) {
                return body;
            }
            // Two spaces are prepended and the image span covers only index 0. The first space is
            // drawn as the icon and the second separates it from the text.
            SpannableString spannable = new SpannableString("  " + body);
            ImageSpan span = new ImageSpan(getApplicationContext(), iconBitmap,
                DynamicDrawableSpan.ALIGN_CENTER);
            spannable.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        } catch (Exception e) {
            Log.w(TAG, "prefixNotificationBodyWithIcon failed", e);
            // On any failure the plain body is returned, so the notification still shows text.
            return body;
        }
    }

    /**
     * When the chat bubble is open for the same conversation, skip the heads-up notification.
     */
    private boolean shouldSuppressChatMessageNotification(Map<String, String> data) {
        if (data == null) {
            return false;
        }
        try {
            // The in-memory check runs first and can suppress on its own. The preference checks
            // below only add further cases where suppression applies.
            if (ChatNotificationState.shouldSuppressChatMessageNotification(data)) {
                return true;
            }

            if (getApplicationContext() == null) {
                return false;
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("app_prefs", MODE_PRIVATE);
            // Suppression needs both the foreground flag and the open-chat-bubble flag in
            // preferences. If either is missing or false, the notification is shown.
            if (!prefs.getBoolean("app_in_foreground", false)) {
                return false;
            }
            if (!prefs.getBoolean("current_chat_bubble_active", false)) {
                return false;
            }

            // Incoming and stored IDs are trimmed and missing ones become "", so empty values
            // never count as a match.
            String incomingChatTxn = data.get("chat_txn") != null ? data.get("chat_txn").trim() : "";
            String incomingChatUid = data.get("chat_uid") != null ? data.get("chat_uid").trim() : "";
            String incomingPeerTxn = data.get("peer_txn") != null ? data.get("peer_txn").trim() : "";
            String currentTxn = prefs.getString("current_chat_txn", "");
            String currentUid = prefs.getString("current_chat_uid", "");
            String activeTxn = currentTxn != null ? currentTxn.trim() : "";
            String activeUid = currentUid != null ? currentUid.trim() : "";

            // A chat_uid match suppresses first, even when the open chat is a group.
            if (!activeUid.isEmpty() && !incomingChatUid.isEmpty() && incomingChatUid.equals(activeUid)) {
                return true;
            }
            // For a stored txn starting with "group_", only an exact chat_txn match suppresses and
            // peer_txn is ignored. With active "group_42", chat_txn "group_42" suppresses, while
            // peer_txn "group_42" alone does not.
            if (activeTxn.startsWith("group_")) {
                return !incomingChatTxn.isEmpty() && incomingChatTxn.equals(activeTxn);
            }
            if (!activeTxn.isEmpty() && !incomingChatTxn.isEmpty() && incomingChatTxn.equals(activeTxn)) {
                return true;
            }
            // For one-to-one chats, the open conversation may match either the incoming chat_txn
            // or its peer_txn.
            if (!activeTxn.isEmpty() && !incomingPeerTxn.isEmpty() && incomingPeerTxn.equals(activeTxn)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking chat notification suppression", e);
            // Errors resolve to "show the notification" rather than hiding it.
            return false;
        }
    }

    private void addChatNotificationActions(
        Context context,
        NotificationCompat.Builder builder,
        Map<String, String> data,
        int notificationId
    ) {
        // Labels come from a context with the app language applied, so action buttons follow the
        // in-app language rather than the system locale.
        Context localizedContext = BrowserLocaleHelper.applyAppLanguage(context.getApplicationContext());
        String markReadLabel = localizedContext.getString(R.string.notif_mark_as_read);
        String replyLabel = localizedContext.getString(R.string.notif_reply);
        String chatSub = data.get("chat_sub") != null ? data.get("chat_sub") : "";
        String chatTxn = data.get("chat_txn") != null ? data.get("chat_txn") : "";
        String messageId = data.get("message_id") != null ? data.get("message_id") : "";

        // The mark-read broadcast carries the chat keys, message ID and notification ID. Missing
        // keys become "" rather than null.
        Intent markReadIntent = new Intent(context, NotificationActionReceiver.class);
        markReadIntent.setAction("com.fenrevel.hello.ACTION_MARK_READ");
        markReadIntent.putExtra("chat_sub", chatSub);
        markReadIntent.putExtra("chat_txn", chatTxn);
        markReadIntent.putExtra("message_id", messageId);
        markReadIntent.putExtra("notification_id", notificationId);
        // The request code is notificationId, so each notification's mark-read action keeps its
        // own extras under FLAG_UPDATE_CURRENT.
        PendingIntent markReadPending = PendingIntent.getBroadcast(
            context,
            notificationId,
            markReadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        builder.addAction(
            new NotificationCompat.Action.Builder(
                R.drawable.ic_notification_palm,
                markReadLabel,
                markReadPending
            ).build()
        );

        // The inline reply action is added only on Android 14 (UPSIDE_DOWN_CAKE) and later. Older
        // devices get only mark-as-read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent replyIntent = new Intent(context, NotificationActionReceiver.class);
            replyIntent.setAction("com.fenrevel.hello.ACTION_REPLY");
            replyIntent.putExtra("chat_sub", chatSub);
            replyIntent.putExtra("chat_txn", chatTxn);
            replyIntent.putExtra("message_id", messageId);
            replyIntent.putExtra("notification_id", notificationId);
            // Offsetting the request code by 1000 keeps the reply PendingIntent apart from the
            // mark-read one for the same notification. It must be mutable so the system can add
            // the typed reply to the intent.
            PendingIntent replyPending = PendingIntent.getBroadcast(
                context,
                notificationId + 1000,
                replyIntent,
                PendingIntent.FLAG_MUTABLE
            );
            // Typed replies are delivered under the "extra_remote_reply" result key.
            RemoteInput remoteInput = new RemoteInput.Builder(
                "extra_remote_reply"
            ).setLabel(replyLabel).build();
            // The action is marked as a semantic reply and allows generated replies, so the system
            // can offer suggested responses.
            builder.addAction(
                new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_palm,
                    replyLabel,
                    replyPending
                )
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .build()
            );
        }
    }

    /**
     * Show chat notification using the system NotificationManager.
     */
    private void showChatNotificationStandalone(Map<String, String> data) {
        try {
            // Chat pushes obey the same in-app switch as mini-app pushes and are dropped silently
            // when it is off.
            if (!NotificationSoundHelper.isMessageNotificationsEnabled(this)) {
                Log.d(TAG, "Chat notification skipped — message notifications disabled in app");
                return;
            }
            android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            String channelId = NotificationSoundHelper.getActiveChatChannelId(this);
            // The title defaults to "New message". displayText may be a Spannable carrying a
            // missed-call icon.
            String title = data.get("title") != null ? data.get("title") : "New message";
            CharSequence displayText = buildChatNotificationDisplayText(data);
            String chatSub = data.get("chat_sub") != null ? data.get("chat_sub") : "";
            String chatTxn = data.get("chat_txn") != null ? data.get("chat_txn") : "";
            String chatUid = "";
            String chatName = "";
            if (data.get("chat_uid") != null) {
                chatUid = data.get("chat_uid");
            }
            if (data.get("chat_name") != null) {
                chatName = data.get("chat_name");
            }
            String iconUrl = data.get("icon_url");

            // The ID is derived from notification_id and message_id by ChatNotificationHelper. A
            // result of 0 is replaced by the time in milliseconds mod Integer.MAX_VALUE.
            int notificationId = ChatNotificationHelper.resolveNotificationId(
                data.get("notification_id"),
                data.get("message_id")
            );
            if (notificationId == 0) {
                notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only on Android O and later is the channel made ready; unlike the mini-app path,
                // its importance is not changed here.
                NotificationSoundHelper.ensureChannelReady(this, channelId);
            }

            // The tap intent reopens MainActivity with chat_message="true" and the chat keys.
            // Missing keys become "" rather than being left out.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("chat_message", "true");
            intent.putExtra("chat_sub", chatSub);
            intent.putExtra("chat_txn", chatTxn);
            intent.putExtra("chat_uid", chatUid);
            intent.putExtra("chat_name", chatName);

            // The request code is the notification ID, so separate chat notifications keep
            // separate extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // NotificationCompat is used here, unlike the mini-app path, so the same builder code
            // covers both channel and pre-channel devices.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle(title)
                   .setContentText(displayText)
                   .setSmallIcon(R.drawable.ic_notification_palm)
                   .setContentIntent(pendingIntent)
                   .setAutoCancel(true)
                   .setPriority(NotificationCompat.PRIORITY_HIGH)
                   .setWhen(System.currentTimeMillis())
                   .setShowWhen(true);

            int defaults = 0;
            // Unlike the mini-app path, the sound default is requested on every Android version
            // unless sound is "false".
            if (!"false".equals(data.get("sound"))) {
                defaults |= NotificationCompat.DEFAULT_SOUND;
            }
            if (!"false".equals(data.get("vibrate"))) {
                defaults |= NotificationCompat.DEFAULT_VIBRATE;
            }
            builder.setDefaults(defaults);

            // Actions are added before notify, and again whenever the notification is rebuilt with
            // an icon. Otherwise the repost would drop them.
            addChatNotificationActions(this, builder, data, notificationId);

            notificationManager.notify(notificationId, builder.build());

            // The icon URL is trimmed before the download. A blank value leaves the notification
            // without a large icon.
            if (iconUrl != null && !iconUrl.trim().isEmpty()) {
                Log.d(TAG, "Chat notification: fetching profile image from " + iconUrl);
                fetchAndSetChatNotificationIcon(iconUrl.trim(), notificationId, notificationManager, channelId, pendingIntent, title, displayText, data);
            } else {
                Log.d(TAG, "Chat notification: no icon_url in payload, skipping large icon");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing chat notification", e);
        }
    }

    /**
     * Fetch profile image from icon_url and update the chat notification's large icon.
     */
    private void fetchAndSetChatNotificationIcon(String iconUrl, int notificationId, android.app.NotificationManager notificationManager, String channelId, PendingIntent pendingIntent, String title, CharSequence body, Map<String, String> data) {
        // The download runs on a new thread to keep network work off the caller. The rebuilt
        // notification is posted through a main-looper Handler.
        new Thread(() -> {
            try {
                android.graphics.Bitmap iconBitmap = downloadImage(iconUrl);
                if (iconBitmap != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // The whole notification is rebuilt under the same ID with the large
                            // icon. setOnlyAlertOnce keeps this repost from sounding or vibrating
                            // again.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                            builder.setContentTitle(title)
                                   .setContentText(body)
                                   .setSmallIcon(R.drawable.ic_notification_palm)
                                   .setLargeIcon(iconBitmap)
                                   .setContentIntent(pendingIntent)
                                   .setAutoCancel(true)
                                   .setPriority(NotificationCompat.PRIORITY_HIGH)
                                   .setWhen(System.currentTimeMillis())
                                   .setShowWhen(true)
                                   .setOnlyAlertOnce(true);
                            if (!"false".equals(data.get("sound"))) {
                                builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                            }
                            if (!"false".equals(data.get("vibrate"))) {
                                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                            }
                            addChatNotificationActions(this, builder, data, notificationId);
                            notificationManager.notify(notificationId, builder.build());
                            Log.d(TAG, "Chat notification updated with profile image");
                        } catch (Exception e) {
                            Log.e(TAG, "Error updating chat notification with icon", e);
                        }
                    });
                } else {
                    // If the download fails, the first notification stays as posted, without a
                    // large icon. There is no retry.
                    Log.d(TAG, "Chat notification: could not download profile image from " + iconUrl);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching chat notification icon: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * Fetch app icon and set it as large icon in notification
     * Uses notification payload data first, then falls back to API fetch
     */
    private void fetchAndSetNotificationIcon(String appId, int notificationId, NotificationManager notificationManager, String channelId, PendingIntent pendingIntent, String title, String body, Map<String, String> data) {
        // Everything, including the API lookup and the image download, runs on one new thread.
        // Only the final repost goes to the main looper.
        new Thread(() -> {
            try {
                // First, try to get icon_url from notification payload/data
                String iconUrl = data.get("icon_url");
                if (iconUrl == null || iconUrl.isEmpty()) {
                    iconUrl = data.get("app_icon");
                }
                if (iconUrl == null || iconUrl.isEmpty()) {
                    iconUrl = data.get("icon");
                }
                
                // If not in payload, try to fetch from API
                if (iconUrl == null || iconUrl.isEmpty()) {
                    iconUrl = fetchIconUrlFromAPI(appId);
                }
                
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    // Download the icon and set it as the large icon
                    android.graphics.Bitmap iconBitmap = downloadImage(iconUrl);
                    if (iconBitmap != null) {
                        // Update notification with icon on UI thread
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                // Rebuild notification with icon
                                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    ? new Notification.Builder(this, channelId)
                                    : new Notification.Builder(this);
                                
                                builder.setContentTitle(title)
                                       .setContentText(body)
                                       .setSmallIcon(R.drawable.ic_notification_palm)
                                       .setLargeIcon(iconBitmap)
                                       .setOnlyAlertOnce(true)
                                       .setContentIntent(pendingIntent)
                                       .setAutoCancel(true)
                                       .setPriority(Notification.PRIORITY_HIGH)
                                       .setWhen(System.currentTimeMillis())
                                       .setShowWhen(true);
                                
                                // As in the first post, the sound default is requested only below
                                // Android O.
                                if (!"false".equals(data.get("sound")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    builder.setDefaults(Notification.DEFAULT_SOUND);
                                }
                                if (!"false".equals(data.get("vibrate"))) {
                                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                                }
                                
                                notificationManager.notify(notificationId, builder.build());
                            } catch (Exception e) {
                                Log.e(TAG, "Error updating notification with icon", e);
                            }
                        });
                    } else {
                        Log.d(TAG, "Could not download icon from URL: " + iconUrl);
                    }
                } else {
                    // With no URL from the payload or the API, the first notification is left
                    // unchanged.
                    Log.d(TAG, "No icon URL found for app: " + appId);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching notification icon", e);
            }
        }).start();
    }
    
    /**
     * Fetch icon_url from API (only called when not in notification payload)
     */
    private String fetchIconUrlFromAPI(String appId) {
        try {
            // Try public=1 first
            String apiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + appId + "&public=1&_time=" + System.currentTimeMillis();
            java.net.URL url = new java.net.URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 2 seconds, which bounds each attempt's connect and read phases.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which is enough for the substring search
                // below.
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } catch (java.io.IOException e) {
                    // The connection is closed before rethrowing. The outer catch then returns
                    // null, so an IOException here skips the second attempt.
                    connection.disconnect();
                    throw e;
                }
                
                // Parse JSON response
                String jsonResponse = response.toString();
                // The checks are plain text searches: the body must contain "success":true with no
                // spaces and an icon_url key.
                if (jsonResponse.contains("\"success\":true") && jsonResponse.contains("\"icon_url\"")) {
                    // Extract icon_url from JSON (simple string extraction)
                    int startIndex = jsonResponse.indexOf("\"icon_url\":\"") + 12;
                    // 12 is the length of the search marker "icon_url":" (with its quotes), so
                    // startIndex points just past it. A missing marker gives -1 + 12 = 11, which
                    // the check below rejects. The URL runs up to the next double quote.
                    int endIndex = jsonResponse.indexOf("\"", startIndex);
                    if (startIndex > 11 && endIndex > startIndex) {
                        String iconUrl = jsonResponse.substring(startIndex, endIndex);
                        // Ensure absolute URL
                        if (iconUrl.startsWith("/")) {
                            iconUrl = "https://vendor.example" + iconUrl;
                        } else if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                            iconUrl = "https://vendor.example/" + iconUrl;
                        }
                        Log.d(TAG, "Fetched icon_url from API: " + iconUrl);
                        connection.disconnect();
                        return iconUrl;
                    }
                }
            }
            // Reached on a non-200 status or when no usable icon_url was found. Either way, the
            // second attempt runs.
            connection.disconnect();
            
            // If public=1 failed, try without it (for developer apps)
            Log.d(TAG, "First API call failed, trying without public=1 for developer app");
            // The second attempt drops public=1 and otherwise repeats the first: same timeouts,
            // parsing and URL completion.
            apiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + appId + "&_time=" + System.currentTimeMillis();
            url = new java.net.URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } catch (java.io.IOException e) {
                    connection.disconnect();
                    throw e;
                }
                
                String jsonResponse = response.toString();
                if (jsonResponse.contains("\"success\":true") && jsonResponse.contains("\"icon_url\"")) {
                    int startIndex = jsonResponse.indexOf("\"icon_url\":\"") + 12;
                    int endIndex = jsonResponse.indexOf("\"", startIndex);
                    if (startIndex > 11 && endIndex > startIndex) {
                        String iconUrl = jsonResponse.substring(startIndex, endIndex);
                        if (iconUrl.startsWith("/")) {
                            iconUrl = "https://vendor.example" + iconUrl;
                        } else if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                            iconUrl = "https://vendor.example/" + iconUrl;
                        }
                        Log.d(TAG, "Fetched icon_url from API (developer app): " + iconUrl);
                        connection.disconnect();
                        return iconUrl;
                    }
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.d(TAG, "Could not fetch icon_url from API: " + e.getMessage());
        }
        // Null means no icon. Every failure, including a malformed URL or a timeout, ends here
        // rather than throwing.
        return null;
    }
    
    /**
     * Download image from URL and return as Bitmap
     */
    private android.graphics.Bitmap downloadImage(String urlString) {
        // Null or empty input returns null without any network call.
        if (urlString == null || urlString.isEmpty()) {
            return null;
        }
        
        String absoluteUrl = urlString;
        try {
            // Ensure absolute URL
            if (absoluteUrl.startsWith("/")) {
                absoluteUrl = "https://vendor.example" + absoluteUrl;
            } else if (!absoluteUrl.startsWith("http://") && !absoluteUrl.startsWith("https://")) {
                absoluteUrl = "https://vendor.example/" + absoluteUrl;
            }
            
            java.net.URL url = new java.net.URL(absoluteUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The timeouts are 5 seconds, longer than the API lookup's 2. A User-Agent header is
            // sent and redirects are followed.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) App-Notification-Image/1.0");
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                android.graphics.Bitmap bitmap;
                // The stream is decoded, then closed by try-with-resources, and the connection is
                // closed in finally. Both happen even if decoding throws.
                try (java.io.InputStream inputStream = connection.getInputStream()) {
                    bitmap = android.graphics.BitmapFactory.decodeStream(inputStream);
                } finally {
                    connection.disconnect();
                }
                
                if (bitmap != null) {
                    // Resize if too large (for large icon in notification)
                    int maxSize = 512;
                    if (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize) {
                        // Images larger than 512 px on either side are scaled down by one factor,
                        // keeping the aspect ratio. For 1024x768 the scale is min(0.5, 0.667) =
                        // 0.5, giving 512x384.
                        float scale = Math.min((float) maxSize / bitmap.getWidth(), (float) maxSize / bitmap.getHeight());
                        int newWidth = (int) (bitmap.getWidth() * scale);
                        int newHeight = (int) (bitmap.getHeight() * scale);
                        bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    }
                    Log.d(TAG, "Downloaded icon successfully: " + absoluteUrl);
                    return bitmap;
                }
            }
            
            // Reached for non-200 responses and for streams that do not decode to a bitmap; both
            // return null.
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Error downloading icon from URL: " + absoluteUrl, e);
        }
        return null;
    }



}
