/*
 * End-to-end tests for calls. An incoming-call push produces a notification that can be opened,
 * answered or declined. There is also the ongoing-call foreground service with mute and end
 * actions, the in-call overlay driven by the proximity sensor, and CallActivity's own answer,
 * reject and end buttons. Pushes and notification lookups go through FirebaseServiceTest's push,
 * posted and saved helpers. A call's notification is found under Math.abs(callId.hashCode()). Page
 * actions are checked through the last JavaScript the main WebView evaluated. A single reset
 * method runs both before and after each test, so static state from one test never reaches the
 * next.
 */
package com.fenrevel.hello;

import static com.fenrevel.hello.FirebaseServiceTest.posted;
import static com.fenrevel.hello.FirebaseServiceTest.push;
import static com.fenrevel.hello.FirebaseServiceTest.saved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Calls: the incoming call notification, the ongoing call service, the overlay, CallActivity. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        AppRunner.end();
        FirebaseServiceTest.resetStatics();
        // Clears a pending call id held statically on MainActivity, which would otherwise be
        // handed to the next test's page.
        FirebaseServiceTest.setStatic(MainActivity.class, "pendingCallId", null);
        // Every static, non-final field of CallProximity is reset: boolean fields to false and all
        // others to null.
        for (Field f : CallProximity.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            }
        }
        // Tells the shadow PowerManager that proximity screen-off wake locks are supported, so the
        // overlay can take one.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given span of virtual time; idle(0) runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Notification ring(String callId) throws Exception {
        // Data of an incoming_call push carrying the caller's and the receiver's sub and txn
        // values that the later assertions compare against.
        push("incoming_call", "true", "call_id", callId, "chat_name", "Ann", "chat_sub", "sub-ann",
                "chat_txn", "txn-ann", "chat_uid", "u-7", "receiver_sub", "sub-me", "receiver_txn", "txn-me");
        // Returns the notification posted under this call's id, or null if the push did not ring.
        return posted(Math.abs(callId.hashCode()));
    }

    private static String lastJs(MainActivity a) {
        return shadowOf(a.getMainWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void openAndAcceptHandTheCallToThePage() throws Exception {
        Notification n = ring("c-1");
        // Starts MainActivity with the intent the notification's content tap would deliver.
        ActivityController<MainActivity> c = AppRunner.track(Robolectric.buildActivity(MainActivity.class, saved(n.contentIntent)).setup());
        idle(500);
        MainActivity.MainActivityInterface page = (MainActivity.MainActivityInterface)
                shadowOf(c.get().getMainWebView()).getJavascriptInterface("MainActivity");
        JSONObject call = new JSONObject(page.getPendingCallIntent());
        assertEquals("open", call.getString("call_action"));
        assertEquals("c-1", call.getString("call_id"));
        assertEquals("Ann", call.getString("chat_name"));
        // A second read returns an empty string, so the page gets each pending call only once.
        assertEquals("", page.getPendingCallIntent()); // handed out once
        // Opening the app from the notification leaves the ringing notification posted.
        assertNotNull(posted(Math.abs("c-1".hashCode()))); // opening keeps it ringing

        // Accept while the app is open: the ring stops and the page is told to pick the call up.
        c.newIntent(saved(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)));
        assertTrue(lastJs(c.get()).contains("handlePendingCallFromNotification"));
        idle(100);
        // The ring notification is gone only after the 100 ms idle, so its removal is posted
        // rather than done at once.
        assertNull(posted(Math.abs("c-1".hashCode())));
        call = new JSONObject(page.getPendingCallIntent());
        assertEquals("accept", call.getString("call_action"));
        assertEquals("sub-ann", call.getString("chat_sub"));
    }

    @Test
    public void declineEndsTheCallAndRejectsItOnTheCallsServer() throws Exception {
        // Ann, the caller, waits on the calls server under her push token.
        IO.Options opts = new IO.Options();
        // A new connection per socket, so the caller's client does not share one with other tests.
        opts.forceNew = true;
        Socket ann = IO.socket(URI.create("https://calls-server.example:8443"), opts);
        BlockingQueue<Object[]> told = new LinkedBlockingQueue<>();
        ann.on("call_rejected", told::add);
        // On connect the caller registers with its sub and txn, the same values ring() puts in the
        // push.
        ann.on(Socket.EVENT_CONNECT, a -> ann.emit("register_session", "sub-ann", "txn-ann"));
        ann.connect();
        try {
            // Waits until the server has filed the caller's socket under its txn, so the rejection
            // has somewhere to go.
            FileAccessTest.await(() -> example.CallsServer.SOCKETS_BY_USER.containsKey("txn-ann"));
            Notification n = ring("c-2");
            // Fires the decline action straight from the notification, with no activity involved.
            n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
            idle(0);
            assertNull(posted(Math.abs("c-2".hashCode())));
            assertTrue(CallSessionStore.isEnded(app, "c-2"));
            // The server relays call_rejected to the caller with the call id and the receiver's
            // sub, within 10 seconds.
            assertArrayEquals(new Object[] {"c-2", "sub-me"}, told.poll(10, TimeUnit.SECONDS));
            assertTrue(example.CallsServer.ENDED.contains("c-2"));
            // Because c-2 is now marked ended, a repeat push posts no notification.
            assertNull("a late push does not ring again", ring("c-2"));
        } finally {
            ann.disconnect();
        }
    }

    @Test
    public void ongoingCallNotificationMutesAndEndsThroughThePage() throws Exception {
        MainActivity a = AppRunner.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        WebView web = a.getMainWebView();
        MainActivity.NotificationInterface page =
                (MainActivity.NotificationInterface) shadowOf(web).getJavascriptInterface("NotificationInterface");
        // The page asks for an ongoing video call notification; the service start it requests is
        // run by hand below.
        page.startOngoingCallNotification("c-3", "Ann", "", "video");
        idle(0);
        ServiceController<OngoingCallForegroundService> svc =
                Robolectric.buildService(OngoingCallForegroundService.class, nextServiceIntent()).create().startCommand(0, 1);
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ongoing video call...", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Mute", n.actions[0].title.toString());
        assertEquals("End call", n.actions[1].title.toString());

        // The mute action goes to the page as a toggleMute() call rather than muting natively.
        n.actions[0].actionIntent.send();
        idle(0);
        assertTrue(lastJs(a).contains("toggleMute()"));
        page.updateOngoingCallMuteState(true); // the page answers with its new state
        idle(0);
        // Each state change needs a new start command from the next queued intent before the
        // notification is rebuilt.
        svc.withIntent(nextServiceIntent()).startCommand(0, 2);
        // Reads the rebuilt notification under that id; its first action now reads Unmute.
        assertEquals("Unmute", posted(883104).actions[0].title.toString());

        n.actions[1].actionIntent.send();
        idle(0);
        assertTrue(lastJs(a).contains("endCall()"));
        // After the page is told to end the call, the next start command takes the service out of
        // the foreground and stops it.
        svc.withIntent(nextServiceIntent()).startCommand(0, 3);
        assertTrue(shadowOf(svc.get()).isForegroundStopped());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    private Intent nextServiceIntent() {
        Intent i;
        // Skips services of other classes that were started before it; assertNotNull fails the
        // test if the queue runs out first.
        do {
            i = shadowOf(app).getNextStartedService();
            assertNotNull(i);
        } while (!OngoingCallForegroundService.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    @Test
    public void inCallOverlayBlanksTheScreenNearTheEarAndGoesAway() throws Exception {
        Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5: a reading of 0 below counts as near and a reading of 5 as far.
        shadowOf(prox).setMaximumRange(5f);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(prox);
        MainActivity a = AppRunner.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        MainActivity.MainActivityInterface page = (MainActivity.MainActivityInterface)
                shadowOf(a.getMainWebView()).getJavascriptInterface("MainActivity");

        // An active audio sync shows the native call row; the name "ann" yields the initial "A".
        page.nativeCallUiSync("active", "audio", "ann", "00:05", "false", "false");
        idle(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.native_call_row_active).getVisibility());
        assertEquals("A", ((TextView) a.findViewById(R.id.native_call_avatar_initial)).getText().toString());
        // The overlay holds a proximity wake lock while the call is shown.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // A near reading adds the blackout view and sets window brightness to 0.
        shadowOf(app.getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] {0f}).build());
        assertNotNull(a.findViewById(R.id.call_proximity_blackout));
        assertEquals(0f, a.getWindow().getAttributes().screenBrightness, 0f);
        // A sync arriving while near; the far reading that follows must still remove the blackout.
        page.nativeCallUiSync("active", "audio", "ann", "00:06", "false", "false"); // a sync near the ear
        idle(0);
        shadowOf(app.getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] {5f}).build());
        assertNull(a.findViewById(R.id.call_proximity_blackout));
        // Near again, so the hide below has to clear a blackout and a held lock.
        shadowOf(app.getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] {0f}).build());

        // The overlay's end button forwards to the page as endCall().
        a.findViewById(R.id.native_call_end).performClick();
        assertTrue(lastJs(a).contains("endCall()"));

        // Hiding the call UI removes the row and the blackout and releases the wake lock.
        page.nativeCallUiHide();
        idle(0);
        assertNull(a.findViewById(R.id.native_call_row_active));
        assertNull(a.findViewById(R.id.call_proximity_blackout));
        assertFalse(lock.isHeld());
    }

    private ActivityController<CallActivity> callScreen(String type, boolean incoming) {
        // The caller name has a leading space; the tests expect its initial to still be "A".
        Intent i = new Intent(app, CallActivity.class).putExtra("callType", type).putExtra("callerName", " ann")
                .putExtra("callId", "c-9").putExtra("isIncomingCall", incoming);
        return Robolectric.buildActivity(CallActivity.class, i).setup();
    }

    /**
     * Every closing path finishes the screen with RESULT_OK and returns the chosen action and the
     * call id.
     */
    private static void assertResult(Activity a, String action) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(action, shadowOf(a).getResultIntent().getStringExtra("action"));
        assertEquals("c-9", shadowOf(a).getResultIntent().getStringExtra("callId"));
    }

    @Test
    public void callActivityAnswerKeepsTheScreenAndEndReturnsEnd() {
        // Granting the microphone first lets the answer go ahead without a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        CallActivity a = callScreen("audio", true).get();
        TextView status = a.findViewById(R.id.native_call_status);
        assertEquals(a.getString(R.string.call_status_incoming), status.getText().toString());
        assertEquals("A", ((TextView) a.findViewById(R.id.native_call_avatar_initial)).getText().toString());

        a.findViewById(R.id.native_call_answer).performClick();
        // Answering keeps the screen open but already sets the result action to "answer".
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.call_status_connected), status.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.native_call_row_active).getVisibility());
        assertEquals("answer", shadowOf(a).getResultIntent().getStringExtra("action"));
        // An audio call takes the proximity wake lock once answered.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // audio call: proximity on

        a.findViewById(R.id.native_call_end).performClick();
        assertResult(a, "end");
    }

    @Test
    public void callActivityRejectAndADeniedMicFinishTheScreen() {
        CallActivity a = callScreen("video", true).get();
        a.findViewById(R.id.native_call_reject).performClick();
        assertResult(a, "reject");

        a = callScreen("audio", false).get();
        assertEquals(a.getString(R.string.call_status_calling),
                ((TextView) a.findViewById(R.id.native_call_status)).getText().toString());
        // Simulates the user denying the microphone for request code 100, which finishes the
        // screen with a toast.
        a.onRequestPermissionsResult(100, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals("Permissions required for calling", ShadowToast.getTextOfLatestToast());
    }
}
