/*
 * Handles the reply and mark-read actions from chat notifications. Both need a message id from the
 * intent extras. The notification with the given id is replaced by a short "sent" notice that
 * expires by itself. A JSON body with the message id, plus the typed text for a reply, is then
 * posted to the chat server. Reply text is read from the RemoteInput results, with a fallback to a
 * plain intent extra under the same key.
 */
package com.fenrevel.hello;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationAction";
    /**
     * Base address; each request appends an endpoint path such as /api/chat/reply_by_message_id.
     */
    private static final String SERVER_URL = "https://chat.example:8443";

    // Actions
    public static final String ACTION_REPLY = "com.fenrevel.hello.ACTION_REPLY";
    public static final String ACTION_MARK_READ = "com.fenrevel.hello.ACTION_MARK_READ";

    // Extras
    public static final String EXTRA_TXN = "chat_txn";
    public static final String EXTRA_SUB = "chat_sub";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    /**
     * Must match the key of the RemoteInput attached to the reply action, or getMessageText
     * returns null.
     */
    public static final String EXTRA_REMOTE_REPLY = "extra_remote_reply"; // Klíč z RemoteInput

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored, and so is any action other than the two handled
        // below.
        if (action == null) return;

        // -1 marks "no notification id"; dismissNotification then leaves every notification
        // untouched.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);

        // Both actions stop here without a message id, because each request body is keyed by it.
        if (messageId == null || messageId.isEmpty()) {
            Log.e(TAG, "Missing messageId.");
            return;
        }

        if (ACTION_MARK_READ.equals(action)) {
            Log.d(TAG, "Marking chat as read. messageId=" + messageId);
            // The notification is updated before the request starts, so it changes whether or not
            // the POST later succeeds.
            dismissNotification(context, notificationId);

            try {
                JSONObject payload = new JSONObject();
                payload.put("message_id", messageId);
                // Sends a body such as {"message_id":"42"}.
                sendPostRequest("/api/chat/mark_seen_by_message_id", payload.toString());
            } catch (Exception e) {
                Log.e(TAG, "Error building mark_seen JSON", e);
            }

        } else if (ACTION_REPLY.equals(action)) {
            CharSequence replyText = getMessageText(intent);
            Log.d(TAG, "ACTION_REPLY received for messageId: " + messageId + " with replyText: " + replyText);
            // An empty or missing reply leaves the notification in place and sends nothing.
            if (replyText != null && replyText.length() > 0) {
                Log.d(TAG, "Replying to chat messageId: " + messageId + " with: " + replyText);

                dismissNotification(context, notificationId);

                try {
                    JSONObject payload = new JSONObject();
                    payload.put("message_id", messageId);
                    payload.put("msg", replyText.toString());
                    sendPostRequest("/api/chat/reply_by_message_id", payload.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Error building reply JSON", e);
                }
            } else {
                 Log.w(TAG, "Empty or null reply text for messageId: " + messageId);
            }
        }
    }

    /**
     * Reposts under the same id instead of cancelling, so the user briefly sees "Odesláno".
     * setTimeoutAfter(1500) removes it after 1.5 s. If building or posting throws, the
     * notification is cancelled directly.
     */
    private void dismissNotification(Context context, int notificationId) {
        if (notificationId != -1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                try {
                    String targetChannelId = NotificationSoundHelper.getActiveChatChannelId(context);
                    Notification loadingNotif = new NotificationCompat.Builder(context, targetChannelId)
                            .setSmallIcon(R.drawable.ic_notification_palm)
                            .setContentText("Odesláno")
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setTimeoutAfter(1500) // Smaže se sama po 1.5 sekunde
                            .build();

                    manager.notify(notificationId, loadingNotif);
                } catch (Exception e) {
                    Log.e(TAG, "Error updating notification to dismiss loader", e);
                    manager.cancel(notificationId);
                }
            }
        }
    }

    // Funkce pro získání textu z RemoteInput
    private CharSequence getMessageText(Intent intent) {
        // Null when the intent carries no RemoteInput results, which leads to the plain-extras
        // fallback below.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            Log.d(TAG, "RemoteInput keys: " + remoteInput.keySet());
            return remoteInput.getCharSequence(EXTRA_REMOTE_REPLY);
        } else {
            // Fallback: check the intent extras directly
             Bundle extras = intent.getExtras();
             if (extras != null && extras.containsKey(EXTRA_REMOTE_REPLY)) {
                 Log.d(TAG, "Fallback: Found EXTRA_REMOTE_REPLY directly in intent extras");
                 return extras.getCharSequence(EXTRA_REMOTE_REPLY);
             }
             Log.w(TAG, "RemoteInput bundle from intent was null!");
        }
        return null;
    }

    // Asynchronní POST (fire-and-forget)
    private void sendPostRequest(String endpoint, String jsonPayload) {
        // The request runs on a new thread, so onReceive returns without waiting; goAsync keeps
        // the broadcast, and so the process, alive until it ends. The response code is only
        // logged and a failed request is not retried.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // Endpoint is appended to the base, e.g. SERVER_URL +
                // "/api/chat/mark_seen_by_message_id".
                URL url = new URL(SERVER_URL + endpoint);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);

                try (OutputStream os = conn.getOutputStream()) {
                    // The body is encoded as UTF-8, matching the JSON Content-Type, so reply text
                    // with accents is sent intact.
                    byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // getResponseCode sends the request and blocks this worker thread until the status
                // line arrives.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "POST " + endpoint + " returned " + responseCode);

            } catch (Exception e) {
                Log.e(TAG, "HTTP POST error", e);
            } finally {
                // In finally, so the broadcast is released even when opening, writing or reading
                // throws.
                pending.finish();
            }
        }).start();
    }
}
