/*
 * Opens SecondaryWebViewActivity from a launch intent and reaches its WebView through
 * Robolectric's ShadowWebView. It calls the JavaScript bridge registered as AtlayoInterface the
 * way page script would. The screen answers by evaluating JavaScript, so the helpers parse the
 * JSON argument out of the last evaluated script and complete pending evaluateJavascript callbacks
 * by hand. Work that finishes on worker threads is awaited by polling the main looper. The payment
 * tests also start the main app through AppRunner and answer its page's localStorage lookups. The
 * static state in AppRunner and SecondaryActivityLauncher.openedTasks is reset after each test.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.tech.IsoDep;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The mini-app screen, started as SecondaryActivityLauncher starts it, and its page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniAppScreenTest {
    private static final String URL = "https://miniapp.vendor.example/shop/index.html";
    private Application app;
    private ActivityController<SecondaryWebViewActivity> controller;
    private SecondaryWebViewActivity screen;
    private ShadowWebView page;
    /**
     * The same object is also registered as AndroidInterface, which the first test asserts.
     */
    private SecondaryWebViewActivity.WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        PluginsTest.reset(MainActivity.class, "instance"); // no main app: the launch extras decide
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppRunner.end();
        SecondaryActivityLauncher.openedTasks.clear();
    }

    private void open() {
        open("Shop");
    }

    private void open(String title) {
        // The extras give the title, bar mode, the "cs" language and the dark theme that the
        // system-info test reads back.
        Intent intent = new Intent(app, SecondaryWebViewActivity.class)
                .putExtra("url", URL).putExtra("title", title).putExtra("showbar", "show")
                .putExtra("language", "cs").putExtra("theme_color", "dark")
                .setData(Uri.parse("miniapp://" + URL.hashCode()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // setup() takes the activity through create, start and resume, so the page load and bridge
        // registration have happened by the time the fields below are read.
        controller = Robolectric.buildActivity(SecondaryWebViewActivity.class, intent).setup();
        screen = controller.get();
        WebView webView = screen.findViewById(R.id.secondary_webview);
        page = shadowOf(webView);
        // The page calls these methods directly, so the tests call them on the same object to act
        // as the page.
        bridge = (SecondaryWebViewActivity.WebAppInterface) page.getJavascriptInterface("AtlayoInterface");
    }

    /** Answers the script the back handler is waiting on, as the WebView would. */
    private void answer(String result) {
        // Back handling waits on one script at a time: first the camera hook, then the page's back
        // listener. Each answer releases the next step, and idling runs whatever that answer
        // posted.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastCallbackArg(String function) throws Exception {
        String js = page.getLastEvaluatedJavascript();
        // Takes the text from just after "function(" up to the first ')' after it. For example,
        // "window.onSet({\"success\":true})" gives {"success":true}. This works only while the
        // argument itself contains no ')'.
        int at = js.indexOf(function + "(");
        assertTrue(js, at >= 0);
        return new JSONObject(js.substring(at + function.length() + 1, js.indexOf(')', at)));
    }

    /** Runs the main looper until a worker thread's script for the page has been evaluated. */
    private void awaitScript(String function) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 seconds, then returns without failing, so the
        // caller's own assertion reports a miss. String.valueOf covers the case where nothing has
        // been evaluated yet.
        for (int i = 0; i < 300 && !String.valueOf(page.getLastEvaluatedJavascript()).contains(function); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes a private field of the open screen by reflection. The tests use it to put in a card
     * or a recording WebView.
     */
    private void setField(String name, Object value) throws Exception {
        Field f = SecondaryWebViewActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    @Test
    public void loadsTheUrlAndBackGoesThroughThePageThenHistoryThenCloses() {
        open();
        // The page is loaded with a query string appended to the launch URL.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(URL + "?"));
        assertEquals("Shop", screen.getTitle().toString());
        assertSame(bridge, page.getJavascriptInterface("AndroidInterface"));
        // Opening records the screen's task id under its URL.
        assertEquals(Integer.valueOf(screen.getTaskId()), SecondaryActivityLauncher.openedTasks.get(URL));

        screen.getOnBackPressedDispatcher().onBackPressed();
        // The first script of each back press is the camera hook. Only after it answers
        // "unhandled" does the page's own listener get asked.
        answer("\"unhandled\""); // camera hook
        answer("\"app_handled\""); // the page's backbutton listener took it
        // "app_handled" from the page consumes the back press: no history step and no finish.
        assertFalse(screen.isFinishing());

        // With both hooks unhandled and history available, back steps the WebView back exactly
        // once.
        page.setCanGoBack(true);
        screen.getOnBackPressedDispatcher().onBackPressed();
        answer("\"unhandled\"");
        answer("\"unhandled\"");
        assertEquals(1, page.getGoBackInvocations());

        // Without history, the third fallback is to finish the screen.
        page.setCanGoBack(false);
        screen.getOnBackPressedDispatcher().onBackPressed();
        answer("\"unhandled\"");
        answer("\"unhandled\"");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeFinishesAndAUrlOpenInAnotherTaskIsNotOpenedAgain() {
        open();
        screen.findViewById(R.id.btnClose).performClick();
        assertTrue(screen.isFinishing());
        // Destroying the screen removes its URL from openedTasks.
        controller.pause().stop().destroy();
        assertFalse(SecondaryActivityLauncher.openedTasks.containsKey(URL));

        // Another task, 77, already holds this URL, so the new screen finishes at once and loads
        // nothing.
        SecondaryActivityLauncher.registerTask(URL, 77);
        open();
        assertTrue(screen.isFinishing());
        assertNull(page.getLastLoadedUrl());
        // The duplicate's destroy must leave the entry of the task that really shows the URL.
        controller.pause().stop().destroy(); // the duplicate goes, the live screen stays registered
        assertEquals(Integer.valueOf(77), SecondaryActivityLauncher.openedTasks.get(URL));
    }

    @Test
    public void servesTheInjectedLibrariesAndTheScannerScript() throws Exception {
        open();
        WebView webView = screen.findViewById(R.id.secondary_webview);
        // Each row is a request URL, the MIME type it must be served with, and text its body must
        // contain.
        String[][] assets = {
                {"https://atlayo.local/__injected__/weui.css", "text/css", ".weui-btn"},
                {"https://atlayo.local/__injected__/weui.min.js", "application/javascript", "weui"},
                {"https://local.appvendor.example/__injected__/barcode-scanner-api.js", "application/javascript", "openBarcodeScanner"},
                {"https://local.appvendor.example/__injected__/zxing-library.min.js", "application/javascript", "BrowserMultiFormatReader"}};
        for (String[] asset : assets) {
            // The client answers these URLs itself. A null here would mean the request goes to the
            // network.
            WebResourceResponse served = page.getWebViewClient().shouldInterceptRequest(webView, asset[0]);
            assertNotNull(asset[0], served);
            assertEquals(asset[1], served.getMimeType());
            assertTrue(asset[0], new String(served.getData().readAllBytes(), StandardCharsets.UTF_8).contains(asset[2]));
        }
    }

    @Test
    public void pageSetsTheTopBarBackground() {
        open();
        // The colour takes effect only after the main looper runs, hence the idle. The expected
        // value adds full alpha 0xFF to #112233.
        bridge.setTopBarBackgroundColor("#112233");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF112233, ((ColorDrawable) screen.findViewById(R.id.top_headers).getBackground()).getColor());
    }

    @Test
    public void addShortcutOnAnUntitledMiniAppPinsItUnderTheScreenTitle() {
        // An empty title makes the pinned shortcut fall back to the screen's own title, "New
        // Window".
        open("");
        screen.findViewById(R.id.btnMenu).performClick();
        // The menu button opens a dialog whose add-shortcut item pins a shortcut through
        // ShortcutManager.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.action_add_shortcut).performClick();
        List<ShortcutInfo> pinned = screen.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("New Window", pinned.get(0).getShortLabel().toString());
    }

    @Test
    public void cardAidsAreReadFromThePaymentDirectory() throws Exception {
        open();
        // The shadow answers every transceive with the response set below, so the PPSE select gets
        // this directory.
        IsoDep card = ShadowIsoDep.newInstance();
        // PPSE answer: 6F { 84 name, A5 { BF0C { 61 { 4F AID, 87 priority } } } }, then 9000.
        shadowOf(card).setTransceiveResponse(MiniAppHceServiceTest.hex(
                "6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A0000000041010870101" + "9000"));
        // Put in place as if a tag had just been discovered. readIsoDepAids works on whatever card
        // this field holds.
        setField("currentIsoDep", card);
        bridge.readIsoDepAids("{\"callback\":\"onAids\"}");
        // The card is read on a worker thread, so the result script appears only after some
        // main-looper rounds.
        awaitScript("window.onAids(");
        // The one AID in the directory comes back as uppercase hex in an "aids" array.
        assertEquals("[\"A0000000041010\"]", lastCallbackArg("window.onAids").getJSONArray("aids").toString());
    }

    @Test
    public void cardEmulationTellsThePageOncePerReadUntilTheScreenGoes() throws Exception {
        open();
        List<String> scripts = new ArrayList<>();
        // The recording WebView keeps scripts instead of running them, so each script the screen
        // sends can be counted.
        setField("webView", new WebView(screen) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        });
        bridge.emulateNfcCard("{\"data\":\"pass\",\"callback\":\"onEmulation\"}");
        // Calling twice with the same request must still give one script per read, not one per
        // call.
        bridge.emulateNfcCard("{\"data\":\"pass\",\"callback\":\"onEmulation\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Scripts from starting emulation are dropped, so only the read broadcast's script is
        // counted.
        scripts.clear();
        Intent read = new Intent("com.fenrevel.hello.NFC_EMULATION_READ");
        LocalBroadcastManager.getInstance(app).sendBroadcast(read);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).contains("\"action\":\"cardRead\""));

        // After destroy, a read broadcast produces no script, so the screen's receiver is gone
        // along with the screen.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(read);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scripts.size());
    }

    @Test
    public void pageStorageAnswersThroughTheNamedCallbackOrTheDefault() throws Exception {
        open();
        bridge.setStorage("{\"key\":\"cart\",\"data\":{\"n\":2},\"callback\":\"onSet\"}");
        // The named callback is wrapped in a typeof check, so a page without that function gets no
        // error.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("if(typeof window.onSet === 'function'){ window.onSet("));
        assertTrue(lastCallbackArg("window.onSet").getBoolean("success"));
        // The value is stored as JSON text in a per-mini-app preferences file.
        assertEquals("{\"n\":2}", app.getSharedPreferences("MiniAppStorage_shop", Context.MODE_PRIVATE)
                .getString("cart", null));

        // "x()" is not a plain function name, so the reply goes to window.onStorageResponse
        // instead of being evaluated as given.
        bridge.getStorage("{\"key\":\"cart\",\"callback\":\"x()\"}"); // not a name: the default callback
        JSONObject got = lastCallbackArg("window.onStorageResponse");
        assertTrue(got.getBoolean("found"));
        assertEquals("{\"n\":2}", got.getString("data"));

        bridge.removeStorage("{\"key\":\"cart\"}");
        assertTrue(lastCallbackArg("window.onStorageResponse").getBoolean("removed"));
        bridge.getStorage("{\"key\":\"cart\"}");
        // After removal, the same key reports found as false.
        assertFalse(lastCallbackArg("window.onStorageResponse").getBoolean("found"));

        bridge.setStorage("{\"data\":1}");
        // A request without a key is answered through window.onStorageError, if the page defines
        // it.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("if(window.onStorageError)"));
    }

    @Test
    public void systemInfoTakesLanguageAndThemeFromTheLaunchAndTheTokenFromUserData() throws Exception {
        // commit() writes synchronously, so the token is in UserData before the screen reads it.
        app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("token", "tk").commit();
        open();
        JSONObject info = new JSONObject(bridge.getSystemInfo());
        assertEquals("cs", info.getString("language"));
        // The theme_color extra "dark" from the launch turns into darkMode true.
        assertTrue(info.getBoolean("darkMode"));
        assertEquals("tk", info.getString("token"));
        assertEquals("android", info.getString("platform"));
        // The screen width is measured, so it must be positive.
        assertTrue(info.getInt("screenWidth") > 0);
    }

    @Test
    public void permissionDialogSavesTheSwitchesAndSendsOnlyGrantedData() throws Exception {
        app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit()
                .putString("phone_number", "+420 777").putString("given_name", "Ann").commit();
        open();
        bridge.checkPermissions("[\"phone_number\"]");
        // A permission never answered in the dialog counts as not granted, even though the profile
        // holds the value.
        assertFalse(lastCallbackArg("window.onPermissionsChecked").getBoolean("phone_number"));

        bridge.requestPermissions("[\"phone_number\",\"given_name\"]");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // There is one row per requested permission. Each row is a LinearLayout whose child 1 is
        // that permission's Switch.
        LinearLayout rows = dialog.findViewById(R.id.permissions_list);
        assertEquals(2, rows.getChildCount());
        ((Switch) ((LinearLayout) rows.getChildAt(1)).getChildAt(1)).setChecked(false); // given_name off
        // Allow closes the dialog and saves each switch. The callback then gets a value only for
        // the switches left on.
        dialog.findViewById(R.id.btnAllow).performClick();
        assertFalse(dialog.isShowing());
        JSONObject granted = lastCallbackArg("window.onPermissionsGranted");
        assertEquals("{\"phone_number\":\"+420 777\"}", granted.toString());

        // The saved switches now decide the check: phone_number granted, given_name refused.
        bridge.checkPermissions("[\"phone_number\",\"given_name\"]");
        JSONObject checked = lastCallbackArg("window.onPermissionsChecked");
        assertTrue(checked.getBoolean("phone_number"));
        assertFalse(checked.getBoolean("given_name"));

        // Once every requested permission has a saved answer, no new dialog opens and the page
        // gets the same granted data again.
        bridge.requestPermissions("[\"phone_number\",\"given_name\"]"); // answered from the saved choice
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(granted.toString(), lastCallbackArg("window.onPermissionsGranted").toString());
    }

    /**
     * Runs the main looper, answering the main page's sub lookups as its localStorage would, until
     * done gives a value.
     */
    private static <T> T answeringSub(ShadowWebView mainPage, Supplier<T> done) throws InterruptedException {
        // Holds the callback already answered, so the same lookup is never answered twice. It
        // starts as whatever was pending before the call.
        Object answered = mainPage.getLastEvaluatedJavascriptCallback();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ValueCallback<String> lookup = mainPage.getLastEvaluatedJavascriptCallback();
            // Only a new pending script that reads the 'sub' key from localStorage is answered.
            // Other scripts on the main page are left alone.
            if (lookup != answered && mainPage.getLastEvaluatedJavascript().contains("localStorage.getItem('sub')")) {
                // evaluateJavascript hands strings back JSON-quoted, so the value keeps its
                // quotes.
                lookup.onReceiveValue("\"sub-payer\"");
                answered = lookup;
            }
            T value = done.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    /** The payment dialogs shown so far (other screens' dialogs left out), oldest first. */
    private static List<Dialog> paymentDialogs() {
        // getShownDialogs lists every dialog shown in the test. Only those with a confirm-payment
        // button are kept.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.btnConfirmPayment) != null).collect(Collectors.toList());
    }

    /** The page asks for a payment; the dialog shows once the wallet list is in. */
    private Dialog paymentDialog(ShadowWebView mainPage, String request) throws InterruptedException {
        // The count before the request marks where the new dialog will sit in the list.
        int shown = paymentDialogs().size();
        bridge.requestPayment(request);
        return answeringSub(mainPage, () -> paymentDialogs().size() > shown ? paymentDialogs().get(shown) : null);
    }

    /** Confirm, then biometrics; returns what the page's callback is given. */
    private JSONObject confirm(ShadowWebView mainPage, Dialog dialog) throws Exception {
        // A script counts as the answer only if it differs from the one evaluated before the click
        // and names onPaid.
        String before = page.getLastEvaluatedJavascript();
        dialog.findViewById(R.id.btnConfirmPayment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Biometric success lets the payment go ahead. The main page may then be asked for 'sub'
        // again, which answeringSub handles.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); // the person's fingerprint
        answeringSub(mainPage, () -> page.getLastEvaluatedJavascript() != before
                && page.getLastEvaluatedJavascript().contains("onPaid") ? page.getLastEvaluatedJavascript() : null);
        return lastCallbackArg("window[\"onPaid\"]");
    }

    private static String balance(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.payment_current_balance)).getText().toString();
    }

    @Test
    public void aPaymentDebitsTheWalletAndOneOverTheBalanceIsRefusedByTheServer() throws Exception {
        // AppRunner.start returns the main activity, whose WebView holds the localStorage the
        // payment flow asks for the payer.
        ShadowWebView mainPage = shadowOf(((MainActivity) AppRunner.start()).getMainWebView());
        open();
        // The screen checks biometrics through the platform BiometricManager, so that shadow is
        // the one set to succeed.
        Shadow.<ShadowBiometricManager>extract(screen.getSystemService(android.hardware.biometrics.BiometricManager.class))
                .setCanAuthenticate(true);
        String request = "{\"amount\":15,\"description\":\"Beans\",\"callback\":\"onPaid\",\"api_key\":\"key-shop\"}";
        // Two payment dialogs list the wallet (stubs/servers) before either is confirmed.
        Dialog first = paymentDialog(mainPage, request), second = paymentDialog(mainPage, request);
        for (Dialog dialog : new Dialog[] {first, second}) {
            assertEquals("€20.00", balance(dialog));
            assertTrue(dialog.findViewById(R.id.btnConfirmPayment).isEnabled());
        }
        JSONObject paid = confirm(mainPage, first);
        assertTrue(paid.toString(), paid.getBoolean("success"));
        assertTrue(paid.getString("transactionId").startsWith("txn_"));
        // After the first debit, 20 − 15 leaves 5, which is below the 15 asked, so the second
        // confirmation fails.
        JSONObject refused = confirm(mainPage, second);
        assertFalse(refused.getBoolean("success"));
        assertEquals("Insufficient balance", refused.getString("error"));

        Dialog next = paymentDialog(mainPage, request); // the next list shows the debit
        assertEquals("€5.00", balance(next));
        // The fresh dialog shows the 5 left, and confirm is disabled because 5 is less than the 15
        // asked.
        assertFalse(next.findViewById(R.id.btnConfirmPayment).isEnabled());
    }

    @Test
    public void aPaymentWithoutAnApiKeyLeavesTheMainPageABalanceWithADecimalPoint() throws Exception {
        ShadowWebView mainPage = shadowOf(((MainActivity) AppRunner.start()).getMainWebView());
        open();
        Shadow.<ShadowBiometricManager>extract(screen.getSystemService(android.hardware.biometrics.BiometricManager.class))
                .setCanAuthenticate(true);
        // This request has no api_key and pays 1.5.
        Dialog dialog = paymentDialog(mainPage, "{\"amount\":1.5,\"description\":\"Tea\",\"callback\":\"onPaid\"}");
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The stored balance must keep a point
        // regardless of the default locale.
        Locale.setDefault(Locale.GERMANY); // a locale with a decimal comma
        try {
            assertTrue(confirm(mainPage, dialog).getBoolean("success"));
        } finally {
            Locale.setDefault(locale);
        }
        String stored = app.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("balance", null);
        assertTrue(stored, stored.matches("\\d+\\.\\d\\d"));
        // The main page receives exactly the stored string through a localStorage.setItem script.
        assertEquals("localStorage.setItem('balance', '" + stored + "');", mainPage.getLastEvaluatedJavascript());
    }

    @Test
    public void withoutAUrlTheScreenShowsTheLoadError() {
        // There is no url extra, so the screen loads about:blank and shows the load-error toast.
        controller = Robolectric.buildActivity(SecondaryWebViewActivity.class, new Intent(app, SecondaryWebViewActivity.class)).setup();
        assertEquals("about:blank", shadowOf((WebView) controller.get().findViewById(R.id.secondary_webview)).getLastLoadedUrl());
        assertEquals("Failed to load page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void biometricAnswersWhyItCannotRunAndRefusesASecondPromptWhileOneIsOpen() throws Exception {
        open();
        ShadowBiometricManager device = Shadow.extract(screen.getSystemService(android.hardware.biometrics.BiometricManager.class));
        device.setCanAuthenticate(false);
        // Taken from androidx for BIOMETRIC_WEAK, this is the code the page must get as error_code
        // when biometrics cannot run.
        int reason = BiometricManager.from(screen).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        bridge.authenticateBiometric("{\"callback\":\"onAuth\"}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject result = lastCallbackArg("window.onAuth");
        assertFalse(result.getBoolean("success"));
        assertEquals(reason, result.getInt("error_code"));

        device.setCanAuthenticate(true);
        bridge.authenticateBiometric("{\"callback\":\"onAuth\",\"title\":\"Pay\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The open prompt is detected by its fragment tag.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        // A request with no callback name while a prompt is open gets -2 through the default
        // window.onFingerprintResult.
        bridge.authenticateBiometric("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, lastCallbackArg("window.onFingerprintResult").getInt("error_code"));
    }
}
