/*
 * Starts MainActivity the ways the platform does: from the launcher, from a deep link or a push
 * through AppRunner's system properties, from a notification tap, a launcher shortcut or a share.
 * It then checks what reaches SecondaryWebViewActivity or the page's pending getters. Static state
 * in MainActivity, FCMPlugin, IncomingCallNotifier and ChatNotificationState is wiped by
 * reflection before and after each test, because it lives across tests in one JVM. The app
 * finishes its work on background threads, so tests alternate real sleeps with main-looper idling,
 * through await or drain, until a result appears.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Deep links, push taps, launcher shortcuts, shares and notification taps reach the mini-app screen or the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityIntentsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void drain() throws Exception {
        // Let the app's worker threads (API lookups, SSL warm-up) post their last step here,
        // not into a later test.
        for (int i = 0; i < 10; i++) {
            // Each round's real sleep lets worker threads post their results. The 600 ms of looper
            // time then runs those posts and any delayed tasks.
            Thread.sleep(50);
            idle(600);
        }
        AppRunner.end();
        // Runs reset again so statics this test set are gone before the next one.
        reset();
    }

    @Before
    public void reset() throws Exception {
        // The properties that deepLink and push set before AppRunner.start. They are cleared so an
        // earlier test's link or push is not delivered again.
        for (String p : new String[] {"app.action", "app.data", "app.push", "app.millis"}) System.clearProperty(p);
        // Pending hand-overs and singletons are statics; an earlier test must not leak them.
        for (Field f : MainActivity.class.getDeclaredFields()) {
            // Nulls every static MainActivity field whose name starts with "pending".
            if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("pending")) setStatic(f, null);
        }
        setStatic(MainActivity.class.getDeclaredField("instance"), null);
        setStatic(FCMPlugin.class.getDeclaredField("instance"), null);
        setStatic(IncomingCallNotifier.class.getDeclaredField("activeCallId"), null);
        // Set to 0 rather than null, matching the field's numeric type.
        setStatic(IncomingCallNotifier.class.getDeclaredField("activeNotificationId"), 0);
        ChatNotificationState.setAppInForeground(false);
        ChatNotificationState.clearActiveChatContext();
    }

    private static void setStatic(Field f, Object v) throws Exception {
        // setAccessible allows writing private fields. The target is null, so only static fields
        // can be set.
        f.setAccessible(true);
        f.set(null, v);
    }

    // ---- how the platform starts things ----

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity from create through resume. 300 ms of looper time then runs
        // what start-up posted.
        ActivityController<MainActivity> c = AppRunner.track(Robolectric.buildActivity(MainActivity.class, intent).setup());
        idle(300);
        return c;
    }

    private ActivityController<MainActivity> launcher() {
        // An explicit MAIN/LAUNCHER intent, the same one a launcher icon sends.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()));
    }

    private static Activity deepLink(String uri) throws Exception {
        System.setProperty("app.action", Intent.ACTION_VIEW);
        System.setProperty("app.data", uri);
        return AppRunner.start();
    }

    /** Delivers a push to FirebaseService and returns the one notification it posted. */
    private Notification push(String spec) throws Exception {
        System.setProperty("app.push", spec);
        System.setProperty("app.millis", "300");
        AppRunner.start();
        // Cleared right after start, so only this start delivers the push.
        System.clearProperty("app.push");
        // FirebaseService handles the push on a worker thread, as the platform does.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Waits until the notification manager holds a notification, then requires exactly one.
        List<Notification> all = await(() -> shadowOf(nm).size() > 0 ? shadowOf(nm).getAllNotifications() : null);
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static Intent tapIntent(Notification n) {
        // The intent saved in the content PendingIntent is what a tap on the notification would
        // deliver.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static MainActivity.MainActivityInterface bridge(Activity a) {
        WebView web = ((MainActivity) a).getMainWebView();
        return (MainActivity.MainActivityInterface) shadowOf(web).getJavascriptInterface("MainActivity");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until probe gives a value (background threads post their results). */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        // Up to 100 rounds, each with 100 ms of looper time and a 50 ms real sleep. An empty
        // string counts as no value, and the method returns null when the rounds run out.
        for (int i = 0; i < 100; i++) {
            idle(100);
            T v = probe.get();
            if (v != null && !"".equals(v)) return v;
            Thread.sleep(50);
        }
        return null;
    }

    private Intent miniAppStarted() {
        Intent i;
        // Consumes started intents in order until one targets SecondaryWebViewActivity. Skipped
        // intents are gone for later calls.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null
                    && SecondaryWebViewActivity.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    // ---- deep links and push taps open the mini-app screen ----

    @Test
    public void miniappDeepLinkOpensTheMiniAppTitledWithItsNameFromTheAppsApi() throws Exception {
        Activity main = deepLink("vendorapp://miniapp/tickets");
        assertTrue(main instanceof MainActivity);
        Intent mini = await(this::miniAppStarted);
        assertNotNull(mini);
        // The URL ends in a numeric query after index.html, for example index.html?123.
        assertTrue(mini.getStringExtra("url"), mini.getStringExtra("url").matches(
                "https://miniapp\\.vendor\\.example/tickets/index\\.html\\?\\d+"));
        // The apps API's table (stubs/servers) gives the name and hides the bar.
        assertEquals("City Tickets", mini.getStringExtra("title"));
        assertEquals("hide", mini.getStringExtra("showbar"));
        assertEquals("en", mini.getStringExtra("language"));
    }

    @Test
    public void tokenLinksOpenTheDecodedIdAndBadLinksOpenNothing() throws Exception {
        // Any Base64URL token decodes to some id; the test does not reproduce the decoding.
        for (String link : new String[] {"https://app.vendor.example/abcd", "vendorapp://app/abcd"}) {
            deepLink(link);
            Intent mini = await(this::miniAppStarted);
            assertNotNull(link, mini);
            // The title extra carries the decoded id, and the URL path holds the same id
            // URI-encoded.
            String id = mini.getStringExtra("title");
            assertFalse(link, id.isEmpty());
            assertTrue(link, mini.getStringExtra("url").startsWith(
                    "https://miniapp.vendor.example/" + Uri.encode(id) + "/index.html?"));
        }
        // Not Base64 (decryptAppId fails), a relative-path id, and links without an id.
        for (String link : new String[] {"https://app.vendor.example/!!!!", "vendorapp://app/!!!!",
                "vendorapp://miniapp/..", "vendorapp://miniapp/", "https://app.vendor.example/"}) {
            Activity main = deepLink(link);
            assertTrue(link, main instanceof MainActivity);
            // A real sleep followed by looper time gives any background lookup the chance to open
            // a screen before its absence is asserted.
            Thread.sleep(300);
            idle(1000);
            assertNull(link, miniAppStarted());
        }
    }

    @Test
    public void pushTapOnAClosedAppOpensTheMiniAppAndRemovesTheShell() throws Exception {
        Notification n = push("app_id=7;app_url=https://miniapp.vendor.example/7/index.html;app_name=Shop;title=Sale;topbar=hide");
        // A tap launch with no earlier activity: the shell is expected to finish itself after
        // handing over.
        MainActivity main = launch(tapIntent(n)).get();
        assertNotNull(await(() -> main.isFinishing() ? main : null));
        // The shell hands the push's URL, name and bar over, once, then removes its task.
        idle(1000);
        Intent mini = miniAppStarted();
        assertNotNull(mini);
        assertEquals("https://miniapp.vendor.example/7/index.html", mini.getStringExtra("url"));
        assertEquals("Shop", mini.getStringExtra("title"));
        assertEquals("hide", mini.getStringExtra("showbar"));
        // A second lookup finds nothing, so the hand-over happened once.
        assertNull(miniAppStarted());
    }

    @Test
    public void pushTapOnARunningAppOpensTheMiniAppFromTheShell() throws Exception {
        ActivityController<MainActivity> main = launcher();
        // The page's language and theme, as its DataSyncBridge hands them over.
        MainActivity.DataSyncInterface sync = (MainActivity.DataSyncInterface)
                shadowOf(main.get().getMainWebView()).getJavascriptInterface("DataSyncBridge");
        // Language and theme synced by the page travel with the mini-app intent. Without
        // topbar=hide in this push, the bar extra is "show".
        sync.syncLanguage("fr");
        sync.syncThemeColor("dark");
        Notification n = push("app_id=7;app_url=https://miniapp.vendor.example/7/index.html;app_name=Shop;title=Sale");
        main.newIntent(tapIntent(n));
        Intent mini = await(this::miniAppStarted);
        assertNotNull(mini);
        assertEquals("https://miniapp.vendor.example/7/index.html", mini.getStringExtra("url"));
        assertEquals("Shop", mini.getStringExtra("title"));
        assertEquals("show", mini.getStringExtra("showbar"));
        assertEquals("fr", mini.getStringExtra("language"));
        assertEquals("dark", mini.getStringExtra("theme_color"));
        // A shell that was already running stays open.
        assertFalse(main.get().isFinishing());
    }

    // ---- launcher shortcuts ----

    @Test
    public void launcherShortcutsHandTheirActionToThePageOnce() throws Exception {
        ActivityController<MainActivity> main = launcher();
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Exactly two dynamic shortcuts are registered by launch, found below by id.
        assertEquals(2, shortcuts.size());
        Intent scan = null, myQr = null;
        for (ShortcutInfo s : shortcuts) {
            if ("launcher_scan".equals(s.getId())) scan = s.getIntent();
            if ("launcher_my_qr".equals(s.getId())) myQr = s.getIntent();
        }
        assertEquals(Uri.parse("atlayo://shortcut/scan"), scan.getData());

        main.newIntent(scan); // the app is running: singleTop gets it
        MainActivity.MainActivityInterface page = bridge(main.get());
        // peek reads without consuming and get consumes. After that both return "".
        assertEquals("scan", page.peekPendingLauncherAction());
        assertEquals("scan", page.getPendingLauncherAction());
        assertEquals("", page.getPendingLauncherAction());
        assertEquals("", page.peekPendingLauncherAction());

        // The first activity is destroyed so the next launch is a cold start, where the action
        // comes from the launch intent.
        main.pause().stop().destroy();
        page = bridge(launch(myQr).get()); // cold start from the shortcut
        assertEquals("my_qr", page.peekPendingLauncherAction());
        assertEquals("my_qr", page.getPendingLauncherAction());
        assertEquals("", page.peekPendingLauncherAction());
    }

    // ---- share into the app ----

    @Test
    public void sharedTextReachesThePageOnce() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " hello ");
        // Resolving through the manifest's intent filters shows that MainActivity accepts
        // text/plain shares.
        send.setComponent(app.getPackageManager().resolveActivity(send, 0).getComponentInfo().getComponentName());
        assertEquals(MainActivity.class.getName(), send.getComponent().getClassName());
        MainActivity.MainActivityInterface page = bridge(launch(send).get());
        // A single shared text keeps its spaces. After it is read, this getter returns null, not
        // an empty string.
        assertEquals("[{\"type\":\"text\",\"content\":\" hello \"}]", await(page::getPendingShareIntent));
        assertNull(page.getPendingShareIntent());
    }

    @Test
    public void sharedFilesAreCopiedToTheCacheAndUnreadableOnesSkipped() throws Exception {
        ActivityController<MainActivity> main = launcher();
        File a = new File(app.getFilesDir(), "a.txt"), b = new File(app.getFilesDir(), "b.txt");
        Files.write(a.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        // Another app's provider: Robolectric serves the stream for its content URI.
        Uri content = Uri.parse("content://com.other.app.files/doc/b");
        // Robolectric serves b's bytes for this content URI.
        shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(b));
        // A file URI, a content URI and a missing file. The missing one is skipped, leaving two
        // file items plus the text.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(a), content,
                Uri.fromFile(new File(app.getFilesDir(), "missing.bin"))));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).putExtra(Intent.EXTRA_TEXT, " note ")
                .setClassName(app, MainActivity.class.getName());
        main.newIntent(send);

        JSONArray items = new JSONArray(await(bridge(main.get())::getPendingShareIntent));
        // The two files come first in order, then the text, which is trimmed to "note" in this
        // multi-item share.
        assertEquals(3, items.length());
        String[] bodies = {"alpha", "beta"};
        for (int i = 0; i < 2; i++) {
            JSONObject item = items.getJSONObject(i);
            assertEquals("file", item.getString("type"));
            assertEquals("*/*", item.getString("mimeType"));
            // Each copy sits directly in the cache dir, and the intent's type is reported as its
            // mimeType.
            File cached = new File(Uri.parse(item.getString("uri")).getPath());
            assertEquals(app.getCacheDir(), cached.getParentFile());
            assertEquals(bodies[i], new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        }
        assertEquals("note", items.getJSONObject(2).getString("content"));
    }

    // ---- notification taps hand over to the page (each getter serves its data once) ----

    @Test
    public void chatNotificationTapOnAClosedAppHandsTheChatToThePage() throws Exception {
        Notification n = push("chat_message=true;chat_sub=s1;chat_txn=t1;chat_uid=u1;chat_name=Ann;message_id=m1;title=Ann;body=hi");
        MainActivity.MainActivityInterface page = bridge(launch(tapIntent(n)).get());
        // The comparison is on exact text, so key order matters: chat_sub, chat_txn, chat_uid,
        // chat_name. The push's message_id, title and body are left out.
        assertEquals("{\"chat_sub\":\"s1\",\"chat_txn\":\"t1\",\"chat_uid\":\"u1\",\"chat_name\":\"Ann\"}",
                page.getPendingChatIntent());
        assertEquals("", page.getPendingChatIntent());
    }

    @Test
    public void callNotificationTapOnARunningAppHandsTheCallToThePage() throws Exception {
        ActivityController<MainActivity> main = launcher();
        Notification n = push("incoming_call=true;call_id=c1;call_type=video;caller_sub=s2;caller_txn=t2;chat_uid=u2;chat_name=Bob");
        main.newIntent(tapIntent(n));
        idle(200);
        MainActivity.MainActivityInterface page = bridge(main.get());
        // call_action "open" is not in the push spec; it comes from the tap. The caller_ fields
        // reach the page as chat_sub and chat_txn.
        assertEquals("{\"call_id\":\"c1\",\"call_type\":\"video\",\"call_action\":\"open\",\"chat_sub\":\"s2\","
                + "\"chat_txn\":\"t2\",\"chat_uid\":\"u2\",\"chat_name\":\"Bob\"}", page.getPendingCallIntent());
        assertEquals("", page.getPendingCallIntent());
        // The handled extras are cleared, so a later resume does not hand the call over again.
        assertFalse(main.get().getIntent().hasExtra("incoming_call"));
    }

    @Test
    public void identityLoginTapOnAClosedAppHandsTheRequestToThePage() throws Exception {
        Notification n = push("atlayo_id_login_request=true;session_token=tok;clientName=Shop;client_id=cid;"
                + "requested_scopes=openid;scope_labels=Name;expires_at=2030");
        MainActivity.MainActivityInterface page = bridge(launch(tapIntent(n)).get());
        // The push keys reach the page renamed to camelCase, for example session_token becomes
        // sessionToken.
        assertEquals("{\"sessionToken\":\"tok\",\"clientName\":\"Shop\",\"clientId\":\"cid\",\"requestedScopes\":\"openid\","
                + "\"scopeLabels\":\"Name\",\"expiresAt\":\"2030\"}", page.getPendingAtlayoIdentityLoginIntent());
        assertEquals("", page.getPendingAtlayoIdentityLoginIntent());
    }

    @Test
    public void fileAccessTapOnARunningAppHandsTheSessionToThePage() throws Exception {
        ActivityController<MainActivity> main = launcher();
        Notification n = push("mobile_file_access_request=true;session_id=s9;title=Desk;request_socket_id=sock;desktop_local_ips=10.0.0.5");
        main.newIntent(tapIntent(n));
        idle(200);
        MainActivity.MainActivityInterface page = bridge(main.get());
        // The push's title reaches the page as desktop_label. The other keys keep their names.
        assertEquals("{\"session_id\":\"s9\",\"desktop_label\":\"Desk\",\"request_socket_id\":\"sock\","
                + "\"desktop_local_ips\":\"10.0.0.5\"}", page.getPendingMobileFileAccessIntent());
        assertEquals("", page.getPendingMobileFileAccessIntent());
    }
}
