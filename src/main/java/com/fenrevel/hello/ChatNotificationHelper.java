/*
 * Cancels the system notification for a chat message, deriving an int id from an explicit id
 * string or, failing that, from the message id. Both paths hash a string, so the result matches
 * only a notification posted under the same int id.
 */
package com.fenrevel.hello;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

/**
 * Dismisses chat-message notifications.
 */
public final class ChatNotificationHelper {

    private static final String TAG = "ChatNotificationHelper";

    private ChatNotificationHelper() {}

    /** Notification id string for a chat message id. */
    public static String notificationIdStringForMessage(String messageId) {
        if (messageId == null || messageId.trim().isEmpty()) return "";
        return "chat_msg_" + messageId.trim();
    }

    /**
     * Resolves the notification id (prefers the explicit {@code notificationIdString}).
     *
     * @return non-zero id to pass to {@link NotificationManager#cancel(int)}, or 0 if unknown.
     */
    public static int resolveNotificationId(String notificationIdString, String messageId) {
        String nid =
            notificationIdString != null ? notificationIdString.trim() : "";
        if (nid.isEmpty()) {
            nid = notificationIdStringForMessage(messageId);
        }
        if (nid.isEmpty()) return 0;
        // Example: with no explicit id, messageId " 42 " gives "chat_msg_42", and the id is the
        // absolute value of that string's hashCode.
        return Math.abs(nid.hashCode());
    }

    public static void dismissMessageNotification(
        Context context,
        String notificationIdString,
        String messageId) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        if (app == null) return;

        int id = resolveNotificationId(notificationIdString, messageId);
        // 0 means both inputs were blank, so there is nothing to cancel.
        if (id == 0) return;

        try {
            NotificationManager nm =
                (NotificationManager)
                    app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // cancel(int) targets the notification posted with this id and no tag.
                nm.cancel(id);
                Log.d(
                    TAG,
                    "Dismissed chat notification id="
                        + id
                        + " messageId="
                        + messageId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error dismissing chat notification", e);
        }
    }
}
