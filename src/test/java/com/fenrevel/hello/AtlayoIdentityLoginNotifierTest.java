/*
 * Checks that the login-request notification from AtlayoIdentityLoginNotifier carries the request
 * in its tap intent. show posts a request and returns the posted notification, and tap recovers
 * the intent saved in its content PendingIntent. The assertions therefore run on exactly what the
 * tapped activity would receive.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtlayoIdentityLoginNotifierTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private Notification show(String token, String name, String id, String scopes, String labels, String exp) {
        AtlayoIdentityLoginNotifier.showRequest(ctx, token, name, id, scopes, labels, exp);
        // Idling the main looper lets anything the notifier posted to it run before the
        // notification is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(AtlayoIdentityLoginNotifier.REQUEST_NOTIFICATION_ID);
        assertNotNull(n);
        return n;
    }

    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void emptyValuesAreLeftOutAndTheLatestRequestWins() {
        // Null and empty arguments: the token becomes an empty extra, the other fields are left
        // out, and the body falls back to the Website label.
        Notification n = show(null, "", null, "", null, "");
        Bundle e = tap(n).getExtras();
        assertEquals("true", e.getString("atlayo_id_login_request"));
        assertEquals("", e.getString("session_token"));
        for (String k : new String[] {"client_name", "client_id", "requested_scopes", "scope_labels", "expires_at"}) {
            assertFalse(k, e.containsKey(k));
        }
        assertEquals(ctx.getString(R.string.atlayo_id_notif_request_body, "Website"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Same request code: the tap must carry the newest request, not a stale one.
        show("old", "Old", "old-id", "a", "A", "1");
        e = tap(show("new", "New", "new-id", "b", "B", "2")).getExtras();
        assertEquals("new", e.getString("session_token"));
        assertEquals("new-id", e.getString("client_id"));
        assertEquals("2", e.getString("expires_at"));
    }
}
