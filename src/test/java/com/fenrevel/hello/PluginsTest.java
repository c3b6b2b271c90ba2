/*
 * Drives the Cordova plugins the way the page does: each test starts the whole app through
 * AppRunner and calls a plugin's execute with a CallbackContext that records results instead of
 * sending them to the page. It then checks the Robolectric shadows to see what the plugin did: the
 * NFC adapter, the WebView's loaded URLs and evaluated scripts, started services and activities,
 * and SharedPreferences. Static singletons survive from one test to the next while the Application
 * does not, so they are cleared by reflection before and after each test. Several plugins answer
 * later from the main looper, so exec pumps that looper until an answer arrives.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

/** The Cordova plugins, called through the plugin manager of the started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * PluginResult.getStatus returns an int, so the expected statuses are kept as enum ordinals.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private Application app;
    private MainActivity main;
    private CordovaWebView cordova;
    /**
     * The shadow of the main WebView records the last URL loaded and the last script evaluated,
     * which is how a test sees the status scripts that plugins push to the page.
     */
    private ShadowWebView page;

    /**
     * Works only on static fields, because it sets the value with a null target; a renamed field
     * makes getDeclaredField throw, and setup then fails before any test runs.
     */
    static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void start() throws Exception {
        // Singletons that would keep an earlier test's application context.
        reset(FirebaseApp.class, "instance");
        reset(FirebaseMessaging.class, "instance");
        reset(LocalBroadcastManager.class, "mInstance");
        app = RuntimeEnvironment.getApplication();
        // Without the NFC system feature Robolectric gives no default NfcAdapter, and the NFC
        // tests need one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // AppRunner.start returns a plain Activity; the cast assumes the launcher activity is
        // MainActivity.
        main = (MainActivity) AppRunner.start();
        SystemWebView webView = (SystemWebView) main.getMainWebView();
        cordova = webView.getCordovaWebView();
        page = shadowOf(webView);
    }

    @After
    public void resetStatics() throws Exception {
        AppRunner.end();
        SecondaryActivityLauncher.openedTasks.clear();
        AtlayoContactHceService.clearSharePayload();
        // The coordinator is disconnected before its static instance is nulled; in the other
        // order, get(app) would create a fresh coordinator and the old one would stay connected.
        BrowserSocketCoordinator.get(app).disconnect();
        reset(BrowserSocketCoordinator.class, "sInstance");
        reset(MainActivity.class, "instance");
        reset(LocalBroadcastManager.class, "mInstance");
    }

    /** Runs a plugin action as cordova.exec does and returns what reached the callback. */
    private List<PluginResult> exec(String plugin, String action, Object... args) throws Exception {
        // Plugins may answer from their own threads while the test thread reads the list, so a
        // copy-on-write list is used.
        List<PluginResult> answers = new CopyOnWriteArrayList<>();
        cordova.getPluginManager().getPlugin(plugin).execute(action, new JSONArray(Arrays.asList(args)),
                new CallbackContext(plugin + action, cordova) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        answers.add(result);
                    }
                });
        awaitAnswer(answers);
        return answers;
    }

    /**
     * Makes up to 300 rounds of 10 ms, about three seconds, and idles the main looper on each
     * round so that work posted there (such as Task listeners) can run. The last idle flushes
     * whatever the answer itself posted. When nothing arrives the list stays empty, and
     * assertAnswer then fails on its size check.
     */
    private static void awaitAnswer(List<PluginResult> answers) throws InterruptedException {
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires exactly one result; a null message checks only the status.
     */
    private static void assertAnswer(int status, String message, List<PluginResult> answers) {
        assertEquals(1, answers.size());
        assertEquals(status, answers.get(0).getStatus());
        if (message != null) assertEquals(message, answers.get(0).getStrMessage());
    }

    /**
     * Drains the queue of started services until one for cls turns up, so intents for other
     * services are consumed and lost; returns null when the queue runs out.
     */
    private Intent nextStartedService(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void fcmGivesTheSameTokenTwiceAndAnswersTopicChanges() throws Exception {
        String token = exec("FCMPlugin", "getToken").get(0).getStrMessage();
        assertFalse(token.isEmpty());
        assertAnswer(OK, token, exec("FCMPlugin", "getToken"));
        assertAnswer(OK, null, exec("FCMPlugin", "subscribeToTopic", "news"));
        assertAnswer(OK, null, exec("FCMPlugin", "unsubscribeFromTopic", "news"));
        // The space and the "!" fall outside the allowed topic characters, so the subscription
        // fails.
        assertAnswer(ERROR, "Failed to subscribe to topic", exec("FCMPlugin", "subscribeToTopic", "bad topic!"));
    }

    @Test
    public void sharingAContactServesItByCardEmulationUntilStopped() throws Exception {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(main);
        // Robolectric's adapter starts out disabled, so the first share is refused before the
        // payload is even examined.
        assertAnswer(ERROR, "NFC_DISABLED", exec("AtlayoNfcPlugin", "startShareContact", "{\"given_name\":\"Ann\"}"));
        shadowOf(nfc).setEnabled(true);
        assertAnswer(ERROR, "EMPTY_PAYLOAD", exec("AtlayoNfcPlugin", "startShareContact", ""));

        String contact = "{\"given_name\":\"Ann\",\"family_name\":\"Lee\"}";
        // NO_RESULT with keepCallback keeps the share's callback open while the contact is being
        // served.
        List<PluginResult> share = exec("AtlayoNfcPlugin", "startShareContact", contact);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), share.get(0).getStatus());
        assertTrue(share.get(0).getKeepCallback());
        assertSame(main, shadowOf(nfc).getEnabledActivity()); // foreground dispatch for tag writes

        // The card-emulation service is built on its own and reads the payload that the plugin
        // stored in static state; resetStatics clears that state after each test.
        AtlayoContactHceService hce = Robolectric.buildService(AtlayoContactHceService.class).create().get();
        byte[] ok = {(byte) 0x90, 0x00};
        assertArrayEquals(ok, hce.processCommandApdu(MiniAppHceServiceTest.hex("00A4040007D276000085010100"), null));
        assertArrayEquals(ok, hce.processCommandApdu(MiniAppHceServiceTest.hex("00A4000C02E104"), null));
        byte[] file = hce.processCommandApdu(MiniAppHceServiceTest.hex("00B0000000"), null);
        // Two bytes are dropped from each end of the read response so that only the NDEF message
        // is parsed.
        NdefRecord record = new NdefMessage(Arrays.copyOfRange(file, 2, file.length - 2)).getRecords()[0];
        assertEquals(contact, new String(record.getPayload(), StandardCharsets.UTF_8));

        assertAnswer(OK, null, exec("AtlayoNfcPlugin", "stopShareContact"));
        // Once sharing stops, the same select command no longer gets the ok answer.
        assertArrayEquals(MiniAppHceServiceTest.hex("6A82"),
                hce.processCommandApdu(MiniAppHceServiceTest.hex("00A4040007D276000085010100"), null));
    }

    @Test
    public void tapToAddReportsAnEmptyTagAndDeliversAContactFromAnNdefIntent() throws Exception {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(main);
        shadowOf(nfc).setEnabled(true);
        List<PluginResult> tap = exec("AtlayoNfcPlugin", "startTapToAddContact");
        // The tap callback stays open: index 0 is this NO_RESULT, index 1 the empty-tag error, and
        // index 2 the contact read from the intent.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), tap.get(0).getStatus());
        assertTrue(shadowOf(nfc).isInReaderMode());

        // A tag with no NDEF data reaches the reader callback; the page's status script comes last.
        shadowOf(nfc).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        // The reader callback answers from another thread, so the test waits up to about three
        // seconds for the status script to reach the page before checking.
        for (int i = 0; i < 300 && !String.valueOf(page.getLastLoadedUrl()).contains("no_data"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ERROR, tap.get(1).getStatus());
        assertEquals("NO_CONTACT_DATA", tap.get(1).getStrMessage());
        assertTrue(page.getLastLoadedUrl().contains("onNfcTapStatus(\"no_data\")"));

        // The platform's NDEF dispatch: an NDEF_DISCOVERED intent to the singleTop activity.
        String contact = "{\"atlayo_profile\":1,\"given_name\":\"Bo\"}";
        NdefMessage msg = new NdefMessage(NdefRecord.createMime("application/vnd.atlayo.contact+json",
                contact.getBytes(StandardCharsets.UTF_8)));
        Intent ndef = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {msg});
        // Delivered to the running activity as onNewIntent, as a singleTop activity receives it,
        // so the answer reaches the tap callback that is still open.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, ndef);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OK, tap.get(2).getStatus());
        assertEquals(contact, tap.get(2).getStrMessage());
        assertTrue(page.getLastLoadedUrl().contains("onNfcTapStatus(\"read\")"));
    }

    @Test
    public void aContactTagThatStartsTheAppWaitsForThePage() throws Exception {
        String contact = "{\"atlayo_profile\":1,\"given_name\":\"Cy\"}";
        NdefMessage msg = new NdefMessage(NdefRecord.createMime("application/vnd.atlayo.contact+json",
                contact.getBytes(StandardCharsets.UTF_8)));
        Intent ndef = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClassName(app, MainActivity.class.getName())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {msg});
        // A second MainActivity is launched with the tag intent. It is passed to AppRunner.track
        // so that it is finished after the test, and the Cordova view is re-bound so that exec
        // reaches this activity's plugin manager.
        main = AppRunner.track(Robolectric.buildActivity(MainActivity.class, ndef).setup()).get();
        cordova = ((SystemWebView) main.getMainWebView()).getCordovaWebView();
        // The contact from the launch intent is held until the page asks for it.
        assertAnswer(OK, contact, exec("AtlayoNfcPlugin", "consumePendingContact"));
    }

    @Test
    public void browserShortcutPluginStoresWhatTheBrowserReadsAndSetsTheShortcuts() throws Exception {
        List<String> ids = new ArrayList<>();
        // The dynamic shortcuts exist as soon as the app starts; their descriptions are sorted so
        // the check ignores their order.
        for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(app)) {
            ids.add(s.getId() + " " + s.getIntent().getData() + " " + s.getIntent().getComponent().getClassName());
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList("launcher_my_qr atlayo://shortcut/my_qr " + MainActivity.class.getName(),
                "launcher_scan atlayo://shortcut/scan " + MainActivity.class.getName()), ids);

        assertAnswer(OK, "Profile synced", exec("BrowserShortcutPlugin", "syncProfile", "Ann", "data:image/png;base64,AA"));
        SharedPreferences profile = app.getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
        assertEquals("Ann", profile.getString("name", null));
        assertEquals("data:image/png;base64,AA", profile.getString("avatar", null));

        assertAnswer(OK, "Auth synced", exec("BrowserShortcutPlugin", "syncAuth", " user-7 ", "tok"));
        // The user id is trimmed before it is stored.
        assertEquals("user-7", BrowserSocketCoordinator.get(app).getSub());
        assertEquals("tok", BrowserSocketCoordinator.authPrefs(app).getString("txn", null));

        assertAnswer(OK, "Keychain master stored", exec("BrowserShortcutPlugin", "setKeychainMaster", " s3cret "));
        assertEquals("s3cret", KeychainSecrets.getMaster(app));
        // The trimmed secret must read back through KeychainSecrets and must not appear in either
        // preferences file.
        for (String file : new String[] {"atlayo_browser_keychain_v1", "atlayo_browser_keychain_secure"}) {
            // Neither file holds it in plain text; the Keystore's key encrypts it.
            assertFalse(String.valueOf(app.getSharedPreferences(file, Context.MODE_PRIVATE).getAll()).contains("s3cret"));
        }
        assertAnswer(ERROR, "Browser shortcut creation is disabled", exec("BrowserShortcutPlugin", "createLauncherShortcut"));
    }

    @Test
    public void launcherOpensTheMiniAppAsANewDocumentAndDropsAStaleTask() throws Exception {
        String url = "https://miniapp.vendor.example/shop/index.html";
        // Registers a task id that matches no running task, so the launcher must forget it and
        // start a new document.
        SecondaryActivityLauncher.registerTask(url, 4242); // a task that no longer exists
        assertAnswer(OK, "Activity launched successfully",
                exec("SecondaryActivityLauncher", "launchSecondaryActivity", url, "Shop", ""));
        assertFalse(SecondaryActivityLauncher.openedTasks.containsKey(url));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SecondaryWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("url"));
        assertEquals("Shop", started.getStringExtra("title"));
        assertEquals("show", started.getStringExtra("showbar"));
        assertNotNull(started.getStringExtra("language"));
        assertNotNull(started.getStringExtra("theme_color"));
        // The data URI is made from the URL's hashCode, so each URL gets its own document; the
        // masked flag check allows other flags to be set as well.
        assertEquals("miniapp://" + url.hashCode(), started.getDataString());
        int flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        assertEquals(flags, started.getFlags() & flags);
    }

    @Test
    public void syncUserDataStoresOnlyWhatTheMiniAppMayRead() throws Exception {
        SharedPreferences perms = app.getSharedPreferences("MiniAppPermissions", Context.MODE_PRIVATE);
        // The permissions are stored under the older key. Phone and email are granted but email is
        // switched off, and name is not granted at all.
        perms.edit().putString("3rd.shop.index.html",
                "{\"permissions\":[\"phone\",\"email\"],\"enabled\":{\"email\":false}}").commit();
        JSONObject data = new JSONObject("{\"phone\":\"+420 1\",\"email\":\"a@b.c\",\"token\":\"t\",\"name\":\"N\"}");
        assertEquals(OK, exec("SecondaryActivityLauncher", "syncUserData", data, "shop").get(0).getStatus());
        SharedPreferences user = app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        assertEquals("+420 1", user.getString("phone", null));
        // Fields that are denied or not granted are stored as "" rather than omitted.
        assertEquals("", user.getString("email", null));
        assertEquals("t", user.getString("token", null)); // always allowed
        assertEquals("", user.getString("name", null));
        assertNotNull("old key migrated", perms.getString("shop", null));

        // With dataEnabled false, every field is blanked, including the token that is otherwise
        // always kept.
        perms.edit().putString("shop", "{\"dataEnabled\":false}").commit();
        exec("SecondaryActivityLauncher", "syncUserData", data, "shop");
        assertEquals("", user.getString("phone", null));
        assertEquals("", user.getString("token", null));
    }

    @Test
    public void batteryOptimisationOpensTheSettingsAndReportsTheExemption() throws Exception {
        assertAnswer(OK, null, exec("SecondaryActivityLauncher", "requestBatteryOptimization"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The answer carries "0" or "1", and it changes to "1" only after the PowerManager shadow
        // reports the package as exempt.
        assertEquals("0", exec("SecondaryActivityLauncher", "checkBatteryOptimization").get(0).getMessage());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals("1", exec("SecondaryActivityLauncher", "checkBatteryOptimization").get(0).getMessage());
    }

    @Test
    public void liveLocationRunsTheServiceAndItsFixesReachThePage() throws Exception {
        // Without a location permission the page is told that sharing stopped.
        assertAnswer(OK, null, exec("SecondaryActivityLauncher", "startLiveLocation"));
        assertNull(nextStartedService(LiveLocationForegroundService.class));
        assertTrue(page.getLastEvaluatedJavascript().contains("stopLiveLocationSharing(true)"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        exec("SecondaryActivityLauncher", "startLiveLocation", "Live", "Sharing", "Stop");
        Intent intent = nextStartedService(LiveLocationForegroundService.class);
        // The service is built by hand from the intent the plugin started, then created and
        // started, so that its foreground notification exists; that notification's title is the
        // first argument.
        LiveLocationForegroundService service = Robolectric.buildService(LiveLocationForegroundService.class, intent)
                .create().startCommand(0, 1).get();
        assertEquals("Live", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getLastEvaluatedJavascript(),
                page.getLastEvaluatedJavascript().contains("liveLocationUpdateFromService(52.520000, 13.405000)"));

        assertAnswer(OK, null, exec("SecondaryActivityLauncher", "stopLiveLocation"));
        assertEquals(LiveLocationForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
