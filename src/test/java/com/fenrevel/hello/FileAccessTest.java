/*
 * Tests phone-to-desktop file access. It covers starting and stopping a session from the page
 * bridge, with its foreground service and ongoing notification, and ending it from the
 * notification's stop action. It also covers a desktop listing and reading files over the
 * Socket.IO relay, bridge file operations that stay inside the storage root, and the LAN HTTP
 * server guarded by the session token. start() sets things up in order: the interface list, a
 * clean coordinator, an emptied external volume with all-files access, the main activity and its
 * MobileFileBridge, and a connected desktop socket. stop() ends the runner, stops the session and
 * server, and restores the statics.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.test.platform.app.InstrumentationRegistry;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Phone-to-desktop file access, started and stopped as the page and the notification do. */
@RunWith(RobolectricTestRunner.class)
public class FileAccessTest {
    /**
     * Keeps the original address supplier so stop() can put it back after start() replaces it.
     */
    private static final Supplier<List<MobileFileLanHelper.LocalAddress>> INTERFACES =
            MobileFileLanHelper.addresses;
    /**
     * The session JSON the page would pass; its requestSocketId is swapped for the real desktop
     * socket id where replies must arrive.
     */
    private static final String SESSION = "{\"sessionId\":\"s-1\",\"requestSocketId\":\"sock-9\","
            + "\"desktopLabel\":\"Office PC\",\"sub\":\"u1\",\"txn\":\"t1\",\"desktopLocalIps\":[\"10.55.0.7\"]}";
    private Application app;
    private File root;
    private ShadowWebView page;
    private MainActivity.MobileFileBridge bridge;
    private NotificationManager nm;
    private ServiceController<MobileFileAccessForegroundService> service;
    private MainActivity main;
    /** A desktop, played by a Socket.IO client on the file relay's stand-in, and the last payload of each event it heard. */
    private Socket desktop;
    /**
     * Written by socket callbacks while the test thread polls it, hence a concurrent map.
     */
    private final Map<String, JSONObject> heard = new ConcurrentHashMap<>();

    @Before
    public void start() throws Exception {
        // The phone is on a Wi-Fi network: its interface is stood in for (the server still binds every address).
        MobileFileLanHelper.addresses = () -> Arrays.asList(new MobileFileLanHelper.LocalAddress("10.0.2.15", 24));
        // Clears the coordinator singleton so a session from an earlier test is not reused.
        PluginsTest.reset(MobileFileAccessSocketCoordinator.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The phone's shared storage: an external volume of Robolectric's, with all-files access.
        root = ShadowEnvironment.addExternalDir("sdcard");
        // Deletes files left by earlier tests; reverse order removes children before their
        // folders.
        try (Stream<Path> old = Files.walk(root.toPath())) {
            old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        // mkdirs returns true only if the folder was newly made, confirming the volume was
        // emptied.
        assertTrue(new File(root, "Download").mkdirs());
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        main = (MainActivity) AppRunner.start();
        page = shadowOf(main.getMainWebView());
        // The bridge object the page reaches under the name MobileFileBridge.
        bridge = (MainActivity.MobileFileBridge) page.getJavascriptInterface("MobileFileBridge");
        desktop = connect("https://server.example:8443", heard);
    }

    @After
    public void stop() throws Exception {
        AppRunner.end();
        desktop.disconnect();
        // Stops any session still running; done after disconnecting the desktop.
        MobileFileAccessSocketCoordinator.get(app).stopSession(false);
        MobileFileLanServer.getInstance().stop();
        PluginsTest.reset(MobileFileAccessSocketCoordinator.class, "sInstance");
        PluginsTest.reset(MainActivity.class, "instance");
        MobileFileLanHelper.addresses = INTERFACES;
    }

    private void allFilesAccess(int mode) {
        // Sets the manage-external-storage app op for this app's uid and package, so tests can
        // toggle all-files access.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** A Socket.IO client of the test's own on a stand-in server; heard keeps the last payload of each event. */
    static Socket connect(String url, Map<String, JSONObject> heard) throws InterruptedException {
        IO.Options options = new IO.Options();
        // forceNew gives each call its own connection, and the websocket-only transport skips
        // polling.
        options.forceNew = true;
        options.transports = new String[] {"websocket"};
        Socket socket = IO.socket(URI.create(url), options);
        // Stores the first payload argument under the event name, replacing any earlier one.
        socket.onAnyIncoming(a -> heard.put((String) a[0], (JSONObject) a[1]));
        socket.connect();
        await(socket::connected);
        return socket;
    }

    /** Runs the main looper, which socket events post to, until done holds (10 s at least). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of running the main looper and sleeping 10 ms, so at least 10 seconds
        // before the final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts a session as the page does and runs the foreground service the platform would start. */
    private JSONObject startSession(String session) throws Exception {
        // The bridge answers with a JSON string; a failure message shows the whole answer.
        JSONObject started = new JSONObject(bridge.startNativeSession(session));
        assertTrue(started.toString(), started.getBoolean("success"));
        Intent intent;
        // Skips started services of other classes until the file-access service's start intent
        // appears.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!MobileFileAccessForegroundService.class.getName().equals(intent.getComponent().getClassName()));
        assertEquals("s-1", intent.getStringExtra(MobileFileAccessNotifier.EXTRA_SESSION_ID));
        // Builds the service from that intent and runs create and one start command, as the
        // platform would.
        service = Robolectric.buildService(MobileFileAccessForegroundService.class, intent).create().startCommand(0, 1);
        return started;
    }

    private Notification active() {
        return shadowOf(nm).getNotification(MobileFileAccessNotifier.ACTIVE_NOTIFICATION_ID);
    }

    private void assertEnded(String reason) {
        // Checks the whole end: the session is inactive, the service was asked to stop, and the
        // notification and active session id are gone. It also checks that the page was told
        // through __onMobileFileNativeSessionEnded with the session id and the reason.
        assertFalse(MobileFileAccessSocketCoordinator.get(app).isSessionActive());
        assertEquals(MobileFileAccessForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Without destroy the notification would still be posted, since only the platform's
        // teardown follows stopService.
        service.destroy(); // as the platform does after stopService
        assertNull(active());
        assertNull(MobileFileAccessNotifier.getActiveSessionId());
        assertTrue(page.getLastEvaluatedJavascript(),
                page.getLastEvaluatedJavascript().contains("__onMobileFileNativeSessionEnded('s-1','" + reason + "')"));
    }

    @Test
    public void pageStartsASessionWithItsNotificationAndStopsIt() throws Exception {
        // A request without sessionId fails with an error and leaves no active session.
        JSONObject missing = new JSONObject(bridge.startNativeSession("{\"desktopLabel\":\"PC\"}"));
        assertEquals("Missing sessionId", missing.getString("error"));
        assertNull(MobileFileAccessNotifier.getActiveSessionId());

        JSONObject started = startSession(SESSION);
        // lanActive is true because start() supplied a local address for the LAN server.
        assertTrue(started.getBoolean("lanActive"));
        assertTrue(MobileFileAccessSocketCoordinator.get(app).isSessionActive());
        Notification n = active();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Office PC"));
        // The active notification is ongoing, so the user cannot swipe it away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("s-1", MobileFileAccessNotifier.getActiveSessionId());

        // The page stops the session; the idle then runs the posted clean-up before the checks.
        bridge.stopNativeSession("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEnded("stopped");
    }

    @Test
    public void stopActionOfTheNotificationEndsTheSessionAndTellsTheDesktop() throws Exception {
        // The desktop's socket id replaces the one in SESSION, so the phone's response reaches
        // this client.
        startSession(SESSION.replace("sock-9", desktop.id()));
        await(() -> heard.containsKey("mobile_file_access_response"));
        Notification.Action stop = active().actions[0];
        // The stop action carries a broadcast, which is sent here as the notification tap would.
        Intent broadcast = shadowOf(stop.actionIntent).getSavedIntent();
        assertEquals(MobileFileAccessNotifier.ACTION_STOP, broadcast.getAction());
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEnded("stopped");
        // The desktop is told of the stop with the session id.
        await(() -> heard.containsKey("mobile_file_access_stop"));
        assertEquals("s-1", heard.get("mobile_file_access_stop").optString("sessionId"));
    }

    @Test
    public void aDesktopListsAndReadsFilesThroughTheRelayAndStopsTheSession() throws Exception {
        Files.write(new File(root, "Download/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The desktop's request reaches the phone as a push; the tap on its notification hands it to the page.
        System.setProperty("app.push", "mobile_file_access_request=true;session_id=s-1;desktop_label=Office PC;"
                + "request_socket_id=" + desktop.id());
        // Both properties are cleared in finally, so later starts run without them even if this
        // start fails.
        System.setProperty("app.millis", "0");
        try {
            AppRunner.start();
        } finally {
            System.clearProperty("app.push");
            System.clearProperty("app.millis");
        }
        // The request arrives as a notification posted from the push, which may take several
        // looper rounds.
        await(() -> shadowOf(nm).getNotification(MobileFileAccessNotifier.REQUEST_NOTIFICATION_ID) != null);
        Notification request = shadowOf(nm).getNotification(MobileFileAccessNotifier.REQUEST_NOTIFICATION_ID);
        // Delivers the request notification's tap intent to the running activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
                shadowOf(request.contentIntent).getSavedIntent());
        // The page takes the pending request and, once the user allows it, starts the session.
        JSONObject pending = new JSONObject(((MainActivity.MainActivityInterface) page
                .getJavascriptInterface("MainActivity")).getPendingMobileFileAccessIntent());
        // Builds the start request from the fields of the pending request the page received.
        startSession(new JSONObject().put("sessionId", pending.get("session_id"))
                .put("requestSocketId", pending.get("request_socket_id"))
                .put("desktopLabel", pending.get("desktop_label")).put("sub", "u1").put("txn", "t1").toString());

        await(() -> heard.containsKey("mobile_file_access_response"));
        assertTrue(heard.get("mobile_file_access_response").getBoolean("accepted"));
        // File paths sent by the desktop are relative to the storage root.
        desktop.emit("mobile_file_list_request", new JSONObject().put("sessionId", "s-1").put("path", "Download"));
        await(() -> heard.containsKey("mobile_file_list_response"));
        assertEquals("a.txt", heard.get("mobile_file_list_response").getJSONArray("entries").getJSONObject(0).getString("name"));
        desktop.emit("mobile_file_read_request", new JSONObject().put("sessionId", "s-1").put("path", "Download/a.txt"));
        await(() -> heard.containsKey("mobile_file_read_response"));
        // The file comes back Base64-encoded in the read response.
        assertEquals("hello", new String(Base64.decode(heard.get("mobile_file_read_response").getString("base64"), Base64.DEFAULT)));

        // A stop sent by the desktop ends the session with the reason "ended" instead of
        // "stopped".
        desktop.emit("mobile_file_access_stop", new JSONObject().put("sessionId", "s-1"));
        await(() -> !MobileFileAccessSocketCoordinator.get(app).isSessionActive());
        assertEnded("ended");
    }

    @Test
    public void bridgeFileOperationsKeepToTheStorageRoot() throws Exception {
        File dl = new File(root, "Download");
        String b64 = Base64.encodeToString("new".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // With all-files access denied, listing and writing both answer needsStorageAccess.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        assertTrue(new JSONObject(bridge.listDirectory("Download")).getBoolean("needsStorageAccess"));
        assertTrue(new JSONObject(bridge.writeFileBase64("", "b.txt", b64)).getBoolean("needsStorageAccess"));
        allFilesAccess(AppOpsManager.MODE_ALLOWED);

        Files.write(new File(dl, "a.txt").toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        JSONObject list = new JSONObject(bridge.listDirectory("Download"));
        assertEquals("a.txt", list.getJSONArray("entries").getJSONObject(0).getString("name"));
        // The parent of Download is the storage root itself.
        assertEquals(root.getAbsolutePath(), list.getString("parentPath"));
        // A path climbing above the root fails.
        assertFalse(new JSONObject(bridge.listDirectory("../..")).getBoolean("success"));

        assertEquals("hello world", new String(Base64.decode(
                new JSONObject(bridge.readFileBase64("Download/a.txt", 0)).getString("base64"), Base64.DEFAULT)));
        // Offset 6, up to 100 bytes of the 11-byte "hello world" gives "world", and done is true
        // because the read reached the end.
        JSONObject chunk = new JSONObject(bridge.readFileChunkBase64("Download/a.txt", 6, 100));
        assertEquals("world", new String(Base64.decode(chunk.getString("base64"), Base64.DEFAULT)));
        assertTrue(chunk.getBoolean("done"));

        assertTrue(new JSONObject(bridge.writeFileBase64("", "b.txt", b64)).getBoolean("success"));
        // Writing the same name again fails instead of overwriting.
        assertEquals("A file with that name already exists",
                new JSONObject(bridge.writeFileBase64("", "b.txt", b64)).getString("error"));
        // ".." is refused as a file name.
        assertEquals("Invalid file name", new JSONObject(bridge.writeFileBase64("", "..", b64)).getString("error"));

        // Moves b.txt from the root into Download; the rename then works on the moved path.
        assertTrue(new JSONObject(bridge.moveFile("b.txt", "Download")).getBoolean("success"));
        assertTrue(new JSONObject(bridge.renameFile("Download/b.txt", "c.txt")).getBoolean("success"));
        assertEquals("new", new String(Files.readAllBytes(new File(dl, "c.txt").toPath()), StandardCharsets.UTF_8));
        // A folder with files in it cannot be deleted, and neither can the root (empty path).
        assertEquals("Folder is not empty", new JSONObject(bridge.deleteFile("Download")).getString("error"));
        assertEquals("Cannot delete storage root", new JSONObject(bridge.deleteFile("")).getString("error"));
        assertTrue(new JSONObject(bridge.deleteFile("Download/c.txt")).getBoolean("success"));
        assertFalse(new File(dl, "c.txt").exists());
    }

    private static String http(String method, String url, String token, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The token is sent as a Bearer header only when one is given.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        int code = c.getResponseCode();
        // Reads the error stream for codes 400 and up, where getInputStream would throw.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            // Returns the status code, a space and the body, so tests can check both with one
            // string.
            return code + " " + buf.toString("UTF-8");
        }
    }

    @Test
    public void lanServerServesTheFileOperationsWithTheSessionToken() throws Exception {
        JSONObject started = startSession(SESSION);
        // The session start reports the LAN server's port and token.
        String base = "http://127.0.0.1:" + started.getInt("port") + "/api/";
        String token = started.getString("token");
        Files.write(new File(root, "Download/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        // Without the token the list call is refused with 401.
        assertTrue(http("GET", base + "list?path=Download", null, null, null).startsWith("401 "));
        // The ping accepts the token as a query parameter and answers with the session id.
        assertTrue(http("GET", base + "ping?token=" + token, null, null, null).contains("\"sessionId\":\"s-1\""));
        assertTrue(http("GET", base + "list?path=Download", token, null, null).contains("\"name\":\"a.txt\""));
        // With stream=1 the read returns the raw file bytes, not JSON.
        assertEquals("200 hello", http("GET", base + "read?stream=1&path=Download/a.txt", token, null, null));
        // An upload sends the raw body as octet-stream; the answer reports its size of 3 bytes.
        assertTrue(http("POST", base + "write?dirPath=&fileName=up.bin", token, "application/octet-stream",
                new byte[] {1, 2, 3}).contains("\"size\":3"));
        assertTrue(http("POST", base + "move", token, "application/json",
                "{\"path\":\"up.bin\",\"destDir\":\"Download\"}".getBytes()).startsWith("200 {\"success\":true"));
        assertTrue(http("POST", base + "rename", token, "application/json",
                "{\"path\":\"Download/up.bin\",\"newName\":\"up2.bin\"}".getBytes()).startsWith("200 {\"success\":true"));
        assertTrue(http("GET", base + "delete?path=Download/up2.bin", token, null, null).startsWith("200 {\"success\":true"));
        assertFalse(new File(root, "Download/up2.bin").exists());
        // move accepts only POST; a GET is answered 405.
        assertTrue(http("GET", base + "move", token, null, null).startsWith("405 "));
    }
}
