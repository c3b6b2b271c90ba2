/*
 * End-to-end tests of the browser screen under Robolectric. Each test seeds the "BrowserProfile"
 * preferences or a store, starts the activity with AppRunner, then works the real views: omnibar,
 * buttons, menu cells, sheets and lists. It checks the current tab's URL, the HTML of internal
 * pages, the stores, dialogs and toasts. Singletons are nulled through reflection before and after
 * each test, so every instance is rebuilt on the current test's application. The looper stays
 * paused until idle() moves its clock, so every click or load is followed by idling. waitFor also
 * sleeps in real time, for work finished on other threads. The sync test plays a second device
 * with a Socket.IO client against SyncServer.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import example.SyncServer;

import io.socket.client.Socket;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The browser's features driven through its views, after the start BrowserStartTest covers. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFeaturesTest {
    private Context ctx;
    private Activity browser;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        // Names the component the tests start. The sync test sets it to MainActivity for one start
        // and then restores it.
        System.setProperty("app.component", "GeckoBrowserActivity");
    }

    @After
    public void tearDown() throws Exception {
        // The download store is closed and the socket coordinator disconnected before
        // resetSingletons. Once the fields are nulled, getInstance and get would build new objects
        // instead of reaching these.
        AppRunner.end();
        System.clearProperty("app.component");
        BrowserDownloadStore.getInstance(ctx).close();
        BrowserSocketCoordinator.get(ctx).disconnect();
        resetSingletons();
    }

    /** Each singleton would keep a test's Context, tabs or rows for the next. */
    private static void resetSingletons() throws Exception {
        setStatic(BrowserSessionManager.class, "instance", null);
        setStatic(BrowserHistoryStore.class, "sInstance", null);
        setStatic(BrowserBookmarkStore.class, "sInstance", null);
        setStatic(BrowserDownloadStore.class, "instance", null);
        setStatic(BrowserPasswordStore.class, "sInstance", null);
        setStatic(BrowserSocketCoordinator.class, "sInstance", null);
        setStatic(MainActivity.class, "instance", null);
        // The keychain unlock state also outlives a test, and the keychain tests assert that it
        // starts out locked.
        KeychainUnlockSession.clear();
    }

    /**
     * getDeclaredField needs the exact name declared on that class. A wrong name throws, and the
     * test fails in setUp or tearDown.
     */
    private static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /**
     * Looks only in the object's own runtime class, because getDeclaredField does not search
     * superclasses. Any reflection failure becomes an AssertionError, so the test fails where the
     * field is read.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private SharedPreferences profile() {
        return ctx.getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
    }

    private static BrowserSessionManager tabs() { return BrowserSessionManager.getInstance(); }

    /**
     * Only VISIBLE counts: both INVISIBLE and GONE give false.
     */
    private boolean shown(int id) { return view(id).getVisibility() == View.VISIBLE; }

    /**
     * The cast assumes the overlay strip sits in a FrameLayout. Its gravity tells whether the
     * address bar is drawn at the top or the bottom.
     */
    private int stripGravity() { return ((FrameLayout.LayoutParams) view(R.id.chrome_overlay_strip).getLayoutParams()).gravity; }

    private static String url() { return tabs().getUrl(tabs().getCurrentSession()); }

    /**
     * Moves the paused main looper's clock forward by ms and runs every posted or delayed task
     * that falls due in that span, including animations.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls up to 200 times. Each round sleeps 10 ms in real time, so other threads can finish,
     * then advances the looper 50 ms. The worst case is about 2 s of real time and 10 s of looper
     * time before the final assertion fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private <V extends View> V view(int id) { return browser.findViewById(id); }

    private void click(int id) {
        view(id).performClick();
        idle(600); // sheets slide for 240-280 ms
    }

    /**
     * Opens the browser menu, then taps a cell of its sheet. Each tap is followed by the 600 ms
     * idle.
     */
    private void menu(int cell) {
        click(R.id.btn_browser_menu);
        click(cell);
    }

    /**
     * Sets the omnibar text and fires IME_ACTION_GO, as the keyboard's Go key would. The 100 ms
     * idle lets the load and its history entry land.
     */
    private void go(String typed) {
        EditText omnibar = view(R.id.url_edit_text);
        omnibar.setText(typed);
        omnibar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(100);
    }

    private RecyclerView.ViewHolder row(int listId, int pos) {
        idle(20); // lays the list out
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // caller's itemView access would then fail.
        return ((RecyclerView) view(listId)).findViewHolderForAdapterPosition(pos);
    }

    /** The internal page's HTML that the stand-in session shows now. */
    private static String page() {
        // The current tab's history list at historyIndex holds the URI of the page shown. The text
        // after its first comma is the percent-encoded HTML; for example, "x,%3Cb%3E" decodes to
        // "<b>".
        GeckoSession s = tabs().getCurrentSession();
        String u = (String) ((List<?>) field(s, "history")).get((int) field(s, "historyIndex"));
        return Uri.decode(u.substring(u.indexOf(',') + 1));
    }

    @Test
    public void wordsSearchWithTheProfilesEngineAndTheOmnibarSuggestsVisitedPages() throws Exception {
        // Written with commit() before start(), so the engine choice is already in place when the
        // browser reads its profile.
        profile().edit().putString("search_engine", "bing").commit();
        browser = AppRunner.start();
        go("cats and dogs");
        // The words become the query with each space encoded as %20.
        assertEquals("https://www.bing.com/search?q=cats%20and%20dogs", url());
        // A second search that does not contain "cats", so the suggestion list below must leave it
        // out.
        go("birds");

        AutoCompleteTextView omnibar = view(R.id.url_edit_text);
        omnibar.setText("cats");
        // Suggestions are filled in later by the adapter, so the test waits until at least one is
        // there.
        waitFor(() -> omnibar.getAdapter().getCount() > 0);
        assertEquals(1, omnibar.getAdapter().getCount());
        String offered = ((BrowserHistoryStore.OmnibarSuggestion) omnibar.getAdapter().getItem(0)).url;
        assertTrue(offered, offered.startsWith("https://www.bing.com/search?q=cats"));
        // Picking the suggestion loads it.
        omnibar.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle(100);
        assertEquals(offered, url());
    }

    @Test
    public void reloadButtonAndPullToRefreshReloadTheCurrentPage() throws Exception {
        browser = AppRunner.start();
        go("example.org");
        BrowserHistoryStore history = BrowserHistoryStore.getInstance(ctx);
        // Each completed load records one history row, so the row count works as a counter of
        // loads.
        assertEquals(1, history.getRecentRowCount());

        click(R.id.btn_reload); // the page loads again and is recorded again
        assertEquals(2, history.getRecentRowCount());

        SwipeRefreshLayout pull = view(R.id.browser_swipe_refresh);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(pull, "mListener")).onRefresh();
        idle(600);
        assertEquals(3, history.getRecentRowCount());
        assertFalse(pull.isRefreshing()); // the page stop ends the spinner
    }

    @Test
    public void tabsOpenSwitchCloseWithUndoAndCloseAll() throws Exception {
        // Stored before start() so the browser starts signed in. Without this, the close-all
        // control checked below would not appear.
        BrowserSocketCoordinator.persistAuth(ctx, "user-7", "tok"); // signed in: guests have no "close all"
        browser = AppRunner.start();
        GeckoSession first = tabs().getCurrentSession();
        click(R.id.btn_tabs);
        assertTrue(shown(R.id.tabs_overview_layout));
        click(R.id.btn_new_tab);
        assertFalse(shown(R.id.tabs_overview_layout));
        // The tabs button shows the number of open tabs as its text.
        assertEquals("2", ((TextView) view(R.id.btn_tabs)).getText().toString());
        go("example.org");

        click(R.id.btn_tabs);
        // Row 0 of the overview is the first tab, so tapping it makes that session current again.
        row(R.id.recycler_tabs, 0).itemView.performClick();
        idle(100);
        assertSame(first, tabs().getCurrentSession());

        click(R.id.btn_tabs);
        // Row 1 is the second tab, now on the page loaded above. Closing it shows the undo bar,
        // and recovering puts it back at index 1 with its URL.
        row(R.id.recycler_tabs, 1).itemView.findViewById(R.id.btn_close_tab).performClick();
        idle(600);
        assertEquals(1, tabs().getSessions().size());
        assertTrue(shown(R.id.tab_undo_bar));
        click(R.id.tab_undo_recover);
        assertEquals(2, tabs().getSessions().size());
        assertEquals("https://example.org", tabs().getUrl(tabs().getSessions().get(1)));

        // Close-all, after confirmation, leaves a single new tab on the welcome page: the original
        // first tab is gone.
        assertTrue(shown(R.id.tabs_overview_close_all_group));
        click(R.id.tabs_overview_close_all_group);
        click(R.id.tabs_close_all_confirm_btn);
        assertEquals(1, tabs().getSessions().size());
        assertFalse(tabs().getSessions().contains(first));
        assertEquals("atlayo://welcome", url());
        assertEquals("1", ((TextView) view(R.id.btn_tabs)).getText().toString());
    }

    @Test
    public void openTabsAreRestoredOnTheNextStart() throws Exception {
        // Tabs are restored only when this profile flag is on.
        profile().edit().putBoolean("remember_open_tabs", true).commit();
        browser = AppRunner.start();
        go("example.org");
        menu(R.id.menu_cell_new_tab);
        // The restore check below depends on the open tabs being saved at this pause.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(browser); // the user leaves

        // Dropping the session manager throws away all in-memory tabs, so the two tabs found after
        // the next start must come from saved state.
        setStatic(BrowserSessionManager.class, "instance", null); // a new process
        browser = AppRunner.start();
        assertEquals(2, tabs().getSessions().size());
        assertEquals("https://example.org", tabs().getUrl(tabs().getSessions().get(0)));
        // The tab that was current when the user left is current again, not the first one.
        assertSame(tabs().getSessions().get(1), tabs().getCurrentSession());
    }

    @Test
    public void bookmarkSheetMakesAFolderAndFilesTheCurrentPageInIt() throws Exception {
        browser = AppRunner.start();
        go("example.org");
        menu(R.id.menu_cell_add_bookmarks_sheet);
        assertTrue(shown(R.id.tabs_bookmark_add_overlay));

        // The plus button opens the new-folder name input, and confirm creates the folder from its
        // text.
        click(R.id.bookmark_sheet_btn_plus);
        ((EditText) view(R.id.bookmark_sheet_folder_name_input)).setText("Reading");
        click(R.id.bookmark_sheet_folder_confirm);
        BrowserBookmarkStore store = BrowserBookmarkStore.getInstance(ctx);
        List<BrowserBookmarkStore.Folder> folders = store.listFolders();
        // The new folder is listed after the default folder, at index 1.
        assertEquals("Reading", folders.get(1).title);

        // Tapping a folder row files the current page in that folder and shows a toast. The
        // default folder at index 0 stays empty.
        row(R.id.bookmark_sheet_folder_list, 1).itemView.performClick();
        assertEquals(ctx.getString(R.string.bookmark_added_toast), ShadowToast.getTextOfLatestToast());
        List<BrowserBookmarkStore.Item> items = store.listBookmarks(folders.get(1).id);
        assertEquals(1, items.size());
        assertTrue(items.get(0).url, items.get(0).url.startsWith("https://example.org"));
        assertTrue(store.listBookmarks(folders.get(0).id).isEmpty());
    }

    @Test
    public void aDownloadHandedOverIsConfirmedEnqueuedAndListed() throws Exception {
        // Committed before start so downloads go to the app's cache directory.
        profile().edit().putString("download_path", ctx.getCacheDir().getPath()).commit();
        browser = AppRunner.start();
        GeckoSession s = tabs().getCurrentSession();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Disposition", "attachment; filename=\"report.pdf\"");
        headers.put("Content-Type", "application/pdf");
        // WebResponse has no public constructor, so one is built through reflection from a URL and
        // a header map.
        Constructor<WebResponse> make = WebResponse.class.getDeclaredConstructor(String.class, Map.class);
        make.setAccessible(true);
        ((GeckoSession.ContentDelegate) field(s, "contentDelegate"))
                .onExternalResponse(s, make.newInstance("https://files.example/get?id=7", headers));
        idle(100);

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The name comes from Content-Disposition, since the URL's path ends in "get?id=7".
        assertEquals("report.pdf", ((TextView) confirm.findViewById(R.id.download_filename)).getText().toString());
        confirm.findViewById(R.id.btn_download_confirm).performClick();
        assertFalse(confirm.isShowing());

        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // Confirming enqueues exactly one request with the system DownloadManager and writes a row
        // with the same name and URL to the download store.
        assertEquals(1, shadowOf(dm).getRequestCount());
        BrowserDownloadStore.DownloadItem row = BrowserDownloadStore.getInstance(ctx).getDownloads(10).get(0);
        assertEquals("report.pdf", row.filename);
        assertEquals("https://files.example/get?id=7", row.url);
        menu(R.id.menu_cell_downloads);
        assertEquals("atlayo://downloads", url());
        // The downloads page shows the file name as the text of an element.
        assertTrue(page().contains(">report.pdf<"));
    }

    @Test
    public void internalPagesOpenFromStartAndMenuAndSettingsLinksApply() throws Exception {
        browser = AppRunner.start();
        assertEquals("atlayo://welcome", url());
        go("news.example/story");
        menu(R.id.menu_cell_history_grid);
        assertEquals("atlayo://history", url());
        assertTrue(page().contains("href=\"https://news.example/story\""));

        // With no credentials stored, the keychain page opens without a master-password prompt. It
        // can arrive after the click, so the test waits for it.
        menu(R.id.menu_cell_passwords); // nothing stored: no prompt
        waitFor(() -> "atlayo://keychain".equals(url()));
        // getLatestDialog is null only if no dialog at all was shown during this test.
        assertNull(ShadowDialog.getLatestDialog());

        menu(R.id.menu_cell_settings);
        assertEquals("atlayo://settings", url());
        // Tapping the page's "bottom" link: Gecko asks the browser to load it.
        Matcher bottom = Pattern.compile("href=\"(atlayo://settings\\?address_bar_bottom=1[^\"]*)\"").matcher(page());
        assertTrue(bottom.find());
        tabs().getCurrentSession().loadUri(bottom.group(1).replace("&amp;", "&"));
        idle(100);
        // Loading that URL both saves the flag and moves the strip to the bottom at once, without
        // a restart.
        assertTrue(profile().getBoolean("address_bar_bottom", false));
        assertEquals(Gravity.BOTTOM, stripGravity());
    }

    @Test
    public void keychainAsksForTheMasterAndOnlyTheRightOneShowsTheList() throws Exception {
        KeychainSecrets.setMaster(ctx, "m4ster");
        BrowserPasswordStore.getInstance(ctx).upsertCredential("https://login.example/", "alice", "pw");
        KeychainSecrets.setMaster(ctx, ""); // only the ciphertext is left to check against
        browser = AppRunner.start();
        menu(R.id.menu_cell_passwords);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // While the prompt is open, the tab does not move to the keychain page.
        assertEquals("atlayo://welcome", url());
        EditText pw = editIn(prompt.getWindow().getDecorView());
        pw.setText("wrong");
        // A wrong password shows a toast and leaves the prompt open, and the keychain stays
        // locked.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ctx.getString(R.string.incorrect_keychain_password), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        assertFalse(KeychainUnlockSession.isUnlocked());

        pw.setText("m4ster");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right master password closes the prompt.
        assertFalse(prompt.isShowing());
        // Then fingerprint unlock is offered; the user declines it.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(prompt, offer);
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the fingerprint offer still opens the keychain page, and the page lists the
        // stored credential's user name.
        waitFor(() -> "atlayo://keychain".equals(url()));
        waitFor(() -> page().contains("alice"));
    }

    /**
     * Searches depth-first and returns the first EditText found, or null if there is none. This is
     * how the prompt's password field is reached without an id.
     */
    private static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editIn(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void afterAThemeChangeTheTabsReportToTheRebuiltBrowser() throws Exception {
        browser = AppRunner.start();
        menu(R.id.menu_cell_settings);
        // Same as the bottom-bar link: captures the href that switches the theme to dark, query
        // parameters included.
        Matcher dark = Pattern.compile("href=\"(atlayo://settings\\?browser_theme=dark[^\"]*)\"").matcher(page());
        assertTrue(dark.find());
        tabs().getCurrentSession().loadUri(dark.group(1).replace("&amp;", "&"));
        idle(100);
        Activity before = browser;
        // The theme change rebuilt the activity, so the test keeps the first RESUMED activity the
        // lifecycle monitor reports and uses it as the browser.
        browser = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertNotSame(before, browser); // recreate() rebuilt it

        // These loads check that the tabs report to the rebuilt activity. Its omnibar shows the
        // latest URL, and Back goes to the previous page instead of finishing.
        go("example.org");
        go("example.com/two");
        assertEquals("https://example.com/two", ((EditText) view(R.id.url_edit_text)).getText().toString());
        browser.onBackPressed();
        idle(100);
        assertFalse(browser.isFinishing());
        assertEquals("https://example.org", url());
    }

    @Test
    public void uploadedHistoryRowsCarryTheirOwnPagesTitle() throws Exception {
        // Signed in, so the browser queues its visits for upload to the sync server.
        BrowserSocketCoordinator.persistAuth(ctx, "user-7", "tok");
        browser = AppRunner.start();
        go("first.example");
        go("local.example");
        // Offline, the rows stay queued for the sync server.
        List<?> rows = (List<?>) field(BrowserSocketCoordinator.get(ctx), "pendingHistoryRows");
        JSONObject last = (JSONObject) rows.get(rows.size() - 1);
        // The last row carries the second page's own URL and title, not the first page's title.
        assertEquals("https://local.example", last.getString("url"));
        assertEquals("https://local.example", last.getString("title")); // the stand-in's title for it
    }

    @Test
    public void fingerprintUnlockTurnedOnOpensTheKeychainNextTime() throws Exception {
        KeychainSecrets.setMaster(ctx, "m4ster");
        BrowserPasswordStore.getInstance(ctx).upsertCredential("https://login.example/", "alice", "pw");
        KeychainSecrets.setMaster(ctx, "");
        // Robolectric's biometric shadow reports that the device can authenticate, so fingerprint
        // unlock can be offered and used.
        ShadowBiometricManager sensor = Shadow.extract(ctx.getSystemService(android.hardware.biometrics.BiometricManager.class));
        sensor.setCanAuthenticate(true);
        browser = AppRunner.start();
        menu(R.id.menu_cell_passwords);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(prompt.getWindow().getDecorView()).setText("m4ster");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(ctx.getString(R.string.keychain_fp_enabled_toast), ShadowToast.getTextOfLatestToast());
        waitFor(() -> "atlayo://keychain".equals(url()));

        // Leaving relocks the keychain; coming back to it asks for the fingerprint.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Calls the stop, restart, start and resume callbacks in order, as if the user left the
        // app and came back.
        host.callActivityOnStop(browser);
        host.callActivityOnRestart(browser);
        host.callActivityOnStart(browser);
        host.callActivityOnResume(browser);
        idle(100);
        assertFalse(KeychainUnlockSession.isUnlocked());
        // Completes the pending biometric prompt successfully, which unlocks the keychain.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(100);
        assertTrue(KeychainUnlockSession.isUnlocked());
        waitFor(() -> page().contains("alice"));
    }

    @Test
    public void aSelectPromptFromThePageIsAnsweredWithTheTappedOption() throws Exception {
        browser = AppRunner.start();
        // Choice has no public constructor, so the test builds choices through reflection. The
        // last argument holds a group's children, so "Warm" is a group containing "Red".
        Constructor<ChoicePrompt.Choice> choice = ChoicePrompt.Choice.class
                .getDeclaredConstructor(String.class, boolean.class, boolean.class, boolean.class, ChoicePrompt.Choice[].class);
        choice.setAccessible(true);
        ChoicePrompt.Choice red = choice.newInstance("Red", false, true, false, null);
        ChoicePrompt.Choice blue = choice.newInstance("Blue", false, false, false, null);
        ChoicePrompt.Choice warm = choice.newInstance("Warm", false, false, false, new ChoicePrompt.Choice[] {red});
        Constructor<ChoicePrompt> make = ChoicePrompt.class
                .getDeclaredConstructor(String.class, String.class, int.class, ChoicePrompt.Choice[].class);
        make.setAccessible(true);
        // A single-choice <select> with an option group.
        ChoicePrompt select = make.newInstance("Colour", null, 2, new ChoicePrompt.Choice[] {warm, blue});

        GeckoSession s = tabs().getCurrentSession();
        Object[] answer = new Object[1];
        // onChoicePrompt returns a result that later holds the response. A one-element array is
        // used because the lambda cannot assign a local variable.
        s.getPromptDelegate().onChoicePrompt(s, select).accept(r -> answer[0] = r);
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The group label and its child are joined with " · " into one list row, so row 0 is "Warm
        // · Red" and row 1 is "Blue".
        assertEquals("Warm · Red", dialog.getListView().getAdapter().getItem(0).toString());
        dialog.getListView().performItemClick(null, 1, 1); // Blue
        idle(100);
        assertFalse(dialog.isShowing());
        assertTrue(select.isComplete());
        // The response's private "confirmed" field holds the chosen choices: only Blue.
        assertArrayEquals(new Object[] {blue}, (Object[]) field(answer[0], "confirmed"));
    }

    @Test
    public void profileThemeAndBottomAddressBarApplyAtStart() throws Exception {
        // Both settings are committed before start and must take effect at launch.
        profile().edit().putBoolean("address_bar_bottom", true).putString("browser_theme", "dark").commit();
        browser = AppRunner.start();
        assertEquals(Gravity.BOTTOM, stripGravity());
        // The dark theme is applied to this activity as night mode YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, ((AppCompatActivity) browser).getDelegate().getLocalNightMode());
    }

    private static JSONObject workspace(String url) throws Exception {
        // A "save browser workspace" payload for user u-sync: key "ws_desk", label "Desk", a
        // single tab at the given URL, stamped with the current time.
        return new JSONObject().put("sub", "u-sync").put("workspaceKey", "ws_desk").put("label", "Desk")
                .put("state", new JSONObject().put("tabs", new JSONArray().put(new JSONObject().put("url", url))))
                .put("updatedAtMs", System.currentTimeMillis());
    }

    @Test
    public void syncTakesAVisitAndABookmarkUpAndBringsAnotherDevicesWorkspaceDown() throws Exception {
        // Another device of the user's, played by a Socket.IO client, has saved a workspace.
        Map<String, JSONObject> heard = new ConcurrentHashMap<>();
        // Connects the other device to the sync server. heard collects each event that client
        // receives, keyed by event name.
        Socket other = FileAccessTest.connect("https://sync.example:8443", heard);
        try {
            // Registers as u-sync with token t1, the same pair the plugin signs the browser in
            // with below.
            other.emit("register_session", "u-sync", "t1");
            other.emit("save browser workspace", workspace("https://news.example/a"));
            // The workspace must be saved on the server before the browser starts, or there would
            // be nothing to open it on.
            FileAccessTest.await(() -> heard.containsKey("save browser workspace response"));
            // The web app signs in through its plugin; then the browser opens on the saved workspace.
            System.setProperty("app.component", "MainActivity");
            // Starts the web app. The chain of casts reaches its Cordova web view, whose plugin
            // manager runs the plugin.
            CordovaWebView cordova = ((SystemWebView) ((MainActivity) AppRunner.start()).getMainWebView()).getCordovaWebView();
            // The syncAuth action takes the user and token as its arguments and signs this device
            // in.
            cordova.getPluginManager().getPlugin("BrowserShortcutPlugin").execute("syncAuth",
                    new JSONArray().put("u-sync").put("t1"), new CallbackContext("syncAuth", cordova));
            System.setProperty("app.component", "GeckoBrowserActivity");
            browser = AppRunner.start();
            // After signing in, the browser opens on the workspace's tab.
            FileAccessTest.await(() -> "https://news.example/a".equals(url()));

            go("example.org");
            menu(R.id.menu_cell_add_bookmarks_sheet);
            // Row 0 is the default folder, so the current page is bookmarked there.
            row(R.id.bookmark_sheet_folder_list, 0).itemView.performClick();
            // The visit reaches the server's history for u-sync, and the bookmark change is pushed
            // to the other device with a snapshot that contains the page.
            waitFor(() -> SyncServer.USERS.get("u-sync").history.stream()
                    .anyMatch(row -> row.optString("url").startsWith("https://example.org")));
            waitFor(() -> heard.containsKey("browser bookmarks updated"));
            assertTrue(heard.get("browser bookmarks updated").getJSONObject("snapshot").toString().contains("example.org"));

            // A workspace saved on the other device while the browser is open reaches its tabs.
            other.emit("save browser workspace", workspace("https://news.example/b"));
            FileAccessTest.await(() -> "https://news.example/b".equals(url()));
        } finally {
            // In finally, so a failing assertion does not leave the other device connected.
            other.disconnect();
        }
    }
}
