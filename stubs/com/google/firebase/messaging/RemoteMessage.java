// Stand-in for Firebase Cloud Messaging's RemoteMessage (needs Google Play services): built from
// the extras of the push Intent; the platform's keys (from, google.message_id,
// gcm.notification.title/body) are split off and every other string extra is the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final String from;
    private final String messageId;
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        Bundle b = extras != null ? extras : new Bundle();
        from = b.getString("from");
        messageId = b.getString("google.message_id");
        String title = b.getString("gcm.notification.title");
        String body = b.getString("gcm.notification.body");
        notification = (title != null || body != null) ? new Notification(title, body) : null;
        for (String key : b.keySet()) {
            Object value = b.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
