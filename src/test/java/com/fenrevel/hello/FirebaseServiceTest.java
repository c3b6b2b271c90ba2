/*
 * Drives FirebaseService under Robolectric by starting it with a messaging-event Intent whose
 * extras carry the push data, waiting until it stops itself, then reading what the shadow
 * NotificationManager holds under the id the push should map to. Each test builds a push with
 * push(String...), looks the result up with posted(), and unpacks its PendingIntents with saved()
 * to check target component, action and extras. reset() runs around every test and clears
 * process-wide statics, the chat foreground state and the app.millis property, since these would
 * otherwise leak from one test into the next. The later tests fire the notification actions
 * themselves and wait until example.ChatServer records the outcome.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Pushes as the platform delivers them to FirebaseService, and the chat actions. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {
    /**
     * The Robolectric application, used for string resources, loading the large icon and sending
     * PendingIntents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getDeclaredField only finds fields declared on c itself, so a renamed or inherited field
     * throws NoSuchFieldException and fails setup rather than being skipped silently.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The app's process-wide state that other tests leave behind. */
    static void resetStatics() throws Exception {
        // Static fields outlive a single test in the same class loader, so the remembered activity
        // and plugin are dropped before a test that may start neither.
        setStatic(MainActivity.class, "instance", null);
        setStatic(FCMPlugin.class, "instance", null);
        // No call id and notification id zero, so a call rung by an earlier test cannot affect the
        // cancel checks here.
        setStatic(IncomingCallNotifier.class, "activeCallId", null);
        setStatic(IncomingCallNotifier.class, "activeNotificationId", 0);
        setStatic(com.google.firebase.FirebaseApp.class, "instance", null);
        setStatic(com.google.firebase.messaging.FirebaseMessaging.class, "instance", null);
        // Default chat state is background with no open chat, so chat pushes post unless a test
        // opens a chat itself.
        ChatNotificationState.setAppInForeground(false);
        ChatNotificationState.clearActiveChatContext();
    }

    /**
     * Running both before and after means neither a failing earlier test nor this one leaves a
     * started app, stale statics or the app.millis property behind.
     */
    @Before
    @After
    public void reset() throws Exception {
        AppRunner.end();
        resetStatics();
        // Only the token test sets app.millis; clearing it restores the default for every other
        // test.
        System.clearProperty("app.millis");
    }

    /** Delivers a push and waits until the stand-in's worker is done with it. */
    static void push(Intent intent) throws InterruptedException {
        // Start id 1 is passed to startCommand, matching a first delivery of this Intent.
        ServiceController<FirebaseService> c =
                Robolectric.buildService(FirebaseService.class, intent).create().startCommand(0, 1);
        // Polls every 10 ms for up to 500 rounds, about five seconds, until the shadow reports the
        // service called stopSelf; the assert below turns a hang into a clear failure.
        for (int i = 0; i < 500 && !shadowOf(c.get()).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue("push handled", shadowOf(c.get()).isStoppedBySelf());
        // Idling the main looper runs whatever the service posted to the main thread, so
        // assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Alternating key and value strings become string extras on an Intent aimed explicitly at
     * FirebaseService; for example push("a", "1", "b", "2") adds a=1 and b=2, and an odd count
     * throws on the last key.
     */
    static void push(String... kv) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setComponent(new ComponentName(app, FirebaseService.class));
        for (int i = 0; i < kv.length; i += 2) intent.putExtra(kv[i], kv[i + 1]);
        push(intent);
    }

    /**
     * Gives null when nothing was posted under that id or it was cancelled, which the tests use to
     * prove a push stayed silent or was dismissed.
     */
    static Notification posted(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * The expected chat notification id: for "m-1" the hashed string is "chat_msg_m-1", made
     * non-negative by Math.abs.
     */
    static int chatId(String messageId) {
        return Math.abs(("chat_msg_" + messageId).hashCode());
    }

    /**
     * Absent extras give null instead of throwing, so assertEquals reports a missing title or text
     * plainly.
     */
    static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        return s != null ? s.toString() : null;
    }

    /**
     * Robolectric records the Intent each PendingIntent was built with, letting tests check it
     * without sending it.
     */
    static Intent saved(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    /**
     * Sender, body and user stay fixed; only the message id and the chat_txn vary, and chat_txn
     * decides whether an open-chat context silences the push.
     */
    private Notification chat(String messageId, String chatTxn) throws Exception {
        push("chat_message", "true", "title", "Ann", "body", "Hi", "message_id", messageId,
                "chat_sub", "sub-ann", "chat_txn", chatTxn, "chat_uid", "u-7", "chat_name", "Ann");
        return posted(chatId(messageId));
    }

    @Test
    public void incomingCallPushRingsWithOpenAcceptAndDecline() throws Exception {
        // The flag is given as "1" here, while other tests use "true" and " TRUE ", so each form
        // is expected to count as set; the notification id is the absolute hash of the call id.
        push("incoming_call", "1", "call_id", "c-1", "call_type", "video", "chat_name", "Ann",
                "chat_sub", "sub-ann", "chat_txn", "txn-ann", "receiver_sub", "sub-me", "receiver_txn", "txn-me");
        Notification n = posted(Math.abs("c-1".hashCode()));
        assertNotNull(n);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Ann", text(n, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notif_incoming_video_call), text(n, Notification.EXTRA_TEXT));
        // Tap and full-screen launch share one PendingIntent, so ringing on a locked screen and
        // tapping open the same entry.
        assertSame(n.contentIntent, n.fullScreenIntent);

        // Open and accept carry the same call data to MainActivity; only incoming_call_action
        // tells them apart.
        Intent open = saved(n.contentIntent);
        Intent accept = saved(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        for (Intent i : new Intent[] {open, accept}) {
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
            assertEquals("true", i.getStringExtra("incoming_call"));
            assertEquals("c-1", i.getStringExtra("call_id"));
            assertEquals("sub-ann", i.getStringExtra("chat_sub"));
        }
        assertEquals("open", open.getStringExtra("incoming_call_action"));
        assertEquals("accept", accept.getStringExtra("incoming_call_action"));

        // Decline goes to a broadcast receiver instead of the activity and carries the caller's
        // txn plus the receiver's sub and txn.
        Intent decline = saved(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        assertEquals(IncomingCallDeclineReceiver.class.getName(), decline.getComponent().getClassName());
        assertEquals(IncomingCallDeclineReceiver.ACTION_DECLINE, decline.getAction());
        assertEquals("txn-ann", decline.getStringExtra("caller_txn"));
        assertEquals("sub-me", decline.getStringExtra("receiver_sub"));
        assertEquals("txn-me", decline.getStringExtra("receiver_txn"));
    }

    @Test
    public void callCancelPushDismissesOnlyThatCall() throws Exception {
        // The cancel for c-2 must leave c-1 in place, as each call is keyed by its own id hash;
        // the padded upper-case value then shows the flag is trimmed and compared ignoring case.
        push("incoming_call", "true", "call_id", "c-1", "chat_name", "Ann");
        push("call_cancel", "true", "call_id", "c-2");
        assertNotNull(posted(Math.abs("c-1".hashCode())));
        push("call_cancel", " TRUE ", "call_id", "c-1");
        assertNull(posted(Math.abs("c-1".hashCode())));
    }

    @Test
    public void chatPushShowsReplyAndMarkReadButNotWhileThatChatIsOpen() throws Exception {
        // The tap intent carries the routing extras the activity needs to open that chat.
        Notification n = chat("m-1", "txn-ann");
        assertEquals("Ann", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hi", text(n, Notification.EXTRA_TEXT));
        Intent tap = saved(n.contentIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("true", tap.getStringExtra("chat_message"));
        assertEquals("sub-ann", tap.getStringExtra("chat_sub"));
        assertEquals("u-7", tap.getStringExtra("chat_uid"));

        // Mark read sits at index 0 and reply at index 1; the action tests below rely on this
        // order.
        assertEquals(2, n.actions.length);
        Intent read = saved(n.actions[0].actionIntent), reply = saved(n.actions[1].actionIntent);
        assertEquals(NotificationActionReceiver.ACTION_MARK_READ, read.getAction());
        assertEquals(NotificationActionReceiver.ACTION_REPLY, reply.getAction());
        for (Intent i : new Intent[] {read, reply}) {
            assertEquals(NotificationActionReceiver.class.getName(), i.getComponent().getClassName());
            assertEquals("m-1", i.getStringExtra("message_id"));
            assertEquals(chatId("m-1"), i.getIntExtra("notification_id", -1));
        }
        // This result key is the one the reply test fills with the typed text.
        assertEquals("extra_remote_reply", n.actions[1].getRemoteInputs()[0].getResultKey());

        // The user is in the chat with Ann: her messages stay silent, others still show.
        ChatNotificationState.setAppInForeground(true);
        // Matching txn and user silences the push; m-3 differs in both so it posts, and with no
        // title extra it falls back to "New message".
        ChatNotificationState.setActiveChatContext(true, "txn-ann", "u-7");
        assertNull(chat("m-2", "txn-ann"));
        push("chat_message", "true", "body", "Yo", "message_id", "m-3", "chat_txn", "txn-bob", "chat_uid", "u-8");
        assertEquals("New message", text(posted(chatId("m-3")), Notification.EXTRA_TITLE));
    }

    @Test
    public void chatCancelPushRemovesOnlyThatMessage() throws Exception {
        // Two messages in the same chat get separate ids, so cancelling one by message id leaves
        // the other.
        chat("m-1", "txn-ann");
        chat("m-2", "txn-ann");
        push("chat_message_cancel", "1", "message_id", "m-1");
        assertNull(posted(chatId("m-1")));
        assertNotNull(posted(chatId("m-2")));
    }

    @Test
    public void fileAccessRequestPushShowsTheRequest() throws Exception {
        // The request uses a fixed id from MobileFileAccessNotifier, so a newer request replaces
        // an older one under the same id.
        push("mobile_file_access_request", "true", "session_id", "s1", "title", "Office PC",
                "request_socket_id", "k9", "desktop_local_ips", "192.168.1.5");
        Notification n = posted(MobileFileAccessNotifier.REQUEST_NOTIFICATION_ID);
        assertNotNull(n);
        Intent tap = saved(n.contentIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("true", tap.getStringExtra("mobile_file_access_request"));
        assertEquals("s1", tap.getStringExtra("session_id"));
        assertEquals("Office PC", tap.getStringExtra("desktop_label")); // title stands in for the label
        assertEquals("k9", tap.getStringExtra("request_socket_id"));
        assertEquals("192.168.1.5", tap.getStringExtra("desktop_local_ips"));
    }

    @Test
    public void identityLoginPushByTypeWithCamelCaseKeysShowsTheRequest() throws Exception {
        // Recognised by its type value rather than a boolean flag; camelCase keys reach the tap
        // intent in snake_case, while requested_scopes, already snake_case, passes through
        // unchanged.
        push("type", "atlayo_id_login", "sessionToken", "st1", "clientName", "Portal", "clientId", "cid",
                "requested_scopes", "profile email", "scopeLabels", "Profile, Email", "expiresAt", "1735689600");
        Notification n = posted(AtlayoIdentityLoginNotifier.REQUEST_NOTIFICATION_ID);
        assertNotNull(n);
        Intent tap = saved(n.contentIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("true", tap.getStringExtra("atlayo_id_login_request"));
        assertEquals("st1", tap.getStringExtra("session_token"));
        assertEquals("Portal", tap.getStringExtra("client_name"));
        assertEquals("cid", tap.getStringExtra("client_id"));
        assertEquals("profile email", tap.getStringExtra("requested_scopes"));
        assertEquals("Profile, Email", tap.getStringExtra("scope_labels"));
        assertEquals("1735689600", tap.getStringExtra("expires_at"));
    }

    @Test
    public void miniAppPushInBackgroundShowsANotificationOpeningTheMiniAppWithItsIcon() throws Exception {
        // No chat or call flag is set, so app_id alone marks a mini-app push; its id is the
        // absolute hash of notification_id and topbar arrives as miniapp_showbar.
        push("app_id", "shop", "app_name", "Shop", "title", "Order shipped", "body", "On the way",
                "topbar", "hide", "notification_id", "ord-77");
        Notification n = posted(Math.abs("ord-77".hashCode()));
        assertNotNull(n);
        assertEquals("Order shipped", text(n, Notification.EXTRA_TITLE));
        // Mini-app pushes use whatever channel NotificationSoundHelper reports active, not a fixed
        // one.
        assertEquals(NotificationSoundHelper.getActiveMiniappChannelId(app), n.getChannelId());
        Intent tap = saved(n.contentIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://miniapp.vendor.example/shop/index.html", tap.getStringExtra("miniapp_url"));
        assertEquals("shop", tap.getStringExtra("app_id"));
        assertEquals("Shop", tap.getStringExtra("miniapp_name"));
        assertEquals("hide", tap.getStringExtra("miniapp_showbar"));

        // The apps API (stubs/servers) gives the app's icon path; the notification is posted again
        // with that image (stubs/servers/icons/shop.png, 16 px of orange) as its large icon.
        for (int i = 0; i < 300 && posted(Math.abs("ord-77".hashCode())).getLargeIcon() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        n = posted(Math.abs("ord-77".hashCode()));
        // The large icon loads as a BitmapDrawable; width 16 and the colour at the centre pixel
        // (8, 8) identify the served image.
        Bitmap icon = ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(16, icon.getWidth());
        assertEquals(0xFFE67E22, icon.getPixel(8, 8));
        // The reposted notification keeps its tap data, so adding the icon does not lose the
        // mini-app routing.
        assertEquals("shop", saved(n.contentIntent).getStringExtra("app_id"));
    }

    /**
     * Collects each result into the given list instead of delivering it to the WebView, so the
     * test can count and read them.
     */
    private static CallbackContext capture(List<PluginResult> into, SystemWebView webView) {
        return new CallbackContext("FCMPlugin" + into.hashCode(), webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                into.add(result);
            }
        };
    }

    @Test
    public void tokenRefreshAndForegroundMiniAppPushReachOnlyThePage() throws Exception {
        // Set before AppRunner.start so the started app reads it; reset() clears it afterwards.
        System.setProperty("app.millis", "300");
        SystemWebView webView = (SystemWebView) ((MainActivity) AppRunner.start()).getMainWebView();
        CordovaPlugin fcm = webView.getCordovaWebView().getPluginManager().getPlugin("FCMPlugin");
        List<PluginResult> refreshed = new ArrayList<>(), pushes = new ArrayList<>(), token = new ArrayList<>();
        // Both callbacks are registered before getToken, so the refresh and the later push have
        // somewhere to arrive.
        fcm.execute("onTokenRefresh", new JSONArray(), capture(refreshed, webView));
        fcm.execute("registerNotification", new JSONArray(), capture(pushes, webView));

        // The first getToken makes the token, which reaches FirebaseService.onNewToken as a new token.
        fcm.execute("getToken", new JSONArray(), capture(token, webView));
        // Polls up to 300 rounds of 10 ms, idling the main looper each time, until getToken
        // answers.
        for (int i = 0; i < 300 && token.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, token.size());
        Intent newToken;
        // Walks the started-service queue past other services until the FirebaseService intent
        // appears; the assert fails if the queue runs out first.
        do {
            newToken = shadowOf(app).getNextStartedService();
            assertNotNull("new token delivered", newToken);
        } while (!FirebaseService.class.getName().equals(newToken.getComponent().getClassName()));
        // Delivering that intent runs onNewToken; the page must get exactly one refresh with the
        // same token string, kept open so later refreshes can use the callback again.
        push(newToken);
        assertEquals(1, refreshed.size());
        assertEquals(token.get(0).getStrMessage(), refreshed.get(0).getStrMessage());
        assertTrue(refreshed.get(0).getKeepCallback());

        // With the app running, the mini-app push posts no notification and reaches the page once
        // as JSON containing its app_id.
        push("app_id", "shop1", "title", "Order shipped", "notification_id", "ord-77");
        assertNull(posted(Math.abs("ord-77".hashCode())));
        assertEquals(1, pushes.size());
        assertTrue(pushes.get(0).getStrMessage().contains("\"app_id\":\"shop1\""));
    }

    @Test
    public void markReadReplacesTheChatNotificationAndMarksTheMessageSeen() throws Exception {
        Notification n = chat("m-1", "txn-ann");
        // Sends the mark-read action as a tap would; idling lets the receiver run.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Read back under the original id, so the chat notification itself is replaced rather than
        // a second one added.
        Notification sent = posted(chatId("m-1"));
        assertEquals("Odesláno", text(sent, Notification.EXTRA_TEXT));
        assertEquals(1500, sent.getTimeoutAfter());
        assertNull(sent.actions);
        // The server call finishes off the main thread, so the test waits until ChatServer records
        // the message as seen.
        FileAccessTest.await(() -> example.ChatServer.SEEN.contains("m-1"));
    }

    @Test
    public void replySendsTheTypedTextAndAnEmptyReplyKeepsTheNotification() throws Exception {
        Notification n = chat("m-2", "txn-ann");
        Notification.Action reply = n.actions[1];
        // The empty reply comes first: the original body must still show, and only "Thanks" then
        // replaces it with the sent text.
        for (String typed : new String[] {"", "Thanks"}) {
            Bundle results = new Bundle();
            results.putCharSequence("extra_remote_reply", typed);
            Intent fillIn = new Intent();
            // Packs the bundle the way the platform does for an inline reply, so the receiver
            // finds the text under the same result key.
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, results);
            reply.actionIntent.send(app, 0, fillIn);
            shadowOf(Looper.getMainLooper()).idle();
            if (typed.isEmpty()) assertEquals("Hi", text(posted(chatId("m-2")), Notification.EXTRA_TEXT));
        }
        assertEquals("Odesláno", text(posted(chatId("m-2")), Notification.EXTRA_TEXT));
        // The broadcast, and with it the process, stays up while the reply is being sent.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(NotificationActionReceiver.ACTION_REPLY)).get(0);
        // wentAsync is true only if the receiver called goAsync.
        assertTrue(shadowOf(receiver).wentAsync());
        FileAccessTest.await(() -> example.ChatServer.REPLIES.containsKey("m-2"));
        // Only "Thanks" is recorded, so the empty reply never reached the server.
        assertEquals(List.of("Thanks"), example.ChatServer.REPLIES.get("m-2"));
    }
}
