/*
 * Runs a tabbed browser on GeckoView. The first instance in a process starts a local DNS proxy and
 * builds a shared GeckoRuntime. Tabs are GeckoSessions held in BrowserSessionManager, and the
 * delegates wired onto each session feed URL, title, progress, security and theme colour back into
 * the address bar, the tab grid and the system bars. Per-tab side state lives in identity maps
 * keyed by session, and each tab-removal path clears them together. Internal atlayo pages are
 * generated as data: URIs while their canonical URL is kept for display, and the keychain page can
 * require a password or biometric unlock first. For signed-in users (a non-empty sub), tab sets
 * sync as cloud workspaces over BrowserSocketCoordinator: bootstrap waits for a reply or a
 * timeout, local changes are pushed after a debounce, and remote updates are reconciled in place.
 */
package com.fenrevel.hello;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.BasicSelectionActionDelegate;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.PanZoomController;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    /**
     * Caps the local tab snapshot and the cloud workspace state. Tabs past the fortieth are
     * neither saved nor restored, and a selected index beyond the cap is clamped to the last saved
     * tab.
     */
    private static final int TAB_SNAPSHOT_MAX_TABS = 40;
    /**
     * Edge length in dp of context menu item icons. It is multiplied by display density, so at
     * density 2.0 the icon bounds are 36 by 36 px.
     */
    private static final float CONTEXT_MENU_ICON_DP = 18f;
    /**
     * Written under key "v" in the snapshot JSON. The restore path shown here does not read it
     * back.
     */
    private static final int TAB_SNAPSHOT_SCHEMA_V = 1;
    /**
     * Move duration for the tab grid animator, so the remaining cards glide into the gap left by a
     * closed tab.
     */
    private static final long TAB_OVERVIEW_GRID_MOVE_MS = 340L;
    /**
     * Fade-and-shrink time for a card closed from the overview; the session is removed only after
     * this animation ends.
     */
    private static final long TAB_OVERVIEW_CLOSE_FADE_MS = 280L;

    private static final String PREF_KEY_REMEMBER_OPEN_TABS = "remember_open_tabs";
    private static final String PREF_KEY_RESTORED_TABS_JSON = "restored_tabs_state";
    private static final String PREF_MOBILE_WORKSPACE_KEY = "browser_mobile_workspace_key";
    private static final String PREF_MOBILE_WORKSPACE_LABEL = "browser_mobile_workspace_label";

    /** URL path extensions treated as downloadable files. */
    private static final Set<String> DOWNLOADABLE_PATH_EXTENSIONS = new HashSet<>(Arrays.asList(new String[]{"txt",
            "text", "pdf", "zip", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "csv", "rtf", "odt", "ods", "epub",
            "mobi", "apk", "aab", "tar", "gz", "tgz", "bz2", "xz", "zst", "lz4", "br", "rar", "7z", "iso", "dmg", "exe",
            "msi", "deb", "rpm", "mp3", "mp4", "webm", "mkv", "mov", "avi", "wav", "flac", "ogg", "opus", "png", "jpg",
            "jpeg", "gif", "webp", "bmp", "ico", "tif", "tiff", "heic", "svg", "psd", "ai", "bin", "hex", "log", "sql",
            "xml", "yaml", "yml", "json", "md", "markdown", "woff", "woff2", "ttf", "otf", "eot"}));

    /**
     * How long a signed-in start waits for the first workspace list reply. After that,
     * finishMobileWorkspaceBootstrapLocalFallback keeps local tabs instead.
     */
    private static final long MOBILE_WORKSPACE_BOOTSTRAP_TIMEOUT_MS = 15_000L;

    /**
     * Preferences file watched for its "lang" key; a change there recreates the activity in the
     * new UI language.
     */
    private static final String PREFS_USER_DATA = "UserData";

    /**
     * Delay between a successful page stop and the deferred thumbnail capture. Each page stop
     * reposts the runnable, so only the last stop inside the window triggers a capture.
     */
    private static final long THUMBNAIL_CAPTURE_DELAY_MS = 450L;

    /**
     * Animates the viewport margin while the chrome strip slides. Any new inset change cancels it
     * first, so two animators never write the margins at once.
     */
    private ValueAnimator chromeInsetAnimator;

    /**
     * Which list the tabs overview shows. BOOKMARKS_ITEMS is entered from a folder row and steps
     * back to BOOKMARKS_FOLDERS; the other non-tab panes step back to TABS.
     */
    private enum TabsOverviewPane {
        TABS,
        BOOKMARKS_FOLDERS,
        BOOKMARKS_ITEMS,
        HISTORY
    }

    /**
     * Actions raised by the workspace switcher sheet. A fresh implementation is installed each
     * time the sheet opens, and it is cleared when the sheet hides.
     */
    private interface MobileWorkspaceSheetCallbacks {
        void onNewWorkspaceCard();

        void onWorkspacePicked(JSONObject workspace);
    }

    /**
     * Only switchTabsOverviewPane assigns this, updating list visibility and toolbar chrome
     * together with it.
     */
    private TabsOverviewPane tabsOverviewPane = TabsOverviewPane.TABS;
    /**
     * Folder shown in the BOOKMARKS_ITEMS pane; null is read as the "default" folder.
     */
    private String tabsOverviewBookmarkFolderId;

    private AtlayoGeckoView geckoView;
    private AppCompatAutoCompleteTextView urlEditText;
    private TextView tabCountButton;
    private ImageButton btnNewTab;
    private ImageView iconSecurity;

    private ImageButton tabsBottomBookmarks;
    private ImageButton tabsBottomHistory;
    private ImageButton tabsBottomWorkspaces;
    private RecyclerView recyclerTabsBookmarks;
    private RecyclerView recyclerTabsHistory;
    /**
     * Nullable because the layout may lack the origin label; the sheet still works without it.
     */
    @Nullable private TextView clipboardPermissionOriginTv;
    private FrameLayout browserMenuOverlay;
    private View browserMenuScrim;
    private ScrollView browserMenuSheetScroll;
    /** True while the browser menu sheet is visible above content. */
    private boolean browserMenuSheetShowing;
    private SwipeRefreshLayout browserSwipeRefresh;
    /** Gecko content scroll position. */
    private int browserPullRefreshScrollY;
    /** Gecko pinch (two-finger) — blocks pull-to-refresh; {@link ScaleGestureDetector} + N pointers. */
    private boolean browserPullRefreshPinchOrZoomEngaged;
    /** Last pan/zoom input result reported by Gecko. */
    private volatile PanZoomController.InputResultDetail browserPullRefreshLastPanZoomDetail;
    /**
     * True from the start of a pull-to-refresh until the target session stops loading, the timeout
     * fires, or the refresh is cancelled. finishBrowserSwipeRefreshIfPending checks it first.
     */
    private boolean browserSwipeRefreshPendingStop;
    /**
     * The session the pending refresh belongs to; load completions from any other session are
     * ignored.
     */
    private GeckoSession browserSwipeRefreshTargetSession;
    /**
     * Uptime deadline before which multi-finger touches keep pull-to-refresh from starting.
     * Math.max keeps a later deadline from being shortened by a new gesture.
     */
    private long browserPullRefreshMultiPointerSuppressUntilUptimeMs;
    /**
     * Posted 15 s after a pull starts, so the spinner stops even if the page never reports a stop.
     */
    private final Runnable browserSwipeRefreshTimeoutRunnable = this::cancelBrowserSwipeRefreshUi;
    /** Backup for finishing a pending swipe refresh on the target session. */
    /** Finishes the pending pull-to-refresh for the target session if it is still running. */
    private final Runnable browserSwipeRefreshFinishBackupRunnable =
            () -> {
                // The field is read when the runnable runs, not when it is posted. A refresh that
                // already finished or was cancelled therefore sees null and does nothing.
                GeckoSession s = browserSwipeRefreshTargetSession;
                if (s != null) {
                    finishBrowserSwipeRefreshIfPending(s);
                }
            };
    /**
     * Created lazily and set on every session, so one delegate handles clipboard prompts for all
     * tabs.
     */
    @Nullable private BasicSelectionActionDelegate atlayoSelectionActionDelegate;
    @Nullable private View clipboardPermissionOverlay;
    @Nullable private View clipboardPermissionScrim;
    @Nullable private View clipboardPermissionSheet;

    /**
     * The Gecko result waiting on the clipboard sheet. Only one is held: a newer request completes
     * the older one with DENY, and every exit path takes it out of the field before completing it.
     */
    @Nullable
    private GeckoResult<AllowOrDeny> pendingClipboardPermissionResult;

    /**
     * Enabled only while the clipboard sheet is up, where back means deny. It is registered in
     * onCreate and toggled by the show and hide helpers.
     */
    private final OnBackPressedCallback clipboardPermissionBackCallback =
            new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    finishClipboardPermissionRequest(AllowOrDeny.DENY);
                }
            };

    private LinearLayout tabUndoBar;
    private Button btnTabUndoRecover;
    private FrameLayout tabsOverviewLayout;
    /** Set while a user-initiated tab close animation runs; prevents overlapping close animations. */
    private boolean tabsOverviewCloseAnimRunning;
    private FrameLayout tabsCloseAllOverlay;
    private View tabsCloseAllScrim;
    private ScrollView tabsCloseAllSheetScroll;
    /**
     * Lets back and the overview toolbar dismiss the close-all sheet before anything else.
     */
    private boolean tabsCloseAllSheetShowing;
    private FrameLayout tabsBookmarkAddOverlay;
    private View tabsBookmarkAddScrim;
    private ScrollView tabsBookmarkAddSheetScroll;
    private FrameLayout tabsBookmarkAddSheetHost;
    /** True while the add-bookmark sheet is showing. */
    private boolean tabsBookmarkAddSheetShowing;
    private FrameLayout tabsWorkspaceOverlay;
    private View tabsWorkspaceScrim;
    private ScrollView tabsWorkspaceSheetScroll;
    private FrameLayout tabsWorkspaceSheetHost;
    private boolean tabsWorkspaceSheetShowing;
    /**
     * Callbacks bound into the open workspace sheet. It is null whenever the sheet is hidden,
     * which refreshTabsWorkspaceSheetIfOpen uses as a guard.
     */
    private MobileWorkspaceSheetCallbacks tabsWorkspaceSheetCallbacks;
    private EditText bookmarkSheetFolderNameInput;
    private View bookmarkSheetNewFolderRow;
    private RecyclerView bookmarkSheetFolderRecycler;
    /**
     * URL and title that a folder tap in the add-bookmark sheet will file. They are set when the
     * sheet opens and cleared once its slide-out finishes.
     */
    private String bookmarkSheetPendingTitle;
    private String bookmarkSheetPendingUrl;
    private BookmarkSheetFoldersAdapter bookmarkSheetFoldersAdapter;
    /**
     * Views inside the add-bookmark sheet are looked up and wired once; later openings reuse them.
     */
    private boolean bookmarkAddSheetViewsBound;
    private TextView workspaceSwitcher;
    /**
     * The pending auto-hide for the undo bar, kept so a newer close or an explicit dismiss can
     * cancel it.
     */
    private Runnable tabUndoHideRunnable;
    private RecyclerView recyclerTabs;
    private TabsAdapter tabsAdapter;
    private ImageButton tabsOverviewBack;
    private TextView tabsOverviewTitle;
    private ImageButton tabsOverviewCloseAllGroup;
    private TextView tabsOverviewClearHistory;
    private TabOverviewHistoryAdapter tabOverviewHistoryAdapter;
    private TabOverviewBookmarksFoldersAdapter tabOverviewFoldersAdapter;
    private TabOverviewBookmarksItemsAdapter tabOverviewBookmarkItemsAdapter;

    /**
     * Canonical atlayo URL for each session whose page is loaded from a generated data: URI.
     * onLocationChange shows it instead of the data: text. The map is keyed by identity, like the
     * other per-session maps here.
     */
    private final Map<GeckoSession, String> pendingAtlayoCanonicalUri = new IdentityHashMap<>();

    /**
     * Main-looper handler for debounced saves, timeouts and delayed UI work. onDestroy removes the
     * named runnables posted on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final String TAG = "GeckoAtlayo";

    /**
     * Calls the keychain page's discard hook only if the page defined it; errors are swallowed, so
     * a page without the hook is unaffected.
     */
    private static final String KC_JS_DISCARD_EDIT =
            "(function(){try{if(window.__atlayoKcDiscardEdit)window.__atlayoKcDiscardEdit();}catch(e){}})()";

    /** Leaves the keychain detail view. */
    private static final String KC_JS_EXIT_DETAIL =
            "(function(){try{if(window.__atlayoKcExitDetail)window.__atlayoKcExitDetail();}catch(e){}})()";

    /**
     * Process-wide runtime. The first onCreate builds it, and later instances, such as one made by
     * recreate(), reuse it.
     */
    private static GeckoRuntime sRuntime;
    /**
     * Root certificate loaded once per process. It is used to recognise tunnel-issued leaf
     * certificates for the security chip and for automatic certificate exceptions.
     */
    private static X509Certificate sAtlayoTunnelRootCa;

    /**
     * The built-in keychain extension, or null until ensureBuiltIn completes. Sessions created
     * before then skip the attach and are caught up in the accept callback.
     */
    private WebExtension mExtension;

    /**
     * A single message delegate shared by the extension and every session's controller.
     */
    private WebExtension.MessageDelegate keychainMessageDelegate;
    private SharedPreferences.OnSharedPreferenceChangeListener userDataLangListener;
    private SharedPreferences.OnSharedPreferenceChangeListener themeChangeListener;

    /**
     * Target of a biometric unlock, stored while the system prompt is up; the callbacks read and
     * then clear it.
     */
    private GeckoSession pendingKeychainUnlockSession;
    private String pendingKeychainUnlockCanon;

    /**
     * Static, so it survives recreate(). Its port is written into the Gecko config file and handed
     * to the favicon loader.
     */
    private static LocalDnsProxy localDnsProxy;
    /**
     * Rows from the last workspace list reply, replaced wholesale on each reply. The switcher
     * sheet and the pick dialog read from it.
     */
    private final ArrayList<JSONObject> mobileWorkspaceRows = new ArrayList<>();
    /**
     * Set once a cloud workspace's tabs have replaced the local ones, which stops the late-reply
     * path in handleBrowserWorkspacesResponseOnUi from applying a workspace a second time.
     */
    private boolean mobileWorkspaceCloudTabsApplied;
    /** true 时标签变更后上传工作区到云端 */
    private boolean mobileWorkspaceCloudSaveEnabled = true;
    /** {@code updatedAtMs} of the last applied remote workspace row. */
    private long lastAppliedRemoteWorkspaceUpdatedAtMs;
    /** Skip cloud saves (including pending debounce) until this elapsed-realtime value. */
    /** After a remote workspace apply, cloud pushes are suppressed until this elapsed-realtime deadline. */
    private long suppressWorkspaceCloudPushUntilElapsedMs;
    /**
     * False while a signed-in start waits for the first workspace reply.
     * flushMobileWorkspaceCloudSave sends nothing until it turns true, so temporary local tabs are
     * not uploaded over a cloud workspace.
     */
    private boolean mobileWorkspaceBootstrapDone;
    /**
     * Set when the timeout fell back to local tabs. A reply that arrives later can then still
     * offer or apply a cloud workspace.
     */
    private boolean mobileWorkspaceBootstrapTimedOut;
    /** 移动端 ACK 超时：停止「正在加载工作区」并改为本地标签继续使用 */
    private Runnable mobileWorkspaceBootstrapTimeoutRunnable;

    /**
     * The debounced cloud save, assigned in onCreate and reposted by
     * scheduleMobileWorkspaceCloudSave.
     */
    private Runnable mobileWorkspaceSaveRunnable;
    /**
     * Posted 90 s after a signed-in local fallback. It turns cloud saves back on and schedules a
     * push of the local tabs.
     */
    private final Runnable mobileWorkspaceCloudSaveUnlockRunnable =
            () -> {
                mobileWorkspaceCloudSaveEnabled = true;
                scheduleMobileWorkspaceCloudSave();
            };
    /** Debounced workspace list refresh after the socket (re)connects. */
    private final Runnable refreshWorkspacesListAfterConnectRunnable =
            () -> {
                // Does nothing for guests (empty sub) or while the activity is finishing.
                if (isFinishing() || BrowserSocketCoordinator.get(this).getSub().isEmpty()) {
                    return;
                }
                BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
            };

    /**
     * Created on first use as a single thread that builds the keychain page off the UI thread.
     */
    private ExecutorService keychainHtmlIo;

    /** Background executor for workspace tab preview cache reads and writes. */
    private ExecutorService workspacePreviewIo;

    /** After bookmark/folder changes: debounced upload of the bookmark snapshot to the cloud. */
    private final Runnable bookmarksCloudFlushRunnable = this::flushBookmarksCloudSnapshot;

    /**
     * A separate handler, so the deferred thumbnail runnable can be removed without touching
     * mainHandler's queue.
     */
    private final Handler tabThumbCaptureHandler = new Handler(Looper.getMainLooper());

    /** Session whose preview is captured once the tabs overview no longer covers it. */
    @Nullable private GeckoSession thumbnailDeferredSession;

    private final Runnable deferredThumbnailRunnable = this::runDeferredThumbnailCapture;

    private final Handler tabUndoHandler = new Handler(Looper.getMainLooper());

    /**
     * Counter bumped on each internal-page navigation of a session. A keychain page built in the
     * background compares its starting value and is dropped if a newer navigation began.
     */
    private final IdentityHashMap<GeckoSession, Integer> atlayoNavEpoch = new IdentityHashMap<>();

    /**
     * The last URL this activity asked a session to load. onLocationChange falls back to it while
     * Gecko reports a blank location, and adopts it as the canonical URL for generated pages.
     */
    private final IdentityHashMap<GeckoSession, String> pendingChromeNavigateUrl =
            new IdentityHashMap<>();

    /**
     * Mirrors Gecko's onCanGoBack per session; back handling goes back in history only when this
     * is true.
     */
    private final IdentityHashMap<GeckoSession, Boolean> sessionCanGoBack = new IdentityHashMap<>();
    /** Visit time of each session's recorded page whose upload waits for the page's title. */
    private final IdentityHashMap<GeckoSession, Long> historyUploadPendingAtMs = new IdentityHashMap<>();
    private OmnibarSuggestionAdapter omnibarAdapter;
    /**
     * A password chip request waiting on its 90 ms debounce. queueNativePasswordSuggestionsShow
     * fills these three fields and flushPendingNativePasswordSuggestions consumes them.
     */
    @Nullable private GeckoSession pmNativeSuggestPendingSession;
    @Nullable private String pmNativeSuggestPendingUrl;
    @Nullable private String pmNativeSuggestPendingPrefer;

    /**
     * What back does on the keychain page, as reported by the page through KC_BACK_STATE: leave
     * the list, exit the detail view, or discard an edit.
     */
    private enum KeychainViewerBackUi {
        LIST,
        DETAIL_VIEW,
        EDITING_IN_DETAIL
    }

    private final Runnable pmNativeSuggestionBlurHideRunnable = this::hideNativePasswordSuggestionsNow;

    private final Runnable pmNativeSuggestionShowRunnable = this::flushPendingNativePasswordSuggestions;

    /**
     * A missing entry means LIST. Entries are removed when the session navigates away from the
     * keychain URL.
     */
    private final IdentityHashMap<GeckoSession, KeychainViewerBackUi> keychainViewerBackUi =
            new IdentityHashMap<>();
    /** Last seen HTML theme-color per session; applied when that tab is active. */
    /** Status bar color taken from each session's page theme color. */
    private final IdentityHashMap<GeckoSession, Integer> sessionThemeStatusArgb = new IdentityHashMap<>();
    /**
     * Scroll distance summed in one direction since the last direction change. Each step the other
     * way resets it, so the chrome reacts only to sustained movement.
     */
    private int chromeAutoHideAccumScrollDown;
    private int chromeAutoHideAccumScrollUp;
    /**
     * -1 means no baseline yet; the first scroll event after a reset only records the position.
     */
    private int chromeAutoHideLastScrollY = -1;
    /**
     * True while a bottom chrome strip is hidden because a page field raised the keyboard. Scroll
     * auto-hide pauses while it is set.
     */
    private boolean chromeHiddenForPageIme;

    private final GeckoSession.ScrollDelegate chromeAutoHideScrollDelegate =
            new GeckoSession.ScrollDelegate() {
                @Override
                public void onScrollChanged(@NonNull GeckoSession session, int scrollX, int scrollY) {
                    // Only the session on screen updates the pull-to-refresh scroll value.
                    // Background tabs still reach the auto-hide handler, which filters them
                    // itself.
                    if (geckoView != null && session == geckoView.getSession()) {
                        browserPullRefreshScrollY = scrollY;
                    }
                    handleChromeScrollForAutoHide(session, scrollY);
                }
            };

    /** Detect soft keyboard from decor view (visible display frame shrinks) for reliable top/bottom hide. */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardChromeGlobalLayoutListener =
            () -> onDecorGlobalLayoutForKeyboardChrome();

    /** 当前已应用的界面语言；语言变更时用于判定是否需重建 Activity。 */
    private String appliedBrowserUiLang = "";

    // ----- Theme (light / dark / system): follow BrowserProfile + Gecko preferred color scheme -----

    private static int preferredGeckoColorSchemeForBrowserProfile(@NonNull Context ctx) {
        // Maps the stored theme to Gecko's preferred scheme value: 1 for "dark", 0 for "light",
        // and -1 for "system" or anything else.
        String pref =
                ctx.getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
                        .getString("browser_theme", "system");
        if ("dark".equals(pref)) {
            return 1;
        }
        if ("light".equals(pref)) {
            return 0;
        }
        return -1;
    }

    private void applyGeckoPreferredColorSchemeFromBrowserProfile() {
        // The static is copied into a local so the null check and the call see the same value;
        // this does nothing before the runtime exists.
        GeckoRuntime runtime = sRuntime;
        if (runtime == null) {
            return;
        }
        runtime.getSettings().setPreferredColorScheme(preferredGeckoColorSchemeForBrowserProfile(this));
    }

    /** Required so navigation/status bar backgrounds can change (edge-to-edge keeps them transparent otherwise). */
    private void ensureSystemBarDrawingFlags() {
        Window w = getWindow();
        if (w == null) {
            return;
        }
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Keeps the system autofill service away from the web view and all its descendants. The call
     * is made on API 26 and above, where the attribute exists; earlier versions are left alone.
     */
    private static void excludeWebContentFromAndroidAutofill(@Nullable View v) {
        if (v == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Status bar follows the current tab's page theme color; navigation bar keeps {@link R.color#browser_toolbar_bg}.
     */
    private void applyBrowserSystemBarsForCurrentSession() {
        Window w = getWindow();
        if (w == null || isFinishing()) {
            return;
        }
        ensureSystemBarDrawingFlags();
        int toolbarFallback = ContextCompat.getColor(this, R.color.browser_toolbar_bg);
        GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
        Integer status =
                s != null ? sessionThemeStatusArgb.get(s) : null;
        // Falls back to the toolbar colour when the tab sent no theme colour or there is no
        // current tab.
        int statusColor = status != null ? status : toolbarFallback;
        w.setNavigationBarColor(toolbarFallback);
        w.setStatusBarColor(statusColor);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(w, w.getDecorView());
        if (controller != null) {
            // A luminance above 0.5 counts as light and switches to dark icons. For example, white
            // (1.0) gets dark icons and #202020 (about 0.014) gets light ones.
            boolean navLight = ColorUtils.calculateLuminance(toolbarFallback) > 0.5;
            boolean statusLight = ColorUtils.calculateLuminance(statusColor) > 0.5;
            controller.setAppearanceLightNavigationBars(navLight);
            controller.setAppearanceLightStatusBars(statusLight);
        }
    }

    /** Pull-to-refresh track follows {@code browser_bg} so it matches light vs dark chrome. */
    private void applyBrowserSwipeRefreshThemeColors() {
        if (browserSwipeRefresh == null || isFinishing()) {
            return;
        }
        int bg = ContextCompat.getColor(this, R.color.browser_bg);
        // The spinner uses the page-progress colour so it matches the loading bar.
        int[] spinner = {ContextCompat.getColor(this, R.color.browser_page_progress)};
        browserSwipeRefresh.setBackgroundColor(bg);
        browserSwipeRefresh.setProgressBackgroundColorSchemeColor(bg);
        browserSwipeRefresh.setColorSchemeColors(spinner);
    }

    /**
     * Null-tolerant removal, called from each tab-teardown path.
     */
    private void discardThemeColorState(@Nullable GeckoSession session) {
        if (session == null) {
            return;
        }
        sessionThemeStatusArgb.remove(session);
    }

    /**
     * Parses a page theme colour with Color.parseColor after forcing a leading '#', so "ff0000"
     * becomes #ff0000. Because of the forced '#', only six- or eight-digit hex text succeeds;
     * short hex, colour names and rgb() values return null.
     */
    @Nullable
    private static Integer parseThemeColorCss(@Nullable String css) {
        if (css == null) {
            return null;
        }
        String s = css.trim();
        if (s.isEmpty()) {
            return null;
        }
        if (!s.startsWith("#")) {
            s = "#" + s;
        }
        try {
            return Color.parseColor(s);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Runs the snippet in the page by navigating to a {@code javascript:} URI. */
    private static void dispatchKeychainInlineJs(@NonNull GeckoSession session, @NonNull String jsBody) {
        // The body is URI-encoded so characters such as '#', '%' and spaces survive inside the
        // javascript: URL.
        session.loadUri("javascript:" + Uri.encode(jsBody));
    }

    @NonNull
    private KeychainViewerBackUi keychainViewerBackUiOrDefault(@Nullable GeckoSession session) {
        KeychainViewerBackUi u = session != null ? keychainViewerBackUi.get(session) : null;
        // Sessions with no reported state behave as if the keychain list is showing.
        return u != null ? u : KeychainViewerBackUi.LIST;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is recorded before the context is wrapped, so the listener and onResume can
        // compare against it and recreate on a change.
        appliedBrowserUiLang = BrowserLocaleHelper.resolveLangCode(newBase);
        super.attachBaseContext(BrowserLocaleHelper.applyAppLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set on the delegate before super.onCreate, so the first inflation already
        // uses the chosen theme.
        String theme = getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                .getString("browser_theme", "system");
        if ("dark".equals(theme)) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if ("light".equals(theme)) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else { // system
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gecko_browser);
        if (getWindow() != null) {
            // Content is laid out inside the system bars, and the bars are then painted from the
            // current tab's colours.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            ensureSystemBarDrawingFlags();
            applyBrowserSystemBarsForCurrentSession();
        }
        // Registered while disabled; presenting the clipboard sheet enables it.
        getOnBackPressedDispatcher().addCallback(this, clipboardPermissionBackCallback);
        setupClipboardPermissionSheetIfNeeded();

        // Uses the same mapping as at startup, then also pushes the scheme into Gecko and
        // recolours the bars and the refresh spinner without recreating the activity.
        themeChangeListener = (prefs, key) -> {
            if ("browser_theme".equals(key)) {
                String t = prefs.getString("browser_theme", "system");
                if ("dark".equals(t)) {
                    getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else if ("light".equals(t)) {
                    getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else {
                    getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
                applyGeckoPreferredColorSchemeFromBrowserProfile();
                applyBrowserSystemBarsForCurrentSession();
                applyBrowserSwipeRefreshThemeColors();
            }
        };
        // SharedPreferences keeps its listeners only weakly, so the field reference keeps this one
        // alive; onDestroy unregisters it.
        getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(themeChangeListener);

        userDataLangListener = (prefs, key) -> {
            if (!"lang".equals(key)) {
                return;
            }
            String newLang = BrowserLocaleHelper.resolveLangCode(getApplicationContext());
            // A language equal to the recorded one, or no recorded language, leaves the activity
            // as it is; otherwise it is rebuilt in the new locale.
            if (appliedBrowserUiLang == null
                    || appliedBrowserUiLang.equals(newLang)) {
                return;
            }
            if (isFinishing()) {
                return;
            }
            appliedBrowserUiLang = newLang;
            recreate();
        };
        getSharedPreferences(PREFS_USER_DATA, MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(userDataLangListener);

        geckoView = findViewById(R.id.geckoview);
        if (geckoView != null) {
            // Gecko reports the result of each touch event here. Pull-to-refresh reads the latest
            // one to learn whether the page can still scroll up.
            geckoView.setPanZoomDetailListener(this::onBrowserPullRefreshPanZoomDetail);
        }
        excludeWebContentFromAndroidAutofill(geckoView);
        browserSwipeRefresh = findViewById(R.id.browser_swipe_refresh);
        if (browserSwipeRefresh != null) {
            browserSwipeRefresh.setOnRefreshListener(this::onBrowserPullRefresh);
            // SwipeRefreshLayout asks this before taking a downward drag; returning true leaves
            // the gesture with Gecko.
            browserSwipeRefresh.setOnChildScrollUpCallback((parent, child) -> geckoPullRefreshChildCanScrollUp());
            applyBrowserSwipeRefreshThemeColors();
        }
        setupBrowserPullRefreshPinchTracking();
        urlEditText = findViewById(R.id.url_edit_text);
        iconSecurity = findViewById(R.id.icon_security);
        
        // 初始化 Overview
        tabsOverviewLayout = findViewById(R.id.tabs_overview_layout);
        recyclerTabs = findViewById(R.id.recycler_tabs);

        ImageButton btnBrowserMenu = findViewById(R.id.btn_browser_menu);
        ImageButton btnReload = findViewById(R.id.btn_reload);
        
        tabCountButton = findViewById(R.id.btn_tabs);
        tabUndoBar = findViewById(R.id.tab_undo_bar);
        btnTabUndoRecover = findViewById(R.id.tab_undo_recover);

        // A single thread at below-normal priority, so preview cache reads and writes run in order
        // without a separate lock.
        workspacePreviewIo = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "workspace-tab-preview-io");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });

        // Assigned before the tab setup below, which can schedule cloud saves and start the
        // bootstrap timeout.
        mobileWorkspaceSaveRunnable = this::flushMobileWorkspaceCloudSave;
        mobileWorkspaceBootstrapTimeoutRunnable = this::finishMobileWorkspaceBootstrapLocalFallback;

        btnBrowserMenu.setOnClickListener(v -> showBrowserMenu());

        // Internal pages are regenerated through their canonical URL rather than reloading the
        // data: document Gecko holds. Other pages reload bypassing the cache.
        btnReload.setOnClickListener(v -> {
            GeckoSession session = BrowserSessionManager.getInstance().getCurrentSession();
            if (session == null) return;
            String curUrl = BrowserSessionManager.getInstance().getUrl(session);
            if (AtlayoInternalPages.isAnyAtlayoInternal(curUrl)) {
                navigateToAtlayoCanonical(session, curUrl);
                return;
            }
            session.reload(GeckoSession.LOAD_FLAGS_BYPASS_CACHE);
        });

        // For tunnel-certified or internal hosts an explanation dialog comes first, with the
        // certificate one tap away; other pages go straight to the certificate details.
        iconSecurity.setOnClickListener(v -> {
            GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
            if (s == null) {
                return;
            }
            String curUrl = BrowserSessionManager.getInstance().getUrl(s);
            if (isAtlayoTrustChipContext(curUrl, BrowserSessionManager.getInstance().getSecurityInfo(s))) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.browser_security_title)
                        .setMessage(R.string.browser_security_atlayo_network_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNeutralButton(R.string.browser_security_show_certificate,
                                (d, w2) -> showCertificateDetailsDialog(s))
                        .show();
                return;
            }
            showCertificateDetailsDialog(s);
        });

        // Loaded once per process, then shared with the DNS proxy and the certificate checks.
        if (sAtlayoTunnelRootCa == null) {
            sAtlayoTunnelRootCa = AtlayoTunnelCaTrust.loadTunnelRootCaOrNull(getApplicationContext());
        }
        // Only the first instance in a process starts the proxy and builds the runtime. Later
        // instances, such as after recreate(), reuse the static localDnsProxy.
        if (sRuntime == null) {
            // 启动本地 DNS 代理，并让 Gecko 使用其端口生成的配置文件
            localDnsProxy = new LocalDnsProxy();
            localDnsProxy.setAtlayoTunnelRootCa(sAtlayoTunnelRootCa);
            try {
                localDnsProxy.start();
                // The favicon loader is given the same proxy port that Gecko is configured with.
                TabFaviconLoader.setGeckoHttpProxyPort(localDnsProxy.getPort());
            } catch (Exception e) {
                // A start failure is only logged; the config file and runtime are still built with
                // whatever port getPort returns.
                Log.e(TAG, "Failed to start Local DNS Proxy", e);
            }
            // The Gecko prefs file is written with the proxy port before the runtime is built,
            // because configFilePath is handed to the runtime at creation.
            AtlayoGeckoDnsConfig.ensureGeckoDnsPrefsFile(this, localDnsProxy.getPort());
            // enterpriseRootsEnabled lets Gecko also trust certificates from the Android
            // certificate stores.
            GeckoRuntimeSettings.Builder settingsBuilder = new GeckoRuntimeSettings.Builder()
                    .enterpriseRootsEnabled(true)
                    .configFilePath(AtlayoGeckoDnsConfig.configFile(this).getAbsolutePath())
                    .preferredColorScheme(preferredGeckoColorSchemeForBrowserProfile(this));
            sRuntime = GeckoRuntime.create(this, settingsBuilder.build());
        }
        // Runs for later instances too, so the shared runtime picks up a theme changed while no
        // instance was alive.
        applyGeckoPreferredColorSchemeFromBrowserProfile();


        // 初始化 RecyclerView
        recyclerTabs.setLayoutManager(new GridLayoutManager(this, 2));
        tabsAdapter = new TabsAdapter();
        recyclerTabs.setAdapter(tabsAdapter);
        DefaultItemAnimator tabsItemAnimator = new DefaultItemAnimator();
        // Removal is instant because closeTabViaUser has already faded the card; the longer move
        // animation then closes the gap.
        tabsItemAnimator.setRemoveDuration(0);
        tabsItemAnimator.setMoveDuration(TAB_OVERVIEW_GRID_MOVE_MS);
        tabsItemAnimator.setChangeDuration(120);
        tabsItemAnimator.setAddDuration(220);
        recyclerTabs.setItemAnimator(tabsItemAnimator);

        // 侧滑删除
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // Drag reordering is off; only left and right swipes are handled.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe on a card whose position is gone, or beyond the session list, only
                // rebinds the grid so the card snaps back.
                int pos = viewHolder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                List<GeckoSession> sessions = BrowserSessionManager.getInstance().getSessions();
                if (pos < 0 || pos >= sessions.size()) {
                    tabsAdapter.notifyDataSetChanged();
                    return;
                }
                GeckoSession session = sessions.get(pos);
                // A swipe closes the tab without the fade, since the card has already slid away.
                closeTabViaUser(session, false);
            }
        }).attachToRecyclerView(recyclerTabs);

        setupTabsOverviewPanel();
        tabCountButton.setOnClickListener(v -> {
            if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
                hideTabsOverview();
            } else {
                showTabsOverview();
            }
        });

        omnibarAdapter = new OmnibarSuggestionAdapter();
        urlEditText.setAdapter(omnibarAdapter);
        // Suggestions appear after one typed character; the adapter's filter asks history for up
        // to 12 rows.
        urlEditText.setThreshold(1);
        urlEditText.setOnItemClickListener((parent, view, position, id) -> {
            BrowserHistoryStore.OmnibarSuggestion sel = omnibarAdapter.getItem(position);
            if (sel != null) {
                bindChromeUrlToOmnibar(sel.url);
                hideKeyboard();
                urlEditText.clearFocus();
                loadUrl(sel.url);
            }
        });

        // On focus the whole URL is selected unless the user already made a selection. The select
        // is posted so it runs after the touch places the caret.
        urlEditText.setOnFocusChangeListener((v, hasFocus) -> {
            AppCompatAutoCompleteTextView et = (AppCompatAutoCompleteTextView) v;
            if (!hasFocus) {
                // Both the focus and blur paths resync the keyboard-driven chrome, because omnibar
                // focus changes which rule applies to the bottom strip.
                scheduleKeyboardChromeSyncFromOmnibarFocus();
                return;
            }
            int selStart = et.getSelectionStart();
            int selEnd = et.getSelectionEnd();
            if (selStart < 0 || selEnd < 0 || selStart == selEnd) {
                et.post(et::selectAll);
            }
            scheduleKeyboardChromeSyncFromOmnibarFocus();
        });

        // Handles the IME Go action and a hardware Enter key-down. The text is resolved to a URL
        // or a search and loaded in the current tab.
        urlEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                urlEditText.dismissDropDown();
                String input = urlEditText.getText().toString();
                String urlToLoad = resolveUrlOrSearch(input);
                hideKeyboard();
                urlEditText.clearFocus();
                loadUrl(urlToLoad);
                return true;
            }
            return false;
        });

        // Signed-in users see local or carried-over tabs at once, but cloud saves stay off until
        // the workspace reply decides which tabs to keep.
        String sub = BrowserSocketCoordinator.get(this).getSub();
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        if (!sub.isEmpty()) {
            mobileWorkspaceBootstrapDone = false;
            mobileWorkspaceCloudSaveEnabled = false;
            // A fresh process with no sessions: restore the local snapshot if one exists, else
            // open the homepage.
            if (sm.getSessions().isEmpty()) {
                if (!restoreSavedTabsIfEnabled()) {
                    createNewTab(getBrowserHomepage());
                } else {
                    GeckoSession s = sm.getCurrentSession();
                    if (s != null) {
                        switchTab(s);
                    }
                }
            } else {
                // Sessions that survived recreate() still have delegates pointing at the old
                // instance, so they are re-pointed here.
                for (GeckoSession carried : sm.getSessions()) setSessionDelegates(carried);
                GeckoSession s = sm.getCurrentSession();
                if (s != null) {
                    switchTab(s);
                } else {
                    createNewTab(getBrowserHomepage());
                }
            }
            BrowserSocketCoordinator.get(this).ensureSocket();
            // 稍后再请求加载工作区，超时则回退到本地标签
            mainHandler.postDelayed(() -> BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces(), 50);
            // If no workspace reply arrives in time, the fallback keeps local tabs.
            mainHandler.postDelayed(mobileWorkspaceBootstrapTimeoutRunnable, MOBILE_WORKSPACE_BOOTSTRAP_TIMEOUT_MS);
        } else if (!sm.getSessions().isEmpty()) {
            mobileWorkspaceBootstrapDone = true;
            for (GeckoSession carried : sm.getSessions()) setSessionDelegates(carried);
            GeckoSession s = sm.getCurrentSession();
            if (s != null) {
                switchTab(s);
            } else {
                createNewTab(getBrowserHomepage());
            }
        } else if (!restoreSavedTabsIfEnabled()) {
            mobileWorkspaceBootstrapDone = true;
            createNewTab(getBrowserHomepage());
        } else {
            mobileWorkspaceBootstrapDone = true;
            GeckoSession s = sm.getCurrentSession();
            if (s != null) {
                switchTab(s);
            } else {
                createNewTab(getBrowserHomepage());
            }
        }
        updateTabCountBadge();
        updateWorkspaceSwitcherUi();
        applyAddressBarPosition();
        installKeyboardChromeHideListener();
    }

    /**
     * Looks up the overview views and binds their listeners. Each view is optional, so a layout
     * without one skips that feature.
     */
    private void setupTabsOverviewPanel() {
        tabsOverviewBack = findViewById(R.id.tabs_overview_back);
        tabsOverviewTitle = findViewById(R.id.tabs_overview_title);
        tabsOverviewClearHistory = findViewById(R.id.tabs_overview_clear_history);
        workspaceSwitcher = findViewById(R.id.btn_workspace_switcher);
        tabsBottomBookmarks = findViewById(R.id.tabs_bottom_bookmarks);
        tabsBottomHistory = findViewById(R.id.tabs_bottom_history);
        tabsBottomWorkspaces = findViewById(R.id.tabs_bottom_workspaces);
        tabsWorkspaceOverlay = findViewById(R.id.tabs_workspace_overlay);
        tabsWorkspaceScrim = findViewById(R.id.tabs_workspace_scrim);
        tabsWorkspaceSheetScroll = findViewById(R.id.tabs_workspace_sheet_scroll);
        tabsWorkspaceSheetHost = findViewById(R.id.tabs_workspace_sheet_host);
        tabsOverviewCloseAllGroup = findViewById(R.id.tabs_overview_close_all_group);
        tabsCloseAllOverlay = findViewById(R.id.tabs_close_all_overlay);
        tabsCloseAllScrim = findViewById(R.id.tabs_close_all_scrim);
        tabsCloseAllSheetScroll = findViewById(R.id.tabs_close_all_sheet_scroll);
        tabsBookmarkAddOverlay = findViewById(R.id.tabs_bookmark_add_overlay);
        tabsBookmarkAddScrim = findViewById(R.id.tabs_bookmark_add_scrim);
        tabsBookmarkAddSheetScroll = findViewById(R.id.tabs_bookmark_add_sheet_scroll);
        tabsBookmarkAddSheetHost = findViewById(R.id.tabs_bookmark_add_sheet_host);
        recyclerTabsBookmarks = findViewById(R.id.recycler_tabs_bookmarks);
        recyclerTabsHistory = findViewById(R.id.recycler_tabs_history);
        btnNewTab = findViewById(R.id.btn_new_tab);

        // Bookmarks use a single RecyclerView that swaps between the folder adapter and the item
        // adapter as the pane changes.
        if (recyclerTabsBookmarks != null) {
            recyclerTabsBookmarks.setLayoutManager(new LinearLayoutManager(this));
            tabOverviewFoldersAdapter = new TabOverviewBookmarksFoldersAdapter();
            tabOverviewBookmarkItemsAdapter = new TabOverviewBookmarksItemsAdapter();
            recyclerTabsBookmarks.setAdapter(tabOverviewFoldersAdapter);
        }
        if (recyclerTabsHistory != null) {
            recyclerTabsHistory.setLayoutManager(new LinearLayoutManager(this));
            tabOverviewHistoryAdapter = new TabOverviewHistoryAdapter();
            recyclerTabsHistory.setAdapter(tabOverviewHistoryAdapter);
        }

        if (tabsOverviewBack != null) {
            tabsOverviewBack.setOnClickListener(v -> onTabsOverviewToolbarBackPressed());
        }
        if (tabsOverviewClearHistory != null) {
            tabsOverviewClearHistory.setOnClickListener(v -> confirmClearHistoryFromTabsOverview());
        }
        if (workspaceSwitcher != null) {
            workspaceSwitcher.setOnClickListener(v -> showTabsWorkspaceBottomSheet());
        }
        if (tabsBottomBookmarks != null) {
            tabsBottomBookmarks.setOnClickListener(v -> switchTabsOverviewPane(TabsOverviewPane.BOOKMARKS_FOLDERS));
        }
        if (tabsBottomHistory != null) {
            tabsBottomHistory.setOnClickListener(v -> switchTabsOverviewPane(TabsOverviewPane.HISTORY));
        }
        if (tabsBottomWorkspaces != null) {
            tabsBottomWorkspaces.setOnClickListener(v -> showTabsWorkspaceBottomSheet());
        }
        if (tabsWorkspaceScrim != null) {
            tabsWorkspaceScrim.setOnClickListener(v -> hideTabsWorkspaceSheetAnimated(null));
        }
        if (tabsCloseAllScrim != null) {
            tabsCloseAllScrim.setOnClickListener(v -> hideTabsCloseAllSheetAnimated(null));
        }
        TextView tabsCloseAllConfirmBtn = findViewById(R.id.tabs_close_all_confirm_btn);
        TextView tabsCloseAllCancelBtn = findViewById(R.id.tabs_close_all_cancel_btn);
        if (tabsCloseAllConfirmBtn != null) {
            tabsCloseAllConfirmBtn.setOnClickListener(v -> performCloseAllTabsInCurrentWorkspace());
        }
        if (tabsCloseAllCancelBtn != null) {
            tabsCloseAllCancelBtn.setOnClickListener(v -> hideTabsCloseAllSheetAnimated(null));
        }
        if (tabsOverviewCloseAllGroup != null) {
            tabsOverviewCloseAllGroup.setOnClickListener(v -> showTabsCloseAllSheet());
        }
        if (tabsBookmarkAddScrim != null) {
            tabsBookmarkAddScrim.setOnClickListener(v -> hideBookmarkAddSheetAnimated(null));
        }

        // The menu sheet is wired here once, together with the overview.
        setupBrowserMenuActions();

        if (btnNewTab != null) {
            // A new tab from the overview also closes the overview, so the new page is visible.
            btnNewTab.setOnClickListener(v -> {
                createNewTab(getBrowserHomepage());
                hideTabsOverview();
            });
        }
        applyTabsOverviewToolbarChrome();
    }

    /** Hides the IME using the URL field, the focused view or the decor view, whichever has a window token. */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // The URL field is tried first even when unfocused, since any attached view's window token
        // can hide the keyboard for the window.
        View target = urlEditText;
        if (target == null) {
            target = getCurrentFocus();
        }
        if (target != null && target.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
            return;
        }
        View focused = getCurrentFocus();
        if (focused != null && focused.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            return;
        }
        if (getWindow() != null && getWindow().getDecorView() != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private boolean isRememberOpenTabsEnabled() {
        // Defaults to true, so tabs are remembered unless the user turned this off.
        return getSharedPreferences("BrowserProfile", MODE_PRIVATE).getBoolean("remember_open_tabs", true);
    }

    /** Returns true if tabs were rebuilt from local snapshot. */
    private boolean restoreSavedTabsIfEnabled() {
        if (!isRememberOpenTabsEnabled()) {
            return false;
        }
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        String saved = prefs.getString("restored_tabs_state", null);
        if (saved == null || saved.isEmpty()) {
            return false;
        }
        try {
            JSONObject snapshot = new JSONObject(saved);
            JSONArray tabs = snapshot.optJSONArray("tabs");
            if (tabs == null || tabs.length() == 0) {
                return false;
            }
            // A negative stored index becomes 0, and an index past the end is clamped once tabs
            // are built. For example, selectedIndex 7 with 3 restored tabs selects index 2.
            int selectedIndex = Math.max(0, snapshot.optInt("selectedIndex", 0));
            BrowserSessionManager mgr = BrowserSessionManager.getInstance();
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.optJSONObject(i);
                // A missing or non-object entry still creates a tab, at the homepage.
                String url = tab != null ? tab.optString("url") : "";
                String title = tab != null ? tab.optString("title") : "";
                if (url.isEmpty()) {
                    url = getBrowserHomepage();
                }
                // Tabs are appended without being selected; the selection is applied once at the
                // end instead of switching for each tab.
                GeckoSession session = createNewTab(url, -1, false);
                if (title != null && !title.isEmpty()) {
                    mgr.setTitle(session, title);
                }
                // Preview and favicon are read from the same position i under which
                // persistOpenTabsSnapshotIfEnabled saved them.
                Bitmap savedPreview = TabRestoreArtStore.loadPreview(this, i);
                if (savedPreview != null) {
                    mgr.setTabPreview(session, savedPreview);
                }
                Bitmap savedFavicon = TabRestoreArtStore.loadFavicon(this, i);
                if (savedFavicon != null) {
                    TabFaviconLoader.seedCacheForPageUrl(url, savedFavicon);
                }
            }
            List<GeckoSession> sessions = mgr.getSessions();
            if (sessions.isEmpty()) {
                return false;
            }
            // Clamps to the last session in the manager's list.
            int safeIndex = Math.min(selectedIndex, sessions.size() - 1);
            mgr.setCurrentSession(sessions.get(safeIndex));
            return true;
        } catch (Exception e) {
            Log.w("GeckoAtlayo", "restoreSavedTabsIfEnabled parse failed", e);
            return false;
        }
    }

    /**
     * Saves tab URLs, titles and the selected index as JSON, plus each tab's preview and favicon
     * by position. Turning the feature off, or having no tabs, clears both.
     */
    private void persistOpenTabsSnapshotIfEnabled() {
        if (isDestroyed()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!isRememberOpenTabsEnabled()) {
            editor.remove("restored_tabs_state");
            TabRestoreArtStore.clear(this);
            editor.apply();
            return;
        }
        try {
            BrowserSessionManager mgr = BrowserSessionManager.getInstance();
            List<GeckoSession> sessions = mgr.getSessions();
            if (sessions.isEmpty()) {
                editor.remove("restored_tabs_state");
                TabRestoreArtStore.clear(this);
                editor.apply();
                return;
            }
            JSONArray tabs = new JSONArray();
            // Only the first 40 tabs are saved. A selection beyond them is clamped, so tab 45 of
            // 50 is stored as index 39.
            int maxTabs = Math.min(sessions.size(), TAB_SNAPSHOT_MAX_TABS);
            for (int i = 0; i < maxTabs; i++) {
                GeckoSession session = sessions.get(i);
                JSONObject item = new JSONObject();
                item.put("url", mgr.getUrl(session));
                item.put("title", mgr.getTitle(session));
                tabs.put(item);
            }
            GeckoSession currentSession = mgr.getCurrentSession();
            int selectedIndex = currentSession != null ? sessions.indexOf(currentSession) : 0;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            if (maxTabs > 0 && selectedIndex >= maxTabs) {
                selectedIndex = maxTabs - 1;
            }
            JSONObject snapshot = new JSONObject();
            snapshot.put("v", TAB_SNAPSHOT_SCHEMA_V);
            snapshot.put("tabs", tabs);
            snapshot.put("selectedIndex", selectedIndex);
            // Old art is cleared before rewriting, so positions beyond the new tab count cannot
            // pair with stale images.
            TabRestoreArtStore.clear(this);
            editor.putString("restored_tabs_state", snapshot.toString());
            for (int i = 0; i < maxTabs; i++) {
                GeckoSession session = sessions.get(i);
                TabRestoreArtStore.savePreview(this, i, mgr.getTabPreview(session));
                Bitmap fav = TabFaviconLoader.getCachedBitmapForPageUrl(mgr.getUrl(session));
                TabRestoreArtStore.saveFavicon(this, i, fav);
            }
        } catch (Exception e) {
            Log.w("GeckoAtlayo", "persistOpenTabsSnapshotIfEnabled failed", e);
            editor.remove("restored_tabs_state");
            TabRestoreArtStore.clear(this);
        }
        editor.apply();
    }

    @Override
    protected void onPause() {
        // Any pending clipboard request is denied before pausing. The snapshot and an immediate
        // workspace save follow, so neither depends on a debounce that may not fire.
        cancelClipboardPermissionSheetForLifecycle();

        persistOpenTabsSnapshotIfEnabled();
        flushMobileWorkspaceCloudSave();
        super.onPause();
    }

    private String getBrowserHomepage() {
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        // A blank or whitespace-only setting falls back to the welcome page.
        String configured = prefs.getString("homepage", "atlayo://welcome");
        if (configured == null || configured.trim().isEmpty()) {
            return "atlayo://welcome";
        }
        return configured.trim();
    }

    private String resolveUrlOrSearch(String input) {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return "about:blank";
        }

        // regionMatches with ignoreCase false is case-sensitive, so only lowercase scheme prefixes
        // pass through unchanged.
        if (trimmed.regionMatches(false, 0, "http://", 0, 7)
                || trimmed.regionMatches(false, 0, "https://", 0, 8)
                || trimmed.regionMatches(false, 0, "about:", 0, 6)
                || trimmed.regionMatches(false, 0, "atlayo:", 0, 7)
                || trimmed.regionMatches(false, 0, "data:", 0, 5)) {
            return trimmed;
        }

        if (!trimmed.contains(" ") && (trimmed.contains(".") || "localhost".equals(trimmed))) {
            return "https://" + trimmed;
        }

        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        String searchEngine = prefs.getString("search_engine", "duckduckgo");
        // Uri.encode escapes spaces and reserved characters, so "a b&c" becomes "a%20b%26c".
        String encoded = Uri.encode(trimmed);
        if ("google".equals(searchEngine)) {
            return "https://www.google.com/search?q=" + encoded;
        }
        if ("bing".equals(searchEngine)) {
            return "https://www.bing.com/search?q=" + encoded;
        }
        if ("yahoo".equals(searchEngine)) {
            return "https://search.yahoo.com/search?p=" + encoded;
        }
        if ("yandex".equals(searchEngine)) {
            return "https://yandex.com/search/?text=" + encoded;
        }
        // Any unrecognised engine value uses the default engine.
        return "https://duckduckgo.com/?q=" + encoded;
    }

    private boolean isAddressBarBottomPreference() {
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        return prefs.getBoolean("address_bar_bottom", false);
    }

    /**
     * Keeps the progress bar between the page and the toolbar: progress then toolbar for a bottom
     * bar, toolbar then progress for a top bar.
     */
    private void reorderChromeOverlayStripChildren() {
        LinearLayout strip = findViewById(R.id.chrome_overlay_strip);
        View toolbar = findViewById(R.id.address_toolbar);
        View progress = findViewById(R.id.page_progress_bar);
        if (strip == null || toolbar == null || progress == null) {
            return;
        }
        boolean bottom = isAddressBarBottomPreference();
        int tIdx = strip.indexOfChild(toolbar);
        int pIdx = strip.indexOfChild(progress);
        // Already in the wanted order, so nothing is moved.
        if (bottom ? pIdx < tIdx : tIdx < pIdx) {
            return;
        }
        if (tIdx < 0 || pIdx < 0
                || !(toolbar.getLayoutParams() instanceof LinearLayout.LayoutParams)
                || !(progress.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return;
        }
        LinearLayout.LayoutParams lpT = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        LinearLayout.LayoutParams lpP = (LinearLayout.LayoutParams) progress.getLayoutParams();
        // Views are removed and re-added with their own layout params, which changes their order
        // without rebuilding them.
        strip.removeView(toolbar);
        strip.removeView(progress);
        if (bottom) {
            strip.addView(progress, lpP);
            strip.addView(toolbar, lpT);
        } else {
            strip.addView(toolbar, lpT);
            strip.addView(progress, lpP);
        }
    }

    /**
     * Reapplies everything that depends on the top-or-bottom preference. It runs on create and
     * resume and when the settings page opens, so a changed preference takes effect there.
     */
    private void applyAddressBarPosition() {
        // The keyboard-hide flag is cleared because the strip is snapped visible just below.
        chromeHiddenForPageIme = false;
        View chromeStrip = findViewById(R.id.chrome_overlay_strip);
        if (chromeStrip != null) {
            ViewGroup.LayoutParams lp = chromeStrip.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.gravity = isAddressBarBottomPreference() ? Gravity.BOTTOM : Gravity.TOP;
                chromeStrip.setLayoutParams(flp);
            }
            reorderChromeOverlayStripChildren();
            /* Gravity changes stack visual order; align strip + Gecko inset immediately. */
            snapChromeOverlayStripVisible(false);
        }
        // The scroll baseline is dropped so the next scroll event starts a fresh measurement.
        chromeAutoHideLastScrollY = -1;
        applyTabsOverviewToolbarPosition();
        applyTabUndoBarBottomInset();
        syncUrlFieldSoftInputMode();
        scheduleOmnibarDropDownAnchorAndInsetsSync();
        updateNativePasswordSuggestionStripBottomInset();
    }

    private void resetChromeAutoHideScrollTracking() {
        chromeAutoHideLastScrollY = -1;
        chromeAutoHideAccumScrollDown = 0;
        chromeAutoHideAccumScrollUp = 0;
        // Navigation and tab switches start at the top for pull-to-refresh purposes.
        browserPullRefreshScrollY = 0;
    }

    /**
     * The inset goes on the swipe-refresh wrapper when present, otherwise on the Gecko view, so
     * margins move the whole page area.
     */
    private View browserViewportInsetView() {
        if (browserSwipeRefresh != null) {
            return browserSwipeRefresh;
        }
        return geckoView;
    }

    private void cancelChromeInsetAnimator() {
        if (chromeInsetAnimator != null) {
            chromeInsetAnimator.cancel();
            chromeInsetAnimator = null;
        }
    }

    /**
     * Apply viewport inset for the given overlay strip visibility (same rules as
     * {@link #animateChromeOverlayAndInsetTogether(boolean)}).
     */
    private void applyGeckoViewportInsetImmediate(boolean chromeVisible) {
        View inset = browserViewportInsetView();
        if (inset == null || isFinishing()) {
            return;
        }
        cancelChromeInsetAnimator();
        int h = getChromeOverlayStripHeightPx();
        boolean bottomBar = isAddressBarBottomPreference();
        ViewGroup.LayoutParams lp = inset.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // Only the edge the strip sits on gets a margin. A 59 px strip at the top gives
            // topMargin 59 and bottomMargin 0; hidden chrome gives 0 for both.
            flp.topMargin = (!chromeVisible || bottomBar) ? 0 : h;
            flp.bottomMargin = (!chromeVisible || !bottomBar) ? 0 : h;
            // Padding is zeroed so the margin alone carries the inset.
            inset.setPadding(0, 0, 0, 0);
            inset.setLayoutParams(flp);
        }
    }

    /**
     * Re-sync the Gecko inset after layout when the overlay is visually on-screen (translationY ~ 0).
     */
    private void refreshGeckoInsetIfChromeStripVisible() {
        View strip = findViewById(R.id.chrome_overlay_strip);
        if (strip == null || geckoView == null || isFinishing()) {
            return;
        }
        // Posted so it runs after the layout pass in which the progress bar's visibility changed
        // the strip height.
        strip.post(() -> {
            if (isFinishing()) {
                return;
            }
            View snap = findViewById(R.id.chrome_overlay_strip);
            // A strip translated by more than a pixel is hidden or still moving, so its inset is
            // left to the animator.
            if (snap == null || Math.abs(snap.getTranslationY()) > 1f) {
                return;
            }
            applyGeckoViewportInsetImmediate(true);
        });
    }

    /**
     * Slides the strip off or onto its edge while animating the viewport margin over the same 200
     * ms, so the page and the chrome move in step instead of the page jumping.
     */
    private void animateChromeOverlayAndInsetTogether(boolean hide) {
        View strip = findViewById(R.id.chrome_overlay_strip);
        View viewport = browserViewportInsetView();
        if (strip == null || viewport == null || geckoView == null || isFinishing()) {
            return;
        }
        ViewGroup.LayoutParams lp = viewport.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) {
            return;
        }
        boolean bottomBar = isAddressBarBottomPreference();
        int h = getChromeOverlayStripHeightPx();
        // When hidden, the strip is pushed its own height past its edge: downward for a bottom
        // bar, upward for a top bar.
        float stripTy = hide ? (bottomBar ? h : -h) : 0f;
        strip.animate().cancel();
        cancelChromeInsetAnimator();

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
        final int topTarget = (hide || bottomBar) ? 0 : h;
        final int botTarget = (!hide && bottomBar) ? h : 0;
        final int topStart = flp.topMargin;
        final int botStart = flp.bottomMargin;

        strip.animate()
                .translationY(stripTy)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // Margins follow the interpolated fraction t with half-pixel rounding. Going from 0 to 59
        // at t = 0.5 gives 0 + 29.5 + 0.5 = 30.
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(200);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(anim -> {
            if (viewport == null || isFinishing()) {
                return;
            }
            ViewGroup.LayoutParams vlp = viewport.getLayoutParams();
            if (!(vlp instanceof FrameLayout.LayoutParams)) {
                return;
            }
            FrameLayout.LayoutParams f = (FrameLayout.LayoutParams) vlp;
            float t = (float) anim.getAnimatedValue();
            f.topMargin = (int) (topStart + (topTarget - topStart) * t + 0.5f);
            f.bottomMargin = (int) (botStart + (botTarget - botStart) * t + 0.5f);
            viewport.setPadding(0, 0, 0, 0);
            viewport.setLayoutParams(f);
        });
        // Stored so cancelChromeInsetAnimator and the scroll handler can see it and stop it.
        chromeInsetAnimator = va;
        va.start();
    }

    private void snapChromeOverlayStripVisible(boolean animate) {
        View strip = findViewById(R.id.chrome_overlay_strip);
        if (strip == null || isFinishing()) {
            return;
        }
        strip.animate().cancel();
        cancelChromeInsetAnimator();
        // The animated path reuses the combined strip-and-inset animation; the instant path snaps
        // both.
        if (animate) {
            animateChromeOverlayAndInsetTogether(false);
        } else {
            strip.setTranslationY(0f);
            applyGeckoViewportInsetImmediate(true);
        }
    }

    /**
     * Uses the measured strip height once laid out. Before layout it estimates a 56 dp toolbar
     * plus the visible progress bar: at density 3 with an unmeasured bar and no height set, that
     * is 168 + 9 = 177 px.
     */
    private int getChromeOverlayStripHeightPx() {
        View strip = findViewById(R.id.chrome_overlay_strip);
        if (strip != null && strip.getHeight() > 0) {
            return strip.getHeight();
        }
        float d = getResources().getDisplayMetrics().density;
        int progH = 0;
        View progress = findViewById(R.id.page_progress_bar);
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            progH = progress.getHeight();
            if (progH <= 0) {
                if (progress.getLayoutParams() != null && progress.getLayoutParams().height > 0) {
                    progH = progress.getLayoutParams().height;
                } else {
                    progH = Math.round(3f * d);
                }
            }
        }
        return Math.round(56f * d) + progH;
    }

    /**
     * If the strip is already within half a pixel of its target, only the final inset is applied;
     * otherwise strip and inset animate together.
     */
    private void animateChromeOverlayHiddenByScroll(boolean hidden) {
        View strip = findViewById(R.id.chrome_overlay_strip);
        if (strip == null || isFinishing()) {
            return;
        }
        int h = getChromeOverlayStripHeightPx();
        final float targetTy = hidden ? (isAddressBarBottomPreference() ? h : -h) : 0f;
        if (Math.abs(strip.getTranslationY() - targetTy) < 0.5f) {
            applyGeckoViewportInsetImmediate(!hidden);
            return;
        }
        animateChromeOverlayAndInsetTogether(hidden);
    }

    /**
     * Auto-hide the overlay strip on page scroll: hides after enough downward scroll, reveals after enough
     * upward scroll or near the top of the page.
     */
    private void handleChromeScrollForAutoHide(GeckoSession session, int scrollY) {
        if (isFinishing() || geckoView == null || session != geckoView.getSession()) {
            return;
        }
        // While the keyboard has hidden the strip, only the baseline is tracked, so closing the
        // keyboard does not trigger a stray toggle.
        if (chromeHiddenForPageIme) {
            chromeAutoHideLastScrollY = scrollY;
            return;
        }
        // With the overview open or the URL being edited, the strip is left as it is.
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        if (urlEditText != null && urlEditText.hasFocus()) {
            return;
        }

        // Scroll reported during a chrome animation moves the baseline but is not counted toward
        // the next toggle.
        ValueAnimator chromeAnim = chromeInsetAnimator;
        if (chromeAnim != null && chromeAnim.isRunning()) {
            chromeAutoHideLastScrollY = scrollY;
            return;
        }

        // Thresholds in dp scaled to px: 16 dp of steady scroll toggles the strip, the top 32 dp
        // allows a reveal, and 4 dp is the near-top band. At density 3 these are 48, 96 and 12 px.
        float d = getResources().getDisplayMetrics().density;
        int revealThreshold = Math.round(16f * d);
        int topExempt = Math.round(32f * d);
        int revealHysteresisPx = Math.round(4f * d);
        if (scrollY <= topExempt) {
            View stripVis = findViewById(R.id.chrome_overlay_strip);
            /* While the strip is off-screen, only reveal it very close to the top to avoid flicker. */
            if (stripVis == null || Math.abs(stripVis.getTranslationY()) < 1f || scrollY <= revealHysteresisPx) {
                animateChromeOverlayHiddenByScroll(false);
            }
            chromeAutoHideLastScrollY = scrollY;
            chromeAutoHideAccumScrollDown = 0;
            chromeAutoHideAccumScrollUp = 0;
            return;
        }

        // The first event after a reset only records a baseline.
        int prev = chromeAutoHideLastScrollY;
        if (prev < 0) {
            chromeAutoHideLastScrollY = scrollY;
            chromeAutoHideAccumScrollDown = 0;
            chromeAutoHideAccumScrollUp = 0;
            return;
        }
        int dy = scrollY - prev;
        chromeAutoHideLastScrollY = scrollY;
        if (dy == 0) {
            return;
        }
        // At density 3, scrolling down 20 px then 30 px sums to 50, which reaches 48 and hides the
        // strip; any upward step in between resets the downward sum.
        if (dy > 0) {
            chromeAutoHideAccumScrollDown += dy;
            chromeAutoHideAccumScrollUp = 0;
            if (chromeAutoHideAccumScrollDown >= revealThreshold) {
                chromeAutoHideAccumScrollDown = 0;
                animateChromeOverlayHiddenByScroll(true);
            }
        } else {
            chromeAutoHideAccumScrollUp += -dy;
            chromeAutoHideAccumScrollDown = 0;
            if (chromeAutoHideAccumScrollUp >= revealThreshold) {
                chromeAutoHideAccumScrollUp = 0;
                animateChromeOverlayHiddenByScroll(false);
            }
        }
    }

    /**
     * Requests a fresh insets pass on the toolbar after its position changes.
     */
    private void scheduleOmnibarDropDownAnchorAndInsetsSync() {
        View toolbar = findViewById(R.id.address_toolbar);
        if (toolbar != null) {
            ViewCompat.requestApplyInsets(toolbar);
        }
    }

    /**
     * Replace the window's soft input adjust mode with {@code adjustResize}, keeping the other flags.
     */
    private void syncUrlFieldSoftInputMode() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        int base = window.getAttributes().softInputMode;
        // Only the adjust bits change. For example, adjustPan with stateHidden keeps stateHidden
        // and swaps adjustPan for adjustResize.
        int adjust = base & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        int flags = adjust | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.softInputMode = flags;
        window.setAttributes(lp);
    }

    private void installKeyboardChromeHideListener() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // Paired with teardownKeyboardChromeHideListener in onDestroy, which removes the same
        // listener instance.
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardChromeGlobalLayoutListener);
    }

    private void teardownKeyboardChromeHideListener() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardChromeGlobalLayoutListener);
    }

    /**
     * Infers the keyboard from how much of the root view the visible frame leaves uncovered at the
     * bottom. More than a sixth counts: with a 2400 px root and frame bottom 1500, 900 is more
     * than 400.
     */
    private void onDecorGlobalLayoutForKeyboardChrome() {
        if (isFinishing()) {
            return;
        }
        Window window = getWindow();
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        Rect frame = new Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        int rootH = decor.getRootView().getHeight();
        int keyboardHeight = rootH - frame.bottom;
        boolean keyboardLikelyVisible = keyboardHeight > rootH / 6;
        syncBottomChromeWithKeyboardPresent(keyboardLikelyVisible);
    }

    /**
     * Only a bottom address bar reacts to the keyboard. It stays up while the URL is edited,
     * slides away when a page field raises the keyboard, and returns when the keyboard goes. A top
     * bar only undoes a leftover hide.
     */
    private void syncBottomChromeWithKeyboardPresent(boolean imeVisible) {
        if (isFinishing()) return;
        if (!isAddressBarBottomPreference()) {
            if (chromeHiddenForPageIme) {
                snapChromeOverlayStripVisible(false);
                chromeHiddenForPageIme = false;
            }
            return;
        }
        boolean urlEditing = urlEditText != null && urlEditText.hasFocus();
        if (imeVisible) {
            // Editing the URL needs the bar above the keyboard, so an earlier page-keyboard hide
            // is undone.
            if (urlEditing) {
                if (chromeHiddenForPageIme) {
                    snapChromeOverlayStripVisible(true);
                    chromeHiddenForPageIme = false;
                }
                return;
            } else {
                // Leave the strip alone while the tabs overview is shown.
                if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
                    return;
                }
                View strip = findViewById(R.id.chrome_overlay_strip);
                if (strip != null) {
                    boolean chromeShown = Math.abs(strip.getTranslationY()) < 1f;
                    // Hides only a fully shown strip, and only once, recording the reason so the
                    // keyboard-closed branch knows to restore it.
                    if (chromeShown && !chromeHiddenForPageIme) {
                        animateChromeOverlayAndInsetTogether(true);
                        chromeHiddenForPageIme = true;
                    }
                }
            }
        } else {
            if (chromeHiddenForPageIme) {
                snapChromeOverlayStripVisible(true);
                chromeHiddenForPageIme = false;
            }
        }
        // The password chips follow the strip, since their bottom margin depends on it.
        updateNativePasswordSuggestionStripBottomInset();
    }

    /**
     * Posts the keyboard chrome sync to the decor view so it runs on a later pass
     * than the omnibar focus change.
     */
    private void scheduleKeyboardChromeSyncFromOmnibarFocus() {
        Window w = getWindow();
        if (w == null) return;
        // Posted to the decor view so it runs on a later pass than the focus change, after the
        // keyboard has begun to open or close.
        w.getDecorView().post(this::onDecorGlobalLayoutForKeyboardChrome);
    }

    private String displayTabTitle(String rawTitle) {
        // A null or blank title shows the default tab label.
        if (rawTitle == null || rawTitle.trim().isEmpty()) {
            return getString(R.string.browser_tab_default_title);
        }
        return rawTitle;
    }

    private void bindChromeUrlToOmnibar(String url) {
        if (urlEditText != null) {
            // The dropdown is dismissed first so a suggestion list from typing does not stay over
            // the page.
            urlEditText.dismissDropDown();
            urlEditText.setText(url != null ? url : "");
        }
    }

    /** Empty or about:blank locations reported while an internal page is still pending. */
    private static boolean isTransientLocationWhilePendingAtlayo(@Nullable String gecko) {
        if (gecko == null || gecko.isEmpty()) return true;
        if ("about:blank".equals(gecko.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /** Whether the location is an inline {@code data:text/html} document. */
    private static boolean isEmbeddedAtlayoDataDocument(@Nullable String gecko) {
        if (gecko == null || gecko.length() < 14) return false;
        return gecko.regionMatches(true, 0, "data:text/html", 0, 14);
    }

    /**
     * Null, blank, about:blank and about:srcdoc all count as no real location, compared
     * case-insensitively.
     */
    private static boolean isBlankOrSrcdocChromeUrl(@Nullable String u) {
        if (u == null) return true;
        String s = u.trim();
        if (s.isEmpty()) return true;
        return "about:blank".equalsIgnoreCase(s) || "about:srcdoc".equalsIgnoreCase(s);
    }

    private static boolean isMeaningfulStoredUrl(@Nullable String u) {
        return u != null && !u.trim().isEmpty() && !isBlankOrSrcdocChromeUrl(u);
    }

    private static String saneGeckoDisplayedUrl(@Nullable String geckoUrl) {
        // Null or blank becomes about:blank, so the stored URL is never empty text.
        if (geckoUrl == null) return "about:blank";
        String g = geckoUrl.trim();
        return g.isEmpty() ? "about:blank" : g;
    }

    /**
     * Reopens a crashed or killed session on the shared runtime and reloads its last known URL;
     * tabs whose last URL was blank stay blank.
     */
    private void recoverDeadSession(GeckoSession dead) {
        if (sRuntime == null) return;
        dead.open(sRuntime);
        String rememberedUrl = BrowserSessionManager.getInstance().getUrl(dead);
        if (rememberedUrl != null && !rememberedUrl.isEmpty() && !"about:blank".equals(rememberedUrl)) {
            navigateIntoSession(dead, rememberedUrl);
        }
    }

    private GeckoSession createNewTab(String url) {
        // Defaults: append at the end, select the new tab, and treat it as a normal tab rather
        // than a popup.
        return createNewTab(url, -1, true, false);
    }

    private GeckoSession createNewTab(String url, int insertAt) {
        return createNewTab(url, insertAt, true, false);
    }

    private GeckoSession createNewTab(String url, int insertAt, boolean selectNewTab) {
        return createNewTab(url, insertAt, selectNewTab, false);
    }

    /**
     * Builds a session, wires its delegates and registers it at insertAt or at the end. It then
     * either selects the tab, letting switchTab load the URL, or loads the URL in the background.
     * A cloud save is scheduled after each creation.
     */
    private GeckoSession createNewTab(String url, int insertAt, boolean selectNewTab, boolean isAutoPopup) {
        GeckoSession session = new GeckoSession();
        // Seeded as false so back handling has an entry before Gecko reports onCanGoBack.
        sessionCanGoBack.put(session, false);

        session.getSettings().setUseTrackingProtection(true);
        setSessionDelegates(session);

        if (!isAutoPopup) session.open(sRuntime); // Gecko opens the session onNewSession returns

        if (insertAt >= 0) {
            BrowserSessionManager.getInstance().insertSessionAt(session, insertAt);
        } else {
            BrowserSessionManager.getInstance().addSession(session);
        }
        // Auto popups leave the stored URL unset until onLocationChange reports one.
        if (!isAutoPopup) {
            String seed = (url != null) ? url.trim() : "";
            if (!seed.isEmpty()) {
                BrowserSessionManager.getInstance().setUrl(session, seed);
            }
        }
        // The whole grid rebinds because inserting at insertAt can shift every later card.
        tabsAdapter.notifyDataSetChanged();
        updateTabCountBadge();
        if (selectNewTab) {
            // Popups pass a null URL so switchTab loads nothing over the page Gecko is about to
            // put into them.
            switchTab(session, isAutoPopup ? null : url);
        } else if (!isAutoPopup) {
            navigateIntoSession(session, url);
        }
        scheduleMobileWorkspaceCloudSave();
        return session;
    }

    /**
     * Points the session's delegates at this activity: for a new tab, and in onCreate for the
     * tabs a previous instance (before recreate()) still holds.
     */
    private void setSessionDelegates(GeckoSession session) {
        // Content events for this tab: downloads, titles, crashes and long-press menus.
        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            /** Offers a download for responses Gecko hands off instead of rendering. */
            @Override
            public void onExternalResponse(@NonNull GeckoSession session, @NonNull WebResponse response) {
                Log.i("GeckoAtlayo", "onExternalResponse called for url: " + response.uri);
                String url = response.uri;
                if (url == null) return;
                // Any failure while reading headers or offering the download is logged, and the
                // response is not shown.
                try {
                    String disposition = null;
                    String mime = "application/octet-stream";
                    if (response.headers != null) {
                        // Header names are compared case-insensitively; the last matching header
                        // wins, and the content type defaults to octet-stream.
                        for (Map.Entry<String, String> header : response.headers.entrySet()) {
                            if ("content-disposition".equalsIgnoreCase(header.getKey())) {
                                disposition = header.getValue();
                            } else if ("content-type".equalsIgnoreCase(header.getKey())) {
                                mime = header.getValue();
                            }
                        }
                    }
                    offerDownloadForAbsoluteUrl(url, disposition, mime);
                } catch (Exception e) {
                    Log.e("GeckoAtlayo", "Failed to process external response", e);
                }
            }

            @Override
            public void onTitleChange(GeckoSession session, String title) {
                BrowserSessionManager.getInstance().setTitle(session, title);
                BrowserHistoryStore.getInstance(GeckoBrowserActivity.this)
                        .updateTitleForUrl(BrowserSessionManager.getInstance().getUrl(session), title != null ? title : "");
                // remove() makes each recorded visit upload once, even if the title changes again
                // later.
                Long visitedAtMs = historyUploadPendingAtMs.remove(session);
                if (visitedAtMs != null) {
                    BrowserSocketCoordinator.get(GeckoBrowserActivity.this).queueHistoryUpsert(BrowserSessionManager.getInstance().getUrl(session), title != null ? title : "", visitedAtMs);
                }
                tabsAdapter.notifyDataSetChanged();
                scheduleMobileWorkspaceCloudSave();
            }

            @Override
            public void onCrash(@NonNull GeckoSession session) {
                recoverDeadSession(session);
            }

            @Override
            public void onKill(@NonNull GeckoSession session) {
                recoverDeadSession(session);
            }
            @Override
            public void onContextMenu(@NonNull GeckoSession session, int screenX, int screenY, @NonNull GeckoSession.ContentDelegate.ContextElement contextElement) {
                // Validate if there's any usable link/URL in this context
                if (contextElement.linkUri == null && contextElement.srcUri == null) return;
                // Posted to the UI thread, where the dialog has to be built.
                runOnUiThread(() -> showContextMenuDialog(session, contextElement));
            }
        });

        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {

            @Override
            public void onCanGoBack(@NonNull GeckoSession session, boolean canGoBack) {
                sessionCanGoBack.put(session, canGoBack);
            }

            @Override
            public GeckoResult<GeckoSession> onNewSession(
                    @NonNull GeckoSession sourceSession,
                    @NonNull String uri) {
                // A new-window request becomes a tab right after its source tab. It is selected
                // and its load is left to Gecko.
                return GeckoResult.fromValue(createNewTab(uri, insertIndexAfterSession(sourceSession), true, true));
            }

            @Nullable
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(@NonNull GeckoSession session, @NonNull LoadRequest request) {
                // Returning null lets Gecko continue; DENY stops the load because the app has
                // handled it itself.
                String uri = request.uri;

                // An internal URL, typed or linked, is turned into a generated page instead of
                // being loaded by Gecko.
                if (uri != null && AtlayoInternalPages.isAnyAtlayoInternal(uri)) {
                    navigateToAtlayoCanonical(session, uri);
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }

                // Link taps to downloadable files are offered as downloads instead of loading.
                if (uri != null && shouldInterceptLinkNavigationAsFileDownload(request)) {
                    // Relative links are resolved against the tab's http(s) URL or the trigger
                    // URL; only http(s) results with a listed extension are intercepted.
                    String abs = resolveToAbsoluteHttpUrl(effectiveHttpBaseUrlForResolution(session, request), uri);
                    if (abs != null && pathLooksLikeDownloadableFile(abs)) {
                        Log.i("GeckoAtlayo", "Intercepting navigation as download: " + abs);
                        offerDownloadForAbsoluteUrl(abs, null, null);
                        return GeckoResult.fromValue(AllowOrDeny.DENY);
                    }
                }

                return null;
            }

            @Override
            public void onLocationChange(
                    @NonNull GeckoSession session,
                    @Nullable String geckoUrl,
                    @NonNull List<GeckoSession.PermissionDelegate.ContentPermission> perms,
                    @Nullable Boolean hasUserGesture) {
                // Picks the URL to show. A generated data: page shows its canonical atlayo URL, a
                // blank interim location keeps a pending canonical URL, and any other location
                // clears it.
                String canon = pendingAtlayoCanonicalUri.get(session);
                String displayed;
                if (isEmbeddedAtlayoDataDocument(geckoUrl)) {
                    // With no canonical URL recorded, an internal pending URL is adopted as the
                    // canonical one.
                    if (canon == null) {
                        String pending = pendingChromeNavigateUrl.get(session);
                        if (pending != null && AtlayoInternalPages.isAnyAtlayoInternal(pending)) {
                            pendingAtlayoCanonicalUri.put(session, pending);
                            canon = pending;
                        }
                    }
                    displayed = canon != null ? canon : saneGeckoDisplayedUrl(geckoUrl);
                } else if (canon != null && isTransientLocationWhilePendingAtlayo(geckoUrl)) {
                    displayed = canon;
                } else {
                    if (canon != null) {
                        pendingAtlayoCanonicalUri.remove(session);
                    }
                    displayed = saneGeckoDisplayedUrl(geckoUrl);
                }

                boolean badGecko = isBlankOrSrcdocChromeUrl(displayed);
                boolean transientGecko = geckoUrl == null || geckoUrl.trim().isEmpty();
                // A real location means the requested navigation has landed, so the pending URL is
                // dropped.
                if (!badGecko) {
                    pendingChromeNavigateUrl.remove(session);
                } else if (!Boolean.TRUE.equals(hasUserGesture) || transientGecko) {
                    String backup = pendingChromeNavigateUrl.get(session);
                    if (isMeaningfulStoredUrl(backup)) {
                        displayed = backup;
                    } else {
                        backup = BrowserSessionManager.getInstance().getUrl(session);
                        if (isMeaningfulStoredUrl(backup)) {
                            displayed = backup;
                        }
                    }
                }

                // The stored URL then drives history, the keychain back state and the omnibar.
                BrowserSessionManager.getInstance().setUrl(session, displayed);
                if (!AtlayoInternalPages.isAtlayoKeychainUrl(displayed)) {
                    keychainViewerBackUi.remove(session);
                }
                maybeRecordChromeHistory(session, displayed);
                // The theme colour is forgotten on every location change; the page sends a new one
                // if it has one.
                sessionThemeStatusArgb.remove(session);

                GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
                // Only the tab on screen updates the omnibar, bars and security icon.
                if (current == session) {
                    applyBrowserSystemBarsForCurrentSession();
                    bindChromeUrlToOmnibar(displayed);
                    updateSecurityIcon(session);
                }
                tabsAdapter.notifyDataSetChanged();
                scheduleMobileWorkspaceCloudSave();
            }

            @Override
            @Nullable
            public GeckoResult<String> onLoadError(@NonNull GeckoSession session, @Nullable String uri, @NonNull WebRequestError error) {
                Log.w("GeckoAtlayo", "onLoadError uri=" + uri + " category=" + error.category + " code=" + error.code + " hasCert=" + (error.certificate != null));
                
                // For a certificate error on a tunnel-issued leaf, Gecko is given an error page
                // that adds a certificate exception and reloads. Other errors get Gecko's default
                // handling.
                if (shouldAutoCertException(uri, error)) {
                    // Error page that adds a certificate exception and reloads:
                    // document.addCertException(true).then(() => location.reload())
                    String certExceptionPageUri = "data:text/html;charset=utf-8,<html><body><script>" +
                            "document.addCertException(true).then(function(){ location.reload(); }).catch(function(e){ console.error(e); });" +
                            "</script></body></html>";
                    return GeckoResult.fromValue(certExceptionPageUri);
                }
                
                return GeckoSession.NavigationDelegate.super.onLoadError(session, uri, error);
            }
        });

        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(GeckoSession session, String url) {
                BrowserSessionManager.getInstance().setProgress(session, 0);
                GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
                if (current == session) {
                    resetPullRefreshZoomFromNavigation();
                    resetChromeAutoHideScrollTracking();
                    snapChromeOverlayStripVisible(false);
                    ProgressBar progressBar = findViewById(R.id.page_progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                    }
                    // The progress bar becoming visible can change the strip height, so the inset
                    // is rechecked after layout.
                    refreshGeckoInsetIfChromeStripVisible();
                }
            }

            @Override
            public void onProgressChange(GeckoSession session, int progress) {
                BrowserSessionManager.getInstance().setProgress(session, progress);
                GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
                if (current == session) {
                    ProgressBar progressBar = findViewById(R.id.page_progress_bar);
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                }
                // Once loading completes, finish a pending swipe refresh after a short delay.
                if (browserSwipeRefreshPendingStop && browserSwipeRefreshTargetSession == session && progress >= 100) {
                    // Reposting replaces any earlier backup, so the 280 ms delay counts from the
                    // last full-progress report.
                    mainHandler.removeCallbacks(browserSwipeRefreshFinishBackupRunnable);
                    mainHandler.postDelayed(browserSwipeRefreshFinishBackupRunnable, 280);
                }
            }

            @Override
            public void onPageStop(GeckoSession session, boolean success) {
                BrowserSessionManager.getInstance().setProgress(session, 100);
                GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
                if (current == session) {
                    ProgressBar progressBar = findViewById(R.id.page_progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    refreshGeckoInsetIfChromeStripVisible();
                    // The refresh spinner stops only if this session was the refresh target.
                    finishBrowserSwipeRefreshIfPending(session);
                }
                // Failed loads keep the tab's previous thumbnail.
                if (!success) {
                    return;
                }
                // Only the newest stopped session is remembered. The runnable checks later that it
                // is still the current tab and still on screen.
                thumbnailDeferredSession = session;
                tabThumbCaptureHandler.removeCallbacks(deferredThumbnailRunnable);
                tabThumbCaptureHandler.postDelayed(deferredThumbnailRunnable, THUMBNAIL_CAPTURE_DELAY_MS);
            }

            @Override
            public void onSecurityChange(GeckoSession session, GeckoSession.ProgressDelegate.SecurityInformation securityInfo) {
                // Stored for every tab so the icon and certificate dialog are right when the tab
                // is shown later.
                BrowserSessionManager.getInstance().setSecurityInfo(session, securityInfo);
                if (BrowserSessionManager.getInstance().getCurrentSession() == session) {
                    updateSecurityIcon(session);
                }
            }
        });

        // Only choice prompts are handled here. The result is returned at once and completed later
        // by the dialog.
        session.setPromptDelegate(new GeckoSession.PromptDelegate() {
            @Override
            @NonNull
            public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onChoicePrompt(
                    @NonNull GeckoSession session,
                    @NonNull GeckoSession.PromptDelegate.ChoicePrompt prompt) {
                GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
                runOnUiThread(() -> showGeckoChoicePromptDialog(prompt, result));
                return result;
            }
        });

        // Attaches the keychain extension's delegate. The scroll and selection delegates are
        // shared instances, so all tabs report to the same handlers.
        setupKeychainExtension(session);
        session.setScrollDelegate(chromeAutoHideScrollDelegate);
        session.setSelectionActionDelegate(getOrCreateAtlayoSelectionActionDelegate());
    }

    /** Whether a link navigation should be offered as a file download instead of loading. */
    private static boolean shouldInterceptLinkNavigationAsFileDownload(@NonNull GeckoSession.NavigationDelegate.LoadRequest request) {
        // Only link-style loads qualify. Direct navigations, redirects, fragment links and
        // javascript:, mailto:, tel:, blob: or data: targets are excluded; the rest need a user
        // gesture or an http(s) trigger page.
        if (request.isDirectNavigation || request.isRedirect) {
            return false;
        }
        String raw = request.uri;
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        String trimmed = raw.trim();
        if (trimmed.startsWith("#")
                || trimmed.startsWith("javascript:")
                || trimmed.startsWith("mailto:")
                || trimmed.startsWith("tel:")
                || trimmed.startsWith("blob:")
                || trimmed.startsWith("data:")) {
            return false;
        }
        if (request.hasUserGesture) {
            return true;
        }
        String trig = request.triggerUri;
        return trig != null && (trig.startsWith("http://") || trig.startsWith("https://"));
    }

    @Nullable
    private static String effectiveHttpBaseUrlForResolution(@NonNull GeckoSession session, @NonNull GeckoSession.NavigationDelegate.LoadRequest request) {
        // Base for resolving relative links: the tab's stored URL if it is http(s), else the
        // trigger URL, else null.
        String cur = BrowserSessionManager.getInstance().getUrl(session);
        if (cur != null && (cur.startsWith("http://") || cur.startsWith("https://"))) {
            return cur;
        }
        String trig = request.triggerUri;
        if (trig != null && (trig.startsWith("http://") || trig.startsWith("https://"))) {
            return trig;
        }
        return null;
    }

    @Nullable
    private static String resolveToAbsoluteHttpUrl(@Nullable String pageBaseUrl, @Nullable String rawUriFromGecko) {
        if (rawUriFromGecko == null || rawUriFromGecko.isEmpty()) {
            return null;
        }
        String u = rawUriFromGecko.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) {
            return u;
        }
        if (pageBaseUrl == null || pageBaseUrl.isEmpty()) {
            return null;
        }
        try {
            URI base = new URI(pageBaseUrl);
            URI merged = base.resolve(u);
            String ascii = merged.toASCIIString();
            return (ascii.startsWith("http://") || ascii.startsWith("https://")) ? ascii : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks the extension of the decoded last path segment against the list; the query is not
     * part of that segment. "Report.PDF" matches as pdf, while ".htaccess" and "file." do not
     * count.
     */
    private static boolean pathLooksLikeDownloadableFile(@NonNull String absoluteHttpUrl) {
        String name = decodedLastPathSegmentFilename(absoluteHttpUrl);
        if (name == null || name.isEmpty()) {
            return false;
        }
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot >= name.length() - 1) {
            return false;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return DOWNLOADABLE_PATH_EXTENSIONS.contains(ext);
    }

    /**
     * Works out a display name, then downloads at once if the user ticked do-not-ask, otherwise
     * shows the confirm dialog on the UI thread.
     */
    private void offerDownloadForAbsoluteUrl(@NonNull String absoluteHttpUrl,
                                             @Nullable String contentDisposition,
                                             @Nullable String mimeFromResponse) {
        String fileName = resolveDownloadDisplayFileName(absoluteHttpUrl, contentDisposition, mimeFromResponse);

        SharedPreferences profilePrefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        if (profilePrefs.getBoolean("download_do_not_ask", false)) {
            enqueueDownload(absoluteHttpUrl, fileName);
            return;
        }
        runOnUiThread(() -> showDownloadConfirmDialog(absoluteHttpUrl, fileName));
    }

    @Nullable
    private static String primaryMimeTypeStripParams(@Nullable String contentType) {
        if (contentType == null || contentType.isEmpty()) {
            return null;
        }
        String s = contentType.trim();
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi).trim();
        }
        return s.isEmpty() ? null : s;
    }

    @Nullable
    private static String decodedLastPathSegmentFilename(@Nullable String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            Uri parsed = Uri.parse(url);
            String seg = parsed.getLastPathSegment();
            if (seg == null || seg.isEmpty()) {
                return null;
            }
            return Uri.decode(seg);
        } catch (Exception e) {
            return null;
        }
    }

    /** Heuristic: 2 to 16 lowercase letters or digits after the last dot, which is not the first character. */
    private static boolean hasReasonableFilenameExtension(@Nullable String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0 || dot >= fileName.length() - 1) {
            return false;
        }
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        // "a.tar.gz" passes on "gz", "file.x" fails the length check, and "v1.2-beta" fails on the
        // dash.
        return ext.length() >= 2 && ext.length() <= 16 && ext.matches("[a-z0-9]+");
    }

    @NonNull
    private static String resolveDownloadDisplayFileName(
            @Nullable String url,
            @Nullable String contentDisposition,
            @Nullable String mimeType) {
        String mime = primaryMimeTypeStripParams(mimeType);
        if (mime == null || mime.isEmpty()) {
            mime = "application/octet-stream";
        }
        String guessed = URLUtil.guessFileName(url, contentDisposition, mime);
        String pathName = decodedLastPathSegmentFilename(url);
        if (pathName != null) {
            // Keeps only what follows the last slash or backslash, because decoding can leave a
            // separator inside the segment: "a%2Fb.pdf" can end up as "a/b.pdf" and is cut to
            // "b.pdf".
            pathName = pathName.substring(Math.max(pathName.lastIndexOf('/'), pathName.lastIndexOf('\\')) + 1);
        }
        if (pathName != null && hasReasonableFilenameExtension(pathName)) {
            String g = guessed != null ? guessed.toLowerCase(Locale.ROOT) : "";
            if (g.endsWith(".bin") || g.endsWith(".tmp")) {
                return pathName;
            }
        }
        if (guessed != null && !guessed.isEmpty()) {
            return guessed;
        }
        return pathName != null ? pathName : "download";
    }

    /**
     * Targets the preferred folder, creating it when missing, and uses the public Downloads folder
     * if building that destination throws. It then enqueues with DownloadManager and records the
     * download in the local store.
     */
    private void enqueueDownload(String url, String fileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // Respect the user's preferred download directory
            String customPath = getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                    .getString("download_path", "/storage/emulated/0/Download");
            boolean setOk = false;
            try {
                File dir = new File(customPath);
                if (!dir.exists()) dir.mkdirs();
                File targetFile = new File(dir, fileName);
                request.setDestinationUri(Uri.fromFile(targetFile));
                setOk = true;
            } catch (Exception ignored) {}
            if (!setOk) {
                // Fallback to public Downloads dir
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            }

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                dm.enqueue(request);
                Toast.makeText(this, "Downloading " + fileName + "...", Toast.LENGTH_SHORT).show();
                // The download is recorded only after it was handed to DownloadManager.
                BrowserDownloadStore.getInstance(this).addDownload(url, fileName, System.currentTimeMillis());
            }
        } catch (Exception e) {
            // Any exception is logged and shown as a toast with its message.
            Log.e("GeckoAtlayo", "Failed to enqueue download", e);
            Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Wire the in-page clipboard permission bottom sheet. */
    private void setupClipboardPermissionSheetIfNeeded() {
        // Binding happens once. Once the overlay is cached the method returns at once; if a
        // required view is missing nothing is cached, so a later call tries again.
        if (clipboardPermissionOverlay != null) return;

        View overlay = findViewById(R.id.clipboard_permission_overlay);
        View scrim = findViewById(R.id.clipboard_permission_scrim);
        View sheet = findViewById(R.id.clipboard_permission_sheet);
        TextView origin = findViewById(R.id.clipboard_permission_origin);
        Button allow = findViewById(R.id.clipboard_permission_allow);
        Button deny = findViewById(R.id.clipboard_permission_deny);
        // The origin label is optional; the other five views are required.
        if (overlay == null || scrim == null || sheet == null || allow == null || deny == null) {
            return;
        }

        clipboardPermissionOverlay = overlay;
        clipboardPermissionScrim = scrim;
        clipboardPermissionSheet = sheet;
        clipboardPermissionOriginTv = origin;

        scrim.setOnClickListener(v -> finishClipboardPermissionRequest(AllowOrDeny.DENY));
        allow.setOnClickListener(v -> finishClipboardPermissionRequest(AllowOrDeny.ALLOW));
        deny.setOnClickListener(v -> finishClipboardPermissionRequest(AllowOrDeny.DENY));
    }

    @NonNull
    private BasicSelectionActionDelegate getOrCreateAtlayoSelectionActionDelegate() {
        if (atlayoSelectionActionDelegate == null) {
            atlayoSelectionActionDelegate = new BasicSelectionActionDelegate(this) {
                public GeckoResult<AllowOrDeny> onShowClipboardPermissionRequest(
                        GeckoSession session,
                        GeckoSession.SelectionActionDelegate.ClipboardPermission permission) {
                    GeckoResult<AllowOrDeny> result = new GeckoResult<>();
                    // A missing URI becomes empty text, which hides the origin label.
                    String origin = permission.uri != null ? permission.uri : "";
                    runOnUiThread(() -> presentClipboardPermissionSheet(origin, result));
                    return result;
                }

                @Override
                public void onDismissClipboardPermissionRequest(GeckoSession session) {
                    // The sheet is taken down before the base class does its own dismissal.
                    runOnUiThread(() -> dismissClipboardPermissionFromGecko());
                    super.onDismissClipboardPermissionRequest(session);
                }
            };
        }
        return atlayoSelectionActionDelegate;
    }

    /**
     * If the sheet cannot be shown, the request is denied at once, so Gecko is not left waiting.
     */
    private void presentClipboardPermissionSheet(String uri, GeckoResult<AllowOrDeny> result) {
        if (isFinishing()) {
            result.complete(AllowOrDeny.DENY);
            return;
        }
        setupClipboardPermissionSheetIfNeeded();
        if (clipboardPermissionOverlay == null || clipboardPermissionSheet == null) {
            result.complete(AllowOrDeny.DENY);
            return;
        }

        // A request already on screen is denied and hidden before the new one takes its place.
        if (pendingClipboardPermissionResult != null) {
            pendingClipboardPermissionResult.complete(AllowOrDeny.DENY);
            pendingClipboardPermissionResult = null;
            hideClipboardPermissionSheetImmediate();
        }

        pendingClipboardPermissionResult = result;

        String origin = clipboardOriginLabelForDisplay(uri);
        if (clipboardPermissionOriginTv != null) {
            if (origin.isEmpty()) {
                clipboardPermissionOriginTv.setVisibility(View.GONE);
            } else {
                clipboardPermissionOriginTv.setVisibility(View.VISIBLE);
                clipboardPermissionOriginTv.setText(origin);
            }
        }

        clipboardPermissionOverlay.setVisibility(View.VISIBLE);
        clipboardPermissionScrim.setAlpha(0f);
        clipboardPermissionSheet.clearAnimation();
        clipboardPermissionScrim.clearAnimation();
        clipboardPermissionSheet.animate().cancel();

        // Posted so the sheet has a measured height to slide up from; the back callback is enabled
        // only once the slide-in starts.
        clipboardPermissionSheet.post(() -> {
            // If the activity began finishing in between, the pending request is denied here
            // instead.
            if (isFinishing()) {
                GeckoResult<AllowOrDeny> pending = pendingClipboardPermissionResult;
                pendingClipboardPermissionResult = null;
                if (pending != null) {
                    pending.complete(AllowOrDeny.DENY);
                }
                hideClipboardPermissionSheetImmediate();
                return;
            }
            float h = clipboardPermissionSheet.getHeight();
            clipboardPermissionSheet.setTranslationY(h);
            clipboardPermissionSheet.animate()
                    .translationY(0f)
                    .setDuration(280L)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            clipboardPermissionScrim.animate()
                    .alpha(1f)
                    .setDuration(280L)
                    .start();
            clipboardPermissionBackCallback.setEnabled(true);
        });
    }

    private void finishClipboardPermissionRequest(AllowOrDeny value) {
        // The field is cleared before completing, so a listener reacting to the result cannot
        // complete it again.
        GeckoResult<AllowOrDeny> pending = pendingClipboardPermissionResult;
        pendingClipboardPermissionResult = null;
        if (pending != null) {
            pending.complete(value);
        }
        hideClipboardPermissionSheetAnimated();
    }

    /** Dismiss requested by Gecko — cancel pending with DENY. */
    private void dismissClipboardPermissionFromGecko() {
        GeckoResult<AllowOrDeny> pending = pendingClipboardPermissionResult;
        pendingClipboardPermissionResult = null;
        if (pending != null) {
            pending.complete(AllowOrDeny.DENY);
        }
        hideClipboardPermissionSheetImmediate();
    }

    /**
     * Pause and destroy deny any pending request and hide the sheet without animation.
     */
    private void cancelClipboardPermissionSheetForLifecycle() {
        clipboardPermissionBackCallback.setEnabled(false);
        GeckoResult<AllowOrDeny> pending = pendingClipboardPermissionResult;
        pendingClipboardPermissionResult = null;
        if (pending != null) {
            pending.complete(AllowOrDeny.DENY);
        }
        hideClipboardPermissionSheetImmediate();
    }

    private void hideClipboardPermissionSheetImmediate() {
        // Also resets translation and alpha, so the next presentation starts from a known state.
        clipboardPermissionBackCallback.setEnabled(false);
        if (clipboardPermissionOverlay != null) {
            clipboardPermissionOverlay.setVisibility(View.GONE);
        }
        if (clipboardPermissionSheet != null) {
            clipboardPermissionSheet.animate().cancel();
            clipboardPermissionSheet.setTranslationY(0f);
        }
        if (clipboardPermissionScrim != null) {
            clipboardPermissionScrim.animate().cancel();
            clipboardPermissionScrim.setAlpha(0f);
        }
    }

    /**
     * If the overlay is not visible there is nothing to animate, so the sheet resets at once. The
     * slide distance is the sheet height, or 260 dp when it has not been measured.
     */
    private void hideClipboardPermissionSheetAnimated() {
        clipboardPermissionBackCallback.setEnabled(false);
        if (clipboardPermissionOverlay == null
                || clipboardPermissionOverlay.getVisibility() != View.VISIBLE) {
            hideClipboardPermissionSheetImmediate();
            return;
        }
        float travel;
        if (clipboardPermissionSheet != null && clipboardPermissionSheet.getHeight() > 0) {
            travel = clipboardPermissionSheet.getHeight();
        } else {
            travel = 260f * getResources().getDisplayMetrics().density;
        }
        if (clipboardPermissionScrim != null) {
            clipboardPermissionScrim.animate().alpha(0f).setDuration(240L).start();
        }
        if (clipboardPermissionSheet != null) {
            clipboardPermissionSheet.animate()
                    .translationY(travel)
                    .setDuration(260L)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        if (clipboardPermissionOverlay != null) {
                            clipboardPermissionOverlay.setVisibility(View.GONE);
                        }
                        if (clipboardPermissionSheet != null) {
                            clipboardPermissionSheet.setTranslationY(0f);
                        }
                    })
                    .start();
        }
    }

    @NonNull
    private static String clipboardOriginLabelForDisplay(@Nullable String uri) {
        if (uri == null) return "";
        String t = uri.trim();
        if (t.isEmpty()) return "";
        try {
            Uri u = Uri.parse(t);
            String host = u.getHost();
            if (host != null && !host.isEmpty()) {
                return host;
            }
        } catch (Exception ignored) {}
        int max = 96;
        if (t.length() > max) {
            return t.substring(0, max - 3) + "…";
        }
        return t;
    }

    private void copyToClipboard(String label, String text, String message) {
        // The confirmation toast appears only if the clipboard service is available.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the system share sheet for plain text. */
    private void shareText(String text, String chooserTitle) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, chooserTitle));
    }

    @Nullable
    private static String normalizedContextMenuLinkLabel(@Nullable String raw) {
        if (raw == null) return null;
        String t = raw.trim().replaceAll("\\s+", " ");
        return t.isEmpty() ? null : t;
    }

    /**
     * Case-insensitive scheme check after trimming.
     */
    private static boolean looksLikeHttpUrl(@Nullable String s) {
        if (s == null) return false;
        String t = s.trim();
        return t.regionMatches(true, 0, "http://", 0, 7)
                || t.regionMatches(true, 0, "https://", 0, 8);
    }

    private static boolean sameAsLinkUrl(@Nullable String candidate, @Nullable String linkUri) {
        // Case-insensitive and trimmed; an empty candidate never matches.
        if (candidate == null || linkUri == null) return false;
        String c = candidate.trim();
        String u = linkUri.trim();
        return !c.isEmpty() && c.equalsIgnoreCase(u);
    }

    /**
     * Visible link label: prefer DOM text, then tooltip title. Never falls back to {@code linkUri};
     * text or title equal to the link URL yields {@code null}.
     */
    @Nullable
    private static String resolveLinkTextForCopy(@NonNull GeckoSession.ContentDelegate.ContextElement ce) {
        String uri = ce.linkUri != null ? ce.linkUri.trim() : "";
        String fromText = normalizedContextMenuLinkLabel(ce.textContent);
        if (fromText != null && !sameAsLinkUrl(fromText, uri)) {
            return fromText;
        }
        if (ce.title != null) {
            String t = ce.title.trim();
            // Tooltip titles that are themselves http URLs are skipped, even when they differ from
            // the link.
            if (!t.isEmpty() && !sameAsLinkUrl(t, uri) && !looksLikeHttpUrl(t)) {
                return t.replaceAll("\\s+", " ");
            }
        }
        return null;
    }

    @NonNull
    private static String resolveContextMenuLinkHeadline(@NonNull GeckoSession.ContentDelegate.ContextElement ce) {
        String uri = ce.linkUri != null ? ce.linkUri.trim() : "";
        String linkText = resolveLinkTextForCopy(ce);
        if (linkText != null && !linkText.isEmpty()) {
            return linkText;
        }
        if (!uri.isEmpty()) {
            try {
                Uri u = Uri.parse(uri);
                String host = u.getHost();
                if (host != null && !host.isEmpty()) {
                    return host;
                }
            } catch (Exception ignored) {}
            return uri;
        }
        return "";
    }

    private void setContextMenuItemIcon(@NonNull TextView item, int drawableRes) {
        Drawable icon = ContextCompat.getDrawable(this, drawableRes);
        if (icon == null) return;
        // The drawable is mutated before tinting, so the shared system icon is not recoloured
        // elsewhere.
        icon = icon.mutate();
        int size = Math.round(CONTEXT_MENU_ICON_DP * getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        icon.setColorFilter(
                ContextCompat.getColor(this, R.color.browser_icon_tint),
                PorterDuff.Mode.SRC_IN);
        item.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /** Index right after {@code after} in the session list, or -1 when {@code after} is unknown. */
    private int insertIndexAfterSession(@Nullable GeckoSession after) {
        // Gives -1 for a null or unknown session, which createNewTab treats as append.
        if (after == null) return -1;
        int idx = BrowserSessionManager.getInstance().getSessions().indexOf(after);
        return idx >= 0 ? idx + 1 : -1;
    }

    /**
     * Flattens nested groups into selectable leaves, keeping the choices and their labels in
     * parallel lists in the same order, and drops nulls and separators. Group labels prefix their
     * children, so group "Fruit" with item "Apple" yields "Fruit · Apple".
     */
    private static void flattenChoicePromptLeaves(
            @Nullable GeckoSession.PromptDelegate.ChoicePrompt.Choice[] choices,
            String prefix,
            @NonNull ArrayList<GeckoSession.PromptDelegate.ChoicePrompt.Choice> leaves,
            @NonNull ArrayList<String> labels) {
        if (choices == null) return;
        for (GeckoSession.PromptDelegate.ChoicePrompt.Choice c : choices) {
            if (c == null || c.separator) continue;
            if (c.items != null && c.items.length > 0) {
                String nested = c.label != null ? c.label : "";
                if (!prefix.isEmpty()) {
                    // Nested groups chain their prefixes, giving labels like "A · B · item"; an
                    // unlabeled group passes its parent's prefix on unchanged.
                    nested = nested.isEmpty() ? prefix : (prefix + " · " + nested);
                }
                flattenChoicePromptLeaves(c.items, nested, leaves, labels);
            } else {
                leaves.add(c);
                String raw = c.label != null ? c.label : "";
                if (!prefix.isEmpty()) {
                    raw = prefix + " · " + raw;
                }
                labels.add(raw);
            }
        }
    }

    /**
     * Multiple-choice prompts return the ticked leaves on OK; single prompts confirm the tapped
     * leaf. Each way the dialog closes completes the result, and isComplete stops the dismiss
     * listener from answering twice.
     */
    private void showGeckoChoicePromptDialog(
            @NonNull GeckoSession.PromptDelegate.ChoicePrompt prompt,
            @NonNull GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result) {
        if (isFinishing()) {
            result.complete(prompt.dismiss());
            return;
        }
        ArrayList<GeckoSession.PromptDelegate.ChoicePrompt.Choice> leaves = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        flattenChoicePromptLeaves(prompt.choices, "", leaves, labels);
        // A prompt with no selectable leaves is dismissed without showing a dialog.
        if (leaves.isEmpty()) {
            result.complete(prompt.dismiss());
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (prompt.title != null && !prompt.title.isEmpty()) {
            b.setTitle(prompt.title);
        }
        if (prompt.message != null && !prompt.message.isEmpty()) {
            b.setMessage(prompt.message);
        }
        if (prompt.type == GeckoSession.PromptDelegate.ChoicePrompt.Type.MULTIPLE) {
            boolean[] checked = new boolean[leaves.size()];
            for (int i = 0; i < leaves.size(); i++) {
                checked[i] = leaves.get(i).selected;
            }
            // The checked array is updated in place, so OK reads the current ticks.
            b.setMultiChoiceItems(labels.toArray(new CharSequence[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked);
            b.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.complete(prompt.dismiss()));
            b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                ArrayList<GeckoSession.PromptDelegate.ChoicePrompt.Choice> sel = new ArrayList<>();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) sel.add(leaves.get(i));
                }
                result.complete(
                        prompt.confirm(sel.toArray(new GeckoSession.PromptDelegate.ChoicePrompt.Choice[0])));
            });
        } else {
            b.setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                GeckoSession.PromptDelegate.ChoicePrompt.Choice c = leaves.get(which);
                // A disabled option cannot be confirmed, so tapping it dismisses the prompt
                // instead.
                if (c.disabled) {
                    result.complete(prompt.dismiss());
                    return;
                }
                result.complete(prompt.confirm(c));
            });
        }
        // Back or a tap outside dismisses the prompt.
        b.setOnCancelListener(d -> result.complete(prompt.dismiss()));
        AlertDialog choiceDialog = b.create();
        choiceDialog.setOnDismissListener(d -> {
            if (!prompt.isComplete()) {
                result.complete(prompt.dismiss());
            }
        });
        choiceDialog.show();
    }

    /** 撤销关闭标签页所需的状态：关闭前的 URL、在列表中的下标，以及自动补开的替代标签页。 */
    private static final class UndoTabCloseState {
        final String url;
        final int closedIndex;
        final GeckoSession autoReplacementTab;
        UndoTabCloseState(String url, int closedIndex, GeckoSession autoReplacementTab) {
            this.url = url;
            this.closedIndex = closedIndex;
            this.autoReplacementTab = autoReplacementTab;
        }
    }

    /**
     * Lets the context menu code add a labelled row with its action in one call.
     */
    private interface MenuItemBuilder {
        void add(String label, Runnable action);
    }

    /**
     * Builds a custom dialog for a long-pressed link or image: open in a new or background tab,
     * copy the link or its text, and share; images also get save, open and copy-image-link rows.
     */
    private void showContextMenuDialog(GeckoSession session, GeckoSession.ContentDelegate.ContextElement element) {
        // An srcUri alone marks the target as an image, whatever type Gecko reports.
        boolean isImage = element.type == GeckoSession.ContentDelegate.ContextElement.TYPE_IMAGE
                || element.srcUri != null;
        boolean isLink = element.linkUri != null;
        
        if (!isImage && !isLink) return;

        if (getWindow() != null) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                // A haptic tick marks the long press.
                decorView.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_context_menu);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setGravity(android.view.Gravity.CENTER);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout cmHeader = dialog.findViewById(R.id.cm_header);
        android.widget.TextView cmTitle = dialog.findViewById(R.id.cm_title);
        android.widget.TextView cmSubtitle = dialog.findViewById(R.id.cm_subtitle);
        View cmHeaderDivider = dialog.findViewById(R.id.cm_header_divider);
        LinearLayout cmItems = dialog.findViewById(R.id.cm_items);

        // The header with heading, full URL and favicon is shown only for links.
        if (isLink) {
            cmHeader.setVisibility(View.VISIBLE);
            cmHeaderDivider.setVisibility(View.VISIBLE);
            cmTitle.setText(resolveContextMenuLinkHeadline(element));
            cmSubtitle.setText(element.linkUri != null ? element.linkUri : "");
            ImageView contextFav = dialog.findViewById(R.id.cm_favicon);
            cmTitle.setCompoundDrawables(null, null, null, null);
            TabFaviconLoader.load(this, contextFav, element.linkUri);
        }

        // Dividers are plain 1 px views added between groups of rows.
        Runnable addDivider = () -> {
            View divider = new View(this);
            divider.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(0xFFE0E0E0);
            cmItems.addView(divider);
        };

        MenuItemBuilder addItem = (label, action) -> {
            android.widget.TextView item = (android.widget.TextView) getLayoutInflater()
                    .inflate(R.layout.item_context_menu, cmItems, false);
            item.setText(label);
            // Icon chosen by matching the label text
            int iconRes = 0;
            if (label.equals(getString(R.string.atlayo_cm_open_new_tab))) {
                iconRes = android.R.drawable.ic_menu_add;
            } else if (label.equals(getString(R.string.atlayo_cm_open_background))) {
                iconRes = android.R.drawable.ic_menu_recent_history;
            } else if (label.equals(getString(R.string.atlayo_cm_copy_link)) || label.equals(getString(R.string.atlayo_cm_copy_image_link))) {
                iconRes = android.R.drawable.ic_menu_edit;
            } else if (label.equals(getString(R.string.atlayo_cm_copy_link_text))) {
                iconRes = android.R.drawable.ic_menu_sort_alphabetically;
            } else if (label.equals(getString(R.string.atlayo_cm_share_link))) {
                iconRes = android.R.drawable.ic_menu_share;
            } else if (label.equals(getString(R.string.atlayo_cm_save_image))) {
                iconRes = android.R.drawable.ic_menu_save;
            } else if (label.equals(getString(R.string.atlayo_cm_open_image))) {
                iconRes = android.R.drawable.ic_menu_gallery;
            }

            if (iconRes != 0) {
                setContextMenuItemIcon(item, iconRes);
            }

            // The dialog is dismissed before the action runs, so any dialog the action opens is
            // not stacked on this one.
            item.setOnClickListener(v -> {
                dialog.dismiss();
                action.run();
            });
            cmItems.addView(item);
        };

        addItem.add(getString(R.string.atlayo_cm_open_new_tab), () -> {
            // For an image inside a link, both open actions use the link, not the image.
            String url = isLink ? element.linkUri : element.srcUri;
            createNewTab(url, insertIndexAfterSession(session), true, false);
        });
        addItem.add(getString(R.string.atlayo_cm_open_background), () -> {
            String url = isLink ? element.linkUri : element.srcUri;
            createNewTab(url, insertIndexAfterSession(session), false, false);
        });

        addDivider.run();

        // The URL copied and shared: the link when there is one, else the image source.
        String displayLinkUrl = isLink ? element.linkUri : element.srcUri;
        addItem.add(getString(R.string.atlayo_cm_copy_link), () -> {
            copyToClipboard("link", displayLinkUrl, getString(R.string.atlayo_cm_link_copied));
        });

        // For an image without a link, its alt text is offered as the text to copy.
        String linkText = isLink ? resolveLinkTextForCopy(element) : element.altText;
        if (linkText != null && !linkText.isEmpty()) {
            addItem.add(getString(R.string.atlayo_cm_copy_link_text), () -> {
                copyToClipboard("text", linkText, getString(R.string.atlayo_cm_text_copied));
            });
        }

        addItem.add(getString(R.string.atlayo_cm_share_link), () -> {
            shareText(displayLinkUrl, getString(R.string.atlayo_cm_share_link_chooser));
        });

        if (isImage) {
            addDivider.run();
            addItem.add(getString(R.string.atlayo_cm_save_image), () -> {
                offerDownloadForAbsoluteUrl(element.srcUri, null, null);
            });
            addItem.add(getString(R.string.atlayo_cm_open_image), () -> {
                createNewTab(element.srcUri, insertIndexAfterSession(session), true, false);
            });
            addItem.add(getString(R.string.atlayo_cm_copy_image_link), () -> {
                copyToClipboard("link", element.srcUri, getString(R.string.atlayo_cm_image_link_copied));
            });
            // A linked image gets a second share row for the image URL; it reuses the share-link
            // label with a different chooser title.
            if (isLink) {
                addItem.add(getString(R.string.atlayo_cm_share_link), () -> {
                     shareText(element.srcUri, getString(R.string.atlayo_cm_share_image_link_chooser));
                });
            }
        }

        dialog.show();
    }

    /**
     * Bottom dialog showing the file name. Ticking do-not-ask is saved, so
     * offerDownloadForAbsoluteUrl skips this dialog from then on.
     */
    private void showDownloadConfirmDialog(String url, String filename) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_download_confirm);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setGravity(android.view.Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        android.widget.TextView tvFilename = dialog.findViewById(R.id.download_filename);
        android.widget.CheckBox cbDoNotAsk = dialog.findViewById(R.id.download_do_not_ask);
        android.widget.Button btnConfirm = dialog.findViewById(R.id.btn_download_confirm);
        android.widget.Button btnCancel = dialog.findViewById(R.id.btn_download_cancel);

        tvFilename.setText(filename);

        btnConfirm.setOnClickListener(v -> {
            if (cbDoNotAsk.isChecked()) {
                getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                        .edit()
                        .putBoolean("download_do_not_ask", true)
                        .apply();
            }
            dialog.dismiss();
            enqueueDownload(url, filename);
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void dismissTabClosedUndoBar() {
        // Cancels the pending auto-hide before hiding, so it cannot fire after a newer bar is
        // shown.
        if (tabUndoHideRunnable != null) {
            tabUndoHandler.removeCallbacks(tabUndoHideRunnable);
            tabUndoHideRunnable = null;
        }
        if (tabUndoBar != null) {
            tabUndoBar.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the bar's margins so it sits flush; only LinearLayout params are adjusted.
     */
    private void applyTabUndoBarBottomInset() {
        if (tabUndoBar == null) {
            return;
        }
        ViewGroup.LayoutParams lp0 = tabUndoBar.getLayoutParams();
        if (!(lp0 instanceof android.widget.LinearLayout.LayoutParams)) {
            return;
        }
        android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) lp0;
        lp.setMargins(0, 0, 0, 0);
        tabUndoBar.setLayoutParams(lp);
    }

    /**
     * Reopens the closed URL at its old index. If closing the last tab had opened a replacement
     * homepage tab, that replacement is removed along with its per-tab state.
     */
    private void undoCloseTab(UndoTabCloseState st) {
        createNewTab(st.url, st.closedIndex);
        if (st.autoReplacementTab != null) {
            pendingAtlayoCanonicalUri.remove(st.autoReplacementTab);
            atlayoNavEpoch.remove(st.autoReplacementTab);
            pendingChromeNavigateUrl.remove(st.autoReplacementTab);
            sessionCanGoBack.remove(st.autoReplacementTab);
            keychainViewerBackUi.remove(st.autoReplacementTab);
            discardThemeColorState(st.autoReplacementTab);
            BrowserSessionManager.getInstance().removeSession(st.autoReplacementTab);
            tabsAdapter.notifyDataSetChanged();
            updateTabCountBadge();
        }
    }

    /**
     * The recover button is rebound to this close each time, so only the newest close can be
     * undone; the bar hides itself after 5 s.
     */
    private void showTabClosedUndoBar(UndoTabCloseState st) {
        dismissTabClosedUndoBar();
        if (tabUndoBar == null || btnTabUndoRecover == null) {
            return;
        }
        btnTabUndoRecover.setOnClickListener(v -> {
            dismissTabClosedUndoBar();
            undoCloseTab(st);
        });
        applyTabUndoBarBottomInset();
        tabUndoBar.setVisibility(View.VISIBLE);
        tabUndoHideRunnable = () -> {
            tabUndoHideRunnable = null;
            if (tabUndoBar != null) {
                tabUndoBar.setVisibility(View.GONE);
            }
        };
        tabUndoHandler.postDelayed(tabUndoHideRunnable, 5000L);
    }

    /**
     * @param allowAnim when true and the tabs overview is open, fades and shrinks the card before removing.
     */
    private void closeTabViaUser(GeckoSession session, boolean allowAnim) {
        // The index is taken before any animation starts. The finalize step reads it again, since
        // other tabs may close while the animation runs.
        int removedIndexPrecheck = BrowserSessionManager.getInstance().getSessions().indexOf(session);
        // A session that is no longer listed only rebinds the grid, since its card may be stale.
        if (removedIndexPrecheck < 0) {
            tabsAdapter.notifyDataSetChanged();
            return;
        }
        String url = BrowserSessionManager.getInstance().getUrl(session);
        boolean overviewOpen = tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE;
        // Without the overview open, without a grid, or with another close animating, the tab is
        // removed at once.
        if (!allowAnim || !overviewOpen || recyclerTabs == null || tabsOverviewCloseAnimRunning) {
            finalizeCloseTabViaUser(session, url);
            return;
        }
        androidx.recyclerview.widget.RecyclerView.ViewHolder vh =
                recyclerTabs.findViewHolderForAdapterPosition(removedIndexPrecheck);
        // No card on screen for the tab, for example one scrolled out of view, means there is
        // nothing to animate.
        if (vh == null) {
            finalizeCloseTabViaUser(session, url);
            return;
        }
        View v = vh.itemView;
        v.animate().cancel();
        tabsOverviewCloseAnimRunning = true;
        // Transient state keeps RecyclerView from recycling the card while it animates.
        v.setHasTransientState(true);
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.animate()
                .alpha(0f)
                .scaleX(0.88f)
                .scaleY(0.88f)
                .setDuration(TAB_OVERVIEW_CLOSE_FADE_MS)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .withEndAction(() -> {
                    tabsOverviewCloseAnimRunning = false;
                    v.animate().cancel();
                    v.setHasTransientState(false);
                    finalizeCloseTabViaUser(session, url);
                })
                .start();
    }

    /**
     * Removes the session and all its per-tab maps, then opens a homepage tab if none remain, else
     * reselects the manager's current session. The undo bar appears only when the overview is
     * open.
     */
    private void finalizeCloseTabViaUser(GeckoSession session, String url) {
        List<GeckoSession> sessions = BrowserSessionManager.getInstance().getSessions();
        int removedIndex = sessions.indexOf(session);
        if (removedIndex < 0) {
            return;
        }
        // Closing one of several tabs animates that single removal; closing the last tab, which
        // creates a replacement, rebinds the whole grid.
        boolean wasMulti = sessions.size() > 1;
        pendingAtlayoCanonicalUri.remove(session);
        atlayoNavEpoch.remove(session);
        pendingChromeNavigateUrl.remove(session);
        sessionCanGoBack.remove(session);
        keychainViewerBackUi.remove(session);
        discardThemeColorState(session);
        BrowserSessionManager.getInstance().removeSession(session);

        boolean createdReplacement = false;
        GeckoSession autoReplacement = null;
        if (BrowserSessionManager.getInstance().getSessions().isEmpty()) {
            autoReplacement = createNewTab(getBrowserHomepage(), -1);
            createdReplacement = autoReplacement != null;
        } else {
            GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
            if (current != null) {
                // switchTab on the manager's current session puts a live tab on screen in case the
                // removed one was showing.
                switchTab(current);
            }
        }

        if (createdReplacement || !wasMulti) {
            tabsAdapter.notifyDataSetChanged();
        } else {
            tabsAdapter.notifyItemRemoved(removedIndex);
        }
        updateTabCountBadge();
        scheduleMobileWorkspaceCloudSave();
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
            showTabClosedUndoBar(new UndoTabCloseState(url, removedIndex, autoReplacement));
        }
    }

    private void switchTab(GeckoSession session) {
        switchTab(session, null);
    }

    /**
     * Switches to {@code session}, first capturing a preview of the previously shown tab, and then navigates
     * the session to {@code chromeNavigateUrl} when it is not null.
     */
    private void switchTab(GeckoSession session, String chromeNavigateUrl) {
        // Password chips belong to the outgoing page.
        hideNativePasswordSuggestionsNow();
        GeckoSession prior = geckoView != null ? geckoView.getSession() : null;
        if (prior != null && prior != session) {
            // A refresh spinner for the outgoing tab would not finish once that session leaves the
            // view, so it is cancelled.
            cancelBrowserSwipeRefreshUi();
        }
        Runnable apply =
                () -> {
                    if(!isDestroyed()) {
                        applySwitch(session);
                        if (chromeNavigateUrl != null) {
                            navigateIntoSession(session, chromeNavigateUrl);
                        }
                    }
                };
        if (prior != null && prior != session) {
            // The outgoing tab is captured before the view switches. apply runs on success and on
            // failure, so a capture error still completes the switch.
            geckoView.capturePixels().then(bitmap -> {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (bitmap != null) {
                        stashScaledTabPreview(prior, bitmap);
                    }
                    apply.run();
                });
                return null;
            }, e -> {
                runOnUiThread(apply);
                return null;
            });
        } else {
            apply.run();
        }
    }

    /**
     * Resets gesture and chrome state, makes the session current and puts it in the view, then
     * refreshes the URL, security icon, progress bar and system bars from that session's stored
     * state.
     */
    private void applySwitch(GeckoSession session) {
        resetPullRefreshZoomFromNavigation();
        resetChromeAutoHideScrollTracking();
        snapChromeOverlayStripVisible(false);
        BrowserSessionManager.getInstance().setCurrentSession(session);
        geckoView.setSession(session);
        tabsAdapter.notifyDataSetChanged();
        bindChromeUrlToOmnibar(BrowserSessionManager.getInstance().getUrl(session));
        updateSecurityIcon(session);
        android.widget.ProgressBar pageBar = findViewById(R.id.page_progress_bar);
        if (pageBar != null) {
            int progress = BrowserSessionManager.getInstance().getProgress(session);
            // A tab still loading shows its stored progress; 100, or a negative value, hides the
            // bar.
            if (progress >= 0 && progress < 100) {
                pageBar.setVisibility(View.VISIBLE);
                pageBar.setProgress(progress);
            } else {
                pageBar.setVisibility(View.GONE);
            }
        }
        scheduleMobileWorkspaceCloudSave();
        applyBrowserSystemBarsForCurrentSession();
    }

    /**
     * Takes ownership of source: it is recycled unless it becomes the stored preview itself. A
     * 1080 px wide capture is scaled and the original recycled, while a 320 px one is kept as is.
     */
    private void stashScaledTabPreview(GeckoSession targetSession, Bitmap source) {
        if (targetSession == null || source == null || isDestroyed()) {
            if (source != null && !source.isRecycled()) source.recycle();
            return;
        }
        Bitmap prev = scaleCapturedTabPreview(source);
        if (prev == null) {
            if (!source.isRecycled()) source.recycle();
            return;
        }
        if (prev != source && !source.isRecycled()) {
            source.recycle();
        }
        BrowserSessionManager.getInstance().setTabPreview(targetSession, prev);
        // The same preview is also cached for the active workspace, on the background thread.
        schedulePersistCurrentWorkspacePreview(targetSession, prev);
    }

    /**
     * Scales to 360 px wide, keeping the aspect ratio, so 1080 by 2160 becomes 360 by 720;
     * narrower images are returned unchanged.
     */
    private static Bitmap scaleCapturedTabPreview(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) return null;
        final int targetW = 360;
        if (w <= targetW) return bitmap;

        float scale = (float) targetW / w;
        int newH = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), newH, true);
    }

    /**
     * Captures the tab on screen as the overview opens, so its card shows the page as it was just
     * seen.
     */
    private void refreshDisplayedTabThumbnailInGrid() {
        AtlayoGeckoView gv = geckoView;
        if (gv == null || tabsAdapter == null) return;
        GeckoSession s = gv.getSession();
        if (s == null || isDestroyed()) return;

        gv.capturePixels().then(bitmap -> {
            runOnUiThread(() -> {
                if (isDestroyed() || bitmap == null) return;
                stashScaledTabPreview(s, bitmap);
                tabsAdapter.notifyDataSetChanged();
            });
            return null;
        }, e -> null);
    }

    /** Captures a fresh preview of the deferred session once the tabs overview is hidden and it is displayed. */
    private void runDeferredThumbnailCapture() {
        GeckoSession s = thumbnailDeferredSession;
        if (s == null || isDestroyed()) return;
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) return;
        GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
        if (current != s) return;
        if (geckoView == null) return;
        GeckoSession display = geckoView.getSession();
        // Skipped if another session is in the view, since the capture would show the wrong page.
        if (display != s) {
            return;
        }
        geckoView.capturePixels().then(
                bmp -> {
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        if (bmp == null) {
                            return;
                        }
                        stashScaledTabPreview(s, bmp);
                        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
                            tabsAdapter.notifyDataSetChanged();
                        }
                    });
                    return null;
                },
                e -> null
        );
    }

    /**
     * Internal atlayo pages show no icon. Tunnel-certified pages and internal https hosts show the
     * palm icon, other https pages show the lock, and anything else hides the icon. The tunnel
     * check comes before the https check, so it takes precedence.
     */
    private void updateSecurityIcon(GeckoSession session) {
        String url = BrowserSessionManager.getInstance().getUrl(session);
        GeckoSession.ProgressDelegate.SecurityInformation info =
                BrowserSessionManager.getInstance().getSecurityInfo(session);
        boolean atlayoMitm = info != null && info.certificate != null
                && AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(info.certificate, sAtlayoTunnelRootCa);
        if (url != null && url.startsWith("atlayo:")) {
            iconSecurity.setVisibility(View.GONE);
        } else if (atlayoMitm || (url != null && isAtlayoInternalHttpsHost(url))) {
            iconSecurity.setVisibility(View.VISIBLE);
            iconSecurity.setImageResource(R.drawable.ic_notification_palm);
        } else if (url != null && url.startsWith("https://")) {
            iconSecurity.setVisibility(View.VISIBLE);
            iconSecurity.setImageResource(android.R.drawable.ic_secure);
        } else {
            iconSecurity.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the active workspace key and label. Switching to a different key forgets the last
     * applied server revision, so the new workspace's next update is not judged against the old
     * one's revision.
     */
    private void persistMobileWorkspaceMeta(String wsKeyOrEmpty, String labelOrEmpty) {
        SharedPreferences p = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        String prevCanon = p.getString("browser_mobile_workspace_key", "");
        if (prevCanon == null) prevCanon = "";
        String newCanon = wsKeyOrEmpty != null ? wsKeyOrEmpty.trim() : "";
        SharedPreferences.Editor ed =
                p.edit()
                        .putString("browser_mobile_workspace_key", newCanon)
                        .putString("browser_mobile_workspace_label", labelOrEmpty != null ? labelOrEmpty : "");
        if (!prevCanon.equals(newCanon)) {
            lastAppliedRemoteWorkspaceUpdatedAtMs = 0L;
            ed.remove("browser_mobile_workspace_server_rev_ms");
        }
        ed.apply();
    }

    /**
     * Remembers the row's {@code updatedAtMs} as the last applied remote revision and persists it.
     */
    private void rememberMobileWorkspaceServerRevisionFromRow(JSONObject row) {
        if (row == null) return;
        long rev = row.optLong("updatedAtMs", 0L);
        // Zero or negative revisions are ignored.
        if (rev <= 0L) return;
        lastAppliedRemoteWorkspaceUpdatedAtMs = rev;
        getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE).edit()
            .putLong("browser_mobile_workspace_server_rev_ms", rev)
            .apply();
    }

    private static void recycleQuiet(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) bmp.recycle();
    }

    /** Copies live per-tab preview bitmaps on the UI thread for a later write on {@link #workspacePreviewIo}. */
    private List<Pair<String, Bitmap>> copyTabPreviewBitmapsForPersistence() {
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        List<GeckoSession> sessions = sm.getSessions();
        List<Pair<String, Bitmap>> out = new ArrayList<>();
        for (GeckoSession s : sessions) {
            Bitmap b = sm.getTabPreview(s);
            if (b == null || b.isRecycled()) continue;
            try {
                // A copy that runs out of memory is skipped rather than failing the whole
                // snapshot.
                Bitmap cp = b.copy(Bitmap.Config.ARGB_8888, false);
                if (cp != null) {
                    out.add(new Pair<>(sm.getUrl(s), cp));
                }
            } catch (OutOfMemoryError ignored) {
            }
        }
        return out;
    }

    /**
     * Writes the copies under the given workspace key on the preview thread and recycles each one
     * after writing. Without a key or an executor, the copies are recycled at once; this method
     * owns them either way.
     */
    private void queuePersistWorkspaceTabPreviews(final String workspaceKeyOld, final List<Pair<String, Bitmap>> snapshot) {
        if (workspaceKeyOld == null || workspaceKeyOld.isEmpty()) {
            for (Pair<String, Bitmap> p : snapshot) recycleQuiet(p.second);
            return;
        }
        if (workspacePreviewIo == null || snapshot.isEmpty()) {
            for (Pair<String, Bitmap> p : snapshot) recycleQuiet(p.second);
            return;
        }
        final Context app = getApplicationContext();
        workspacePreviewIo.execute(() -> {
            for (Pair<String, Bitmap> p : snapshot) {
                Bitmap bmp = p.second;
                if (bmp == null || bmp.isRecycled()) continue;
                WorkspaceTabPreviewCache.store(app, workspaceKeyOld, p.first, bmp);
                recycleQuiet(bmp);
            }
        });
    }

    /**
     * Loads cached tab previews for the current workspace off-thread into the {@link BrowserSessionManager} preview map.
     */
    private void hydrateWorkspaceTabPreviewsFromCacheAsync() {
        if (workspacePreviewIo == null || isDestroyed()) return;
        final String workspaceKey = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
            .getString("browser_mobile_workspace_key", "");
        if (workspaceKey == null || workspaceKey.isEmpty()) return;
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        // Tab URLs are read on the UI thread; the background job only does cache reads.
        List<Pair<GeckoSession, String>> jobs = new ArrayList<>();
        for (GeckoSession s : sm.getSessions()) {
            jobs.add(new Pair<>(s, sm.getUrl(s)));
        }
        if (jobs.isEmpty()) return;
        final Context app = getApplicationContext();
        workspacePreviewIo.execute(() -> {
            List<Pair<GeckoSession, Bitmap>> loaded = new ArrayList<>();
            for (Pair<GeckoSession, String> job : jobs) {
                Bitmap b = WorkspaceTabPreviewCache.load(app, workspaceKey, job.second);
                if (b != null) loaded.add(new Pair<>(job.first, b));
            }
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    for (Pair<GeckoSession, Bitmap> p : loaded) recycleQuiet(p.second);
                    return;
                }
                // Tabs closed while the cache was read have their bitmaps recycled instead of
                // attached.
                List<GeckoSession> current = BrowserSessionManager.getInstance().getSessions();
                for (Pair<GeckoSession, Bitmap> p : loaded) {
                    if (current.contains(p.first)) {
                        BrowserSessionManager.getInstance().setTabPreview(p.first, p.second);
                    } else {
                        recycleQuiet(p.second);
                    }
                }
                if (tabsAdapter != null) tabsAdapter.notifyDataSetChanged();
            });
        });
    }

    /** Before swapping the workspace key and tab list: copy bitmaps, persist meta prefs, apply new tab state, then async write. */
    private void persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(String newKey, String newLabel, JSONObject stateJson) {
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
        String wsOld = prefs.getString("browser_mobile_workspace_key", "");
        if (wsOld == null) wsOld = "";
        // Order matters: previews are copied before the tab list is replaced, and the old key is
        // read before the meta changes, so they are filed under the outgoing workspace.
        List<Pair<String, Bitmap>> snapshot = copyTabPreviewBitmapsForPersistence();
        persistMobileWorkspaceMeta(newKey, newLabel);
        applyMobileWorkspaceState(stateJson);
        if (!wsOld.isEmpty()) {
            queuePersistWorkspaceTabPreviews(wsOld, snapshot);
        } else {
            for (Pair<String, Bitmap> p : snapshot) recycleQuiet(p.second);
        }
    }

    /** Persists a copy of the given tab thumbnail for the active workspace key. */
    private void schedulePersistCurrentWorkspacePreview(GeckoSession session, Bitmap bmp) {
        String workspaceKey = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
            .getString("browser_mobile_workspace_key", "");
        // Only cached when a workspace is active and the executor is still running.
        if (workspaceKey == null || workspaceKey.isEmpty() || workspacePreviewIo == null
            || session == null || bmp == null || bmp.isRecycled()) {
            return;
        }
        String url = BrowserSessionManager.getInstance().getUrl(session);
        final Bitmap snap;
        try {
            snap = bmp.copy(Bitmap.Config.ARGB_8888, false);
        } catch (OutOfMemoryError e) {
            return;
        }
        if (snap == null) return;
        final Context app = getApplicationContext();
        workspacePreviewIo.execute(() -> {
            WorkspaceTabPreviewCache.store(app, workspaceKey, url, snap);
            recycleQuiet(snap);
        });
    }

    private boolean shouldSuppressWorkspaceCloudPush() {
        // Compares against elapsed realtime, which is not affected by wall-clock changes.
        return SystemClock.elapsedRealtime() < suppressWorkspaceCloudPushUntilElapsedMs;
    }

    /**
     * Debounces cloud saves; each call restarts the timer. Nothing is scheduled while saves are
     * off, for guests, or without a workspace key.
     */
    private void scheduleMobileWorkspaceCloudSave() {
        if (!mobileWorkspaceCloudSaveEnabled) return;
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) return;
        if (isFinishing()) return;
        String workspaceId = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
            .getString("browser_mobile_workspace_key", "");
        if (workspaceId == null || workspaceId.isEmpty()) return;
        /* Delay by at least 900 ms, or by the remaining suppress window if it is longer. */
        long delay = 900L;
        // With a 5 s suppression and 1.2 s left the delay is 1200 ms; with 0.3 s left the 900 ms
        // floor applies.
        if (shouldSuppressWorkspaceCloudPush()) {
            long rem = suppressWorkspaceCloudPushUntilElapsedMs - SystemClock.elapsedRealtime();
            delay = Math.max(900L, rem);
        }
        mainHandler.removeCallbacks(mobileWorkspaceSaveRunnable);
        mainHandler.postDelayed(mobileWorkspaceSaveRunnable, delay);
    }

    /**
     * Emits the current workspace snapshot to the cloud immediately, bypassing the debounce
     * used by {@link #scheduleMobileWorkspaceCloudSave()}.
     */
    private void flushMobileWorkspaceCloudSave() {
        // Nothing is sent before bootstrap ends, so temporary local tabs cannot overwrite a cloud
        // workspace.
        if (!mobileWorkspaceBootstrapDone) return;
        if (!mobileWorkspaceCloudSaveEnabled) return;
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) return;
        if (isFinishing()) return;
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
        String workspaceId = prefs.getString("browser_mobile_workspace_key", "");
        if (workspaceId.isEmpty()) return;
        String label = prefs.getString("browser_mobile_workspace_label", "");
        // An empty label is sent as the localised default workspace name.
        if (label.isEmpty()) label = getString(R.string.browser_workspace_default);
        JSONObject state = serializeMobileWorkspaceState();
        BrowserSocketCoordinator.get(this).emitSaveBrowserWorkspace(workspaceId, label, state);
    }

    /** Build workspace state JSON from current open tabs (for cloud sync). */
    private JSONObject serializeMobileWorkspaceState() {
        JSONObject out = new JSONObject();
        JSONArray tabs = new JSONArray();
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        List<GeckoSession> sessions = sm.getSessions();
        // The same 40-tab cap as the local snapshot. The favicon field is sent empty.
        int safeCount = Math.min(sessions.size(), 40);
        try {
            for (int i = 0; i < safeCount; i++) {
                GeckoSession s = sessions.get(i);
                JSONObject tab = new JSONObject();
                String url = sm.getUrl(s);
                tab.put("url", url != null ? url : "");
                tab.put("pageTitle", sm.getTitle(s));
                tab.put("lastResolvedFavicon", "");
                tabs.put(tab);
            }
            GeckoSession cur = sm.getCurrentSession();
            int activeIndex = 0;
            if (cur != null) {
                int idx = sessions.indexOf(cur);
                if (idx >= 0) activeIndex = idx;
            }
            // Keeps the active index inside the saved tabs, so tab 45 of 50 is sent as 39.
            if (safeCount > 0 && activeIndex >= safeCount) activeIndex = safeCount - 1;
            out.put("tabs", tabs);
            out.put("activeIndex", activeIndex);
        } catch (Exception e) {
            Log.w("GeckoAtlayo", "serializeMobileWorkspaceState failed", e);
        }
        return out;
    }

    /**
     * Removes every open session without the "Tab closed" undo bar, clearing per-session state.
     * Used when swapping workspaces.
     */
    private void closeAllTabsSilentlyForWorkspaceSwitch() {
        dismissTabClosedUndoBar();
        for (GeckoSession s : new ArrayList<>(BrowserSessionManager.getInstance().getSessions())) {
            pendingAtlayoCanonicalUri.remove(s);
            atlayoNavEpoch.remove(s);
            pendingChromeNavigateUrl.remove(s);
            sessionCanGoBack.remove(s);
            keychainViewerBackUi.remove(s);
            discardThemeColorState(s);
            BrowserSessionManager.getInstance().removeSession(s);
        }
    }

    private String normalizedWorkspaceExportUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return getBrowserHomepage();
        raw = raw.trim();
        if (raw.matches("(?i)about:blank") || raw.matches("(?i)about:srcdoc.*")) {
            return getBrowserHomepage();
        }
        if (raw.matches("(?i)https?://.*") || raw.matches("(?i)atlayo://.*")) {
            return raw;
        }
        return getBrowserHomepage();
    }

    /**
     * Compares len entries starting at ai in a and bi in b; a length of 0 always matches.
     */
    private static boolean workspaceTabUrlsRegionMatch(List<String> a, int ai, List<String> b, int bi, int len) {
        for (int k = 0; k < len; k++) {
            if (!a.get(ai + k).equals(b.get(bi + k))) return false;
        }
        return true;
    }

    /**
     * Like a user close but with no undo bar or animation. It reselects only if the removed tab
     * was current, and opens a homepage tab if none remain.
     */
    private void removeSessionForRemoteWorkspaceSync(GeckoSession session) {
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        if (sm.getSessions().indexOf(session) < 0) return;
        boolean wasCurrent = sm.getCurrentSession() == session;
        pendingAtlayoCanonicalUri.remove(session);
        atlayoNavEpoch.remove(session);
        pendingChromeNavigateUrl.remove(session);
        sessionCanGoBack.remove(session);
        keychainViewerBackUi.remove(session);
        discardThemeColorState(session);
        sm.removeSession(session);
        List<GeckoSession> rest = sm.getSessions();
        if (rest.isEmpty()) {
            createNewTab(getBrowserHomepage());
        } else if (wasCurrent) {
            GeckoSession newCur = sm.getCurrentSession();
            if (newCur != null) switchTab(newCur);
        }
        tabsAdapter.notifyDataSetChanged();
        updateTabCountBadge();
    }

    private void activateWorkspaceTabAtIndex(int index) {
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        List<GeckoSession> sessions = sm.getSessions();
        if (sessions.isEmpty()) return;
        // Clamped into range, so index 9 with 4 tabs selects index 3.
        int idx = Math.max(0, Math.min(index, sessions.size() - 1));
        GeckoSession s = sessions.get(idx);
        sm.setCurrentSession(s);
        switchTab(s);
    }

    /**
     * Reselects the first tab whose normalised URL equals the one that was active before the
     * rebuild, else the old index clamped into range.
     */
    private void activateWorkspaceTabPreservingLocalFocus(String preferredUri, int fallbackIdx) {
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        List<GeckoSession> sessions = sm.getSessions();
        if (sessions.isEmpty()) return;
        if (preferredUri != null) {
            for (int j = 0; j < sessions.size(); j++) {
                String su = normalizedWorkspaceExportUrl(sm.getUrl(sessions.get(j)));
                if (preferredUri.equals(su)) {
                    activateWorkspaceTabAtIndex(j);
                    return;
                }
            }
        }
        activateWorkspaceTabAtIndex(Math.max(0, Math.min(fallbackIdx, sessions.size() - 1)));
    }

    /**
     * @return true if {@code data} was fully reconciled via targeted session updates (no full teardown).
     */
    private boolean tryApplyMobileWorkspaceStateIncremental(JSONObject data) {
        if (data == null) return false;
        JSONArray tabs = data.optJSONArray("tabs");
        // The tabs field may arrive as a JSON array or a Java List; any other shape returns false
        // so the caller does a full rebuild.
        if (tabs == null) {
            Object rawTabs = data.opt("tabs");
            if (rawTabs instanceof List) {
                try { tabs = new JSONArray((Collection<?>) rawTabs); } catch (Exception ignored) {}
            }
        }
        if (tabs == null || tabs.length() == 0) return false;

        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        List<GeckoSession> sessions = new ArrayList<>(sm.getSessions());
        List<String> newUrls = new ArrayList<>();
        List<String> newTitles = new ArrayList<>();
        // Same 40-tab cap. URLs are normalised like the local ones, so about:blank on either side
        // compares equal to the homepage.
        int n = Math.min(tabs.length(), 40);
        for (int i = 0; i < n; i++) {
            JSONObject tab = tabs.optJSONObject(i);
            if (tab == null) {
                Object o = tabs.opt(i);
                if (o instanceof Map) {
                    try { tab = new JSONObject((Map<?, ?>) o); } catch (Exception ignored) {}
                }
            }
            newUrls.add(normalizedWorkspaceExportUrl(tab != null ? tab.optString("url", "") : ""));
            newTitles.add(tab != null ? tab.optString("pageTitle", "") : "");
        }

        List<String> oldUrls = new ArrayList<>();
        for (GeckoSession gs : sessions) {
            oldUrls.add(normalizedWorkspaceExportUrl(sm.getUrl(gs)));
        }

        int no = oldUrls.size();
        int nn = newUrls.size();

        // With equal counts, at most one differing position is navigated in place; two or more
        // differences return false and force a full rebuild.
        if (nn == no) {
            List<Integer> diffs = new ArrayList<>();
            for (int i = 0; i < nn; i++) {
                if (!oldUrls.get(i).equals(newUrls.get(i))) diffs.add(i);
            }
            if (diffs.size() > 1) return false;
            // No URL changed, so only non-empty titles are copied onto the existing tabs.
            if (diffs.isEmpty()) {
                for (int i = 0; i < nn; i++) {
                    String t = newTitles.get(i);
                    if (t != null && !t.isEmpty()) sm.setTitle(sessions.get(i), t);
                }
                tabsAdapter.notifyDataSetChanged();
                updateTabCountBadge();
                hydrateWorkspaceTabPreviewsFromCacheAsync();
                return true;
            }
            int idx = diffs.get(0);
            GeckoSession target = sessions.get(idx);
            String nu = newUrls.get(idx);
            navigateIntoSession(target, nu);
            String t = newTitles.get(idx);
            if (t != null && !t.isEmpty()) sm.setTitle(target, t);
            for (int i = 0; i < nn; i++) {
                if (i == idx) continue;
                String tt = newTitles.get(i);
                if (tt != null && !tt.isEmpty()) sm.setTitle(sessions.get(i), tt);
            }
            tabsAdapter.notifyDataSetChanged();
            updateTabCountBadge();
            hydrateWorkspaceTabPreviewsFromCacheAsync();
            return true;
        }

        // One more remote tab: find the first k where the prefix before k and the shifted suffix
        // both match. Old [A,B,C] and new [A,X,B,C] give k = 1, and X is added there without being
        // selected.
        if (nn == no + 1) {
            int insertAt = -1;
            for (int k = 0; k < nn; k++) {
                if (!workspaceTabUrlsRegionMatch(oldUrls, 0, newUrls, 0, k)) continue;
                if (!workspaceTabUrlsRegionMatch(oldUrls, k, newUrls, k + 1, no - k)) continue;
                insertAt = k;
                break;
            }
            if (insertAt < 0) return false;
            String nu = newUrls.get(insertAt);
            String tt = newTitles.get(insertAt);
            GeckoSession ns = createNewTab(nu, insertAt, false, false);
            if (tt != null && !tt.isEmpty()) sm.setTitle(ns, tt);
            hydrateWorkspaceTabPreviewsFromCacheAsync();
            return true;
        }

        // One fewer remote tab: find the first k where the old list without index k equals the new
        // one. Old [A,B,C] and new [A,C] remove B.
        if (nn == no - 1 && no >= 1) {
            int removeAt = -1;
            for (int k = 0; k < no; k++) {
                if (!workspaceTabUrlsRegionMatch(oldUrls, 0, newUrls, 0, k)) continue;
                if (!workspaceTabUrlsRegionMatch(oldUrls, k + 1, newUrls, k, no - k - 1)) continue;
                removeAt = k;
                break;
            }
            if (removeAt < 0) return false;
            removeSessionForRemoteWorkspaceSync(sessions.get(removeAt));
            hydrateWorkspaceTabPreviewsFromCacheAsync();
            return true;
        }

        return false;
    }

    private void applyMobileWorkspaceState(JSONObject data) {
        applyMobileWorkspaceState(data, false);
    }

    /**
     * @param preserveLocalActiveTab When true, try an incremental apply first and keep the same logical session
     *                               active by URL when possible.
     */
    private void applyMobileWorkspaceState(JSONObject data, boolean preserveLocalActiveTab) {
        if (preserveLocalActiveTab && tryApplyMobileWorkspaceStateIncremental(data)) {
            return;
        }
        // The anchor keeps the active tab's URL and index from before the teardown.
        String anchorUrl = null;
        int anchorIdx = 0;
        if (preserveLocalActiveTab) {
            BrowserSessionManager smAnchor = BrowserSessionManager.getInstance();
            GeckoSession anchor = smAnchor.getCurrentSession();
            if (anchor != null) {
                anchorUrl = normalizedWorkspaceExportUrl(smAnchor.getUrl(anchor));
                anchorIdx = Math.max(smAnchor.getSessions().indexOf(anchor), 0);
            }
        }
        closeAllTabsSilentlyForWorkspaceSwitch();
        JSONArray tabs = null;
        if (data != null) {
            tabs = data.optJSONArray("tabs");
            // Besides arrays and Lists, tabs may arrive as JSON text, which is parsed here.
            if (tabs == null) {
                Object rawTabs = data.opt("tabs");
                if (rawTabs instanceof String) {
                    try {
                        String tabsJsonString = ((String) rawTabs).trim();
                        if (!tabsJsonString.isEmpty()) {
                            tabs = new JSONArray(tabsJsonString);
                        }
                    } catch (Exception ignored) {}
                }
                if (tabs == null && rawTabs instanceof List) {
                    try {
                        tabs = new JSONArray((List<?>) rawTabs);
                    } catch (Exception ignored) {}
                }
            }
        }
        // Defaults to 0 when the field is missing.
        int activeIndex = data != null ? data.optInt("activeIndex", 0) : 0;

        // Missing or empty tabs leave a single homepage tab.
        if (tabs == null || tabs.length() == 0) {
            createNewTab(getBrowserHomepage());
            tabsAdapter.notifyDataSetChanged();
            updateTabCountBadge();
            hydrateWorkspaceTabPreviewsFromCacheAsync();
            return;
        }

        int safeCount = Math.min(tabs.length(), 40);
        // Clamped into range, so activeIndex 10 with 4 tabs selects tab 3 and a negative one
        // selects tab 0.
        int boundedActive = Math.max(0, Math.min(activeIndex, safeCount - 1));
        for (int i = 0; i < safeCount; i++) {
            JSONObject tab = tabs.optJSONObject(i);
            if (tab == null) {
                Object rawTab = tabs.opt(i);
                if (rawTab instanceof Map) {
                    try { tab = new JSONObject((Map<?, ?>) rawTab); } catch (Exception ignored) {}
                }
            }
            String url = tab != null ? tab.optString("url", "") : "";
            if (url.isEmpty()) url = getBrowserHomepage();
            String pageTitle = tab != null ? tab.optString("pageTitle", "") : "";

            // Without preserve, the active tab is selected while building. With it, no tab is
            // selected until the anchor lookup afterwards.
            GeckoSession s = createNewTab(url, -1, !preserveLocalActiveTab && i == boundedActive, false);
            if (pageTitle != null && !pageTitle.isEmpty()) {
                BrowserSessionManager.getInstance().setTitle(s, pageTitle);
            }
        }
        tabsAdapter.notifyDataSetChanged();
        updateTabCountBadge();

        if (preserveLocalActiveTab) {
            activateWorkspaceTabPreservingLocalFocus(anchorUrl, anchorIdx);
        }
        hydrateWorkspaceTabPreviewsFromCacheAsync();
    }

    /**
     * Ends bootstrap in local mode by replacing the current tabs with the local snapshot or the
     * homepage. For signed-in users, cloud saves stay off for 90 s, so a later reply can still
     * apply a cloud workspace before local tabs are pushed.
     */
    private void finishMobileWorkspaceBootstrapLocalFallback() {
        // Runs once: the timeout, a failed reply and the dialog cancels all lead here.
        if (mobileWorkspaceBootstrapDone || isFinishing()) return;
        mobileWorkspaceBootstrapTimedOut = true;
        mobileWorkspaceBootstrapDone = true;
        mainHandler.removeCallbacks(mobileWorkspaceBootstrapTimeoutRunnable);
        closeAllTabsSilentlyForWorkspaceSwitch();
        if (!restoreSavedTabsIfEnabled()) {
            createNewTab(getBrowserHomepage());
        } else {
            GeckoSession cur = BrowserSessionManager.getInstance().getCurrentSession();
            if (cur != null) switchTab(cur);
        }
        tabsAdapter.notifyDataSetChanged();
        updateTabCountBadge();
        updateWorkspaceSwitcherUi();
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) {
            mobileWorkspaceCloudSaveEnabled = true;
            return;
        }
        mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
        mainHandler.postDelayed(mobileWorkspaceCloudSaveUnlockRunnable, 90000L);
    }

    /**
     * Applies the current workspace from a fresh list only when its updatedAtMs is newer than both
     * the in-memory and stored revisions. 1500 against max(1200, 1400) applies; 1400 does not.
     */
    private void maybeApplyCurrentWorkspaceFromFreshWorkspacesList(boolean parsedOk) {
        if (!parsedOk || isFinishing() || !mobileWorkspaceBootstrapDone || mobileWorkspaceRows.isEmpty()) {
            return;
        }
        SharedPreferences p = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
        String cur = p.getString("browser_mobile_workspace_key", "");
        if (cur == null || cur.isEmpty()) {
            return;
        }
        JSONObject row = BrowserMobileWorkspace.findByWorkspaceKey(mobileWorkspaceRows, cur);
        if (row == null) {
            return;
        }
        long updatedAt = row.optLong("updatedAtMs", 0L);
        if (updatedAt <= 0L) {
            return;
        }
        long localRev = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
                .getLong("browser_mobile_workspace_server_rev_ms", 0L);
        if (updatedAt <= Math.max(lastAppliedRemoteWorkspaceUpdatedAtMs, localRev)) {
            return;
        }
        JSONObject state = BrowserMobileWorkspace.workspaceStateFromRow(row);
        if (state == null) {
            return;
        }
        String lab = row.optString("label", "").trim();
        if (!lab.isEmpty()) {
            p.edit().putString("browser_mobile_workspace_label", lab).apply();
        }
        rememberMobileWorkspaceServerRevisionFromRow(row);
        // Pushes are delayed at least 5 s so the state just applied is not echoed straight back.
        suppressWorkspaceCloudPushUntilElapsedMs = SystemClock.elapsedRealtime() + 5000L;
        mobileWorkspaceCloudSaveEnabled = true;
        mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
        // Incremental apply, keeping the same logical tab active where possible.
        applyMobileWorkspaceState(state, true);
        scheduleMobileWorkspaceCloudSave();
    }

    /**
     * Handles each workspace list reply. During bootstrap it picks, creates or falls back; after a
     * timeout it may still adopt a cloud workspace once; later replies only refresh the current
     * workspace when the server copy is newer.
     */
    private void handleBrowserWorkspacesResponseOnUi(JSONObject json) {
        boolean ok = json != null && json.optBoolean("success", false);
        // The rows are replaced even for a failed reply, which then yields whatever the parser
        // returns.
        mobileWorkspaceRows.clear();
        mobileWorkspaceRows.addAll(BrowserMobileWorkspace.parseWorkspacesListFromResponse(json));
        if (!mobileWorkspaceBootstrapDone) {
            mainHandler.removeCallbacks(mobileWorkspaceBootstrapTimeoutRunnable);
            if (!ok) {
                finishMobileWorkspaceBootstrapLocalFallback();
                return;
            }
            // A signed-in user with no workspaces is asked to create the first one.
            if (mobileWorkspaceRows.isEmpty()) {
                showCreateFirstMobileWorkspaceDialog();
                return;
            }
            SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
            String preferred = prefs.getString("browser_mobile_workspace_key", "");
            // The pick is resolved from the stored key; null means the user has to choose.
            JSONObject pick = BrowserMobileWorkspace.resolveWorkspaceRowForBootstrap(mobileWorkspaceRows, preferred);
            if (pick != null) {
                rememberMobileWorkspaceServerRevisionFromRow(pick);
                mobileWorkspaceBootstrapDone = true;
                mobileWorkspaceCloudTabsApplied = true;
                mobileWorkspaceBootstrapTimedOut = false;
                mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                mobileWorkspaceCloudSaveEnabled = true;
                persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(
                        pick.optString("workspaceKey", ""),
                        pick.optString("label", ""),
                        BrowserMobileWorkspace.workspaceStateFromRow(pick)
                );
                updateWorkspaceSwitcherUi();
                scheduleMobileWorkspaceCloudSave();
            } else {
                showPickMobileWorkspaceDialog();
            }
            return;
        }
        // A late reply after a local fallback gets one chance to apply a cloud workspace or ask
        // the user.
        if (ok && mobileWorkspaceBootstrapTimedOut && !mobileWorkspaceCloudTabsApplied) {
            SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
            String preferred = prefs.getString("browser_mobile_workspace_key", "");
            JSONObject pick = BrowserMobileWorkspace.resolveWorkspaceRowForBootstrap(mobileWorkspaceRows, preferred);
            if (pick != null) {
                rememberMobileWorkspaceServerRevisionFromRow(pick);
                mobileWorkspaceBootstrapTimedOut = false;
                mobileWorkspaceCloudTabsApplied = true;
                mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                mobileWorkspaceCloudSaveEnabled = true;
                persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(
                        pick.optString("workspaceKey", ""),
                        pick.optString("label", ""),
                        BrowserMobileWorkspace.workspaceStateFromRow(pick)
                );
                scheduleMobileWorkspaceCloudSave();
            } else if (mobileWorkspaceRows.isEmpty()) {
                mobileWorkspaceBootstrapTimedOut = false;
                showCreateFirstMobileWorkspaceDialog();
            } else {
                mobileWorkspaceBootstrapTimedOut = false;
                showPickMobileWorkspaceDialog();
            }
        }
        // Once bootstrap is done and rows exist, the current workspace may be refreshed from the
        // list before the UI updates.
        if (!BrowserSocketCoordinator.get(this).getSub().isEmpty()
                && mobileWorkspaceBootstrapDone && !mobileWorkspaceRows.isEmpty()) {
            maybeApplyCurrentWorkspaceFromFreshWorkspacesList(ok);
            updateWorkspaceSwitcherUi();
            refreshTabsWorkspaceSheetIfOpen();
            return;
        }
        updateWorkspaceSwitcherUi();
        refreshTabsWorkspaceSheetIfOpen();
    }

    /**
     * Creating the workspace adopts the current local tabs: their previews are filed under the new
     * key and their state is uploaded. Cancelling falls back to local tabs.
     */
    private void showCreateFirstMobileWorkspaceDialog() {
        if (isFinishing()) {
            return;
        }
        EditText edit = new EditText(this);
        edit.setHint(R.string.browser_workspace_name_hint);
        edit.setText(BrowserMobileWorkspace.defaultDeviceLabel());
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        edit.setPadding(pad, pad / 2, pad, pad / 2);
        new AlertDialog.Builder(this)
                .setTitle(R.string.browser_workspace_create_title)
                .setMessage(R.string.browser_workspace_create_message)
                .setView(edit)
                .setPositiveButton(R.string.browser_workspace_create_confirm, (d, w) -> {
                    String label = edit.getText().toString().trim();
                    if (label.isEmpty()) {
                        label = BrowserMobileWorkspace.defaultDeviceLabel();
                    }
                    mobileWorkspaceBootstrapDone = true;
                    mobileWorkspaceCloudTabsApplied = true;
                    mobileWorkspaceBootstrapTimedOut = false;
                    mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                    mobileWorkspaceCloudSaveEnabled = true;
                    String key = BrowserMobileWorkspace.generateWorkspaceKey();
                    List<Pair<String, Bitmap>> inheritPreviews = copyTabPreviewBitmapsForPersistence();
                    persistMobileWorkspaceMeta(key, label);
                    queuePersistWorkspaceTabPreviews(key, inheritPreviews);
                    hydrateWorkspaceTabPreviewsFromCacheAsync();
                    BrowserSocketCoordinator.get(this).emitSaveBrowserWorkspace(key, label, serializeMobileWorkspaceState());
                    updateWorkspaceSwitcherUi();
                    scheduleMobileWorkspaceCloudSave();
                })
                .setNegativeButton(R.string.browser_workspace_cancel, (d, w) -> finishMobileWorkspaceBootstrapLocalFallback())
                .setOnCancelListener(dialog -> finishMobileWorkspaceBootstrapLocalFallback())
                .show();
    }

    /**
     * Lists workspaces by label, falling back to the key and then a default name, with a final
     * entry for staying local; index n is that extra entry.
     */
    private void showPickMobileWorkspaceDialog() {
        if (isFinishing()) {
            return;
        }
        int n = mobileWorkspaceRows.size();
        String[] items = new String[n + 1];
        for (int i = 0; i < n; i++) {
            JSONObject row = mobileWorkspaceRows.get(i);
            String label = row.optString("label", "").trim();
            String k = row.optString("workspaceKey", "").trim();
            if (label.isEmpty()) {
                label = k;
            }
            if (label.isEmpty()) {
                label = getString(R.string.browser_workspace_default);
            }
            items[i] = label;
        }
        items[n] = getString(R.string.browser_workspace_skip_local);
        CharSequence title = TextUtils.concat(
                getText(R.string.browser_workspace_choose_title),
                "\n\n",
                getText(R.string.browser_workspace_choose_message)
        );
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, (d, which) -> {
                    if (which == n) {
                        finishMobileWorkspaceBootstrapLocalFallback();
                        return;
                    }
                    JSONObject row = mobileWorkspaceRows.get(which);
                    rememberMobileWorkspaceServerRevisionFromRow(row);
                    mobileWorkspaceBootstrapDone = true;
                    mobileWorkspaceCloudTabsApplied = true;
                    mobileWorkspaceBootstrapTimedOut = false;
                    mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                    mobileWorkspaceCloudSaveEnabled = true;
                    persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(
                            row.optString("workspaceKey", ""),
                            row.optString("label", ""),
                            BrowserMobileWorkspace.workspaceStateFromRow(row)
                    );
                    updateWorkspaceSwitcherUi();
                    scheduleMobileWorkspaceCloudSave();
                })
                .setOnCancelListener(dialog -> finishMobileWorkspaceBootstrapLocalFallback())
                .show();
    }

    private void updateWorkspaceSwitcherUi() {
        // Guests see no workspace controls.
        boolean wsHidden = BrowserSocketCoordinator.get(this).getSub().isEmpty();
        if (tabsBottomWorkspaces != null) {
            tabsBottomWorkspaces.setVisibility(wsHidden ? View.GONE : View.VISIBLE);
        }
        if (workspaceSwitcher != null && !wsHidden) {
            SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
            String label = prefs.getString("browser_mobile_workspace_label", "");
            if (label.isEmpty()) {
                label = getString(R.string.browser_workspace_default);
            }
            workspaceSwitcher.setText(getString(R.string.browser_workspace_chip_format, label));
        }
        applyTabsOverviewToolbarChrome();
    }

    /**
     * Fills the inflated switcher with one row per workspace, rebuilding the list on every call.
     * The current workspace's label is bold, and each row shows its saved tab count.
     */
    private void bindMobileWorkspaceSwitcherContent(
            View root, int viewportW, MobileWorkspaceSheetCallbacks cb) {
        LinearLayout popupWorkspacePanel = root.findViewById(R.id.workspace_popup_panel);
        TextView popupWorkspaceSelectedTitle = root.findViewById(R.id.workspace_popup_selected_title);
        LinearLayout popupWorkspaceNewCard = root.findViewById(R.id.workspace_popup_new_card);
        LinearLayout popupWorkspaceList = root.findViewById(R.id.workspace_popup_workspace_list);
        if (popupWorkspacePanel == null || popupWorkspaceSelectedTitle == null || popupWorkspaceNewCard == null
                || popupWorkspaceList == null) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
        String selected = prefs.getString("browser_mobile_workspace_label", "");
        if (selected.isEmpty()) {
            selected = getString(R.string.browser_workspace_default);
        }
        popupWorkspaceSelectedTitle.setText(selected);
        String currentKey = prefs.getString("browser_mobile_workspace_key", "");

        float density = getResources().getDisplayMetrics().density;
        int rowHorizontalPx = Math.round(20 * density);
        int rowVerticalPx = Math.round(12 * density);

        TypedValue selectableOut = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableOut, true);

        popupWorkspaceList.removeAllViews();
        int countSlotPx = Math.round(26 * density);
        int badgeHeightPx = Math.round(28 * density);
        int countBadgePadPx = Math.round(5 * density);
        int labelStartGapPx = Math.round(8 * density);
        for (int i = 0; i < mobileWorkspaceRows.size(); i++) {
            JSONObject row = mobileWorkspaceRows.get(i);
            String key = row.optString("workspaceKey", "");
            String label = row.optString("label", key);
            int tabCount = BrowserMobileWorkspace.tabCountInSavedState(row);

            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(rowHorizontalPx, rowVerticalPx, rowHorizontalPx, rowVerticalPx);
            line.setMinimumHeight(Math.round(48 * density));
            line.setBackgroundResource(selectableOut.resourceId);
            line.setClickable(true);
            line.setFocusable(true);

            TextView tabCountTv = new TextView(this);
            tabCountTv.setText(tabCountBadgeLabel(tabCount));
            tabCountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tabCountTv.setTypeface(Typeface.DEFAULT_BOLD);
            tabCountTv.setTextColor(ContextCompat.getColor(this, R.color.browser_text_primary));
            tabCountTv.setIncludeFontPadding(false);
            tabCountTv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    badgeHeightPx);
            tabCountTv.setMinimumWidth(countSlotPx);
            tabCountTv.setLayoutParams(countLp);
            tabCountTv.setPadding(countBadgePadPx, 0, countBadgePadPx, 0);
            tabCountTv.setBackgroundResource(R.drawable.bg_tabs_count_outline);
            tabCountTv.setClickable(false);
            tabCountTv.setFocusable(false);

            TextView labelTv = new TextView(this);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f);
            labelLp.setMarginStart(labelStartGapPx);
            labelTv.setLayoutParams(labelLp);
            labelTv.setText(label);
            labelTv.setTextSize(15);
            labelTv.setTextColor(ContextCompat.getColor(this, R.color.browser_text_primary));
            labelTv.setMaxLines(1);
            labelTv.setEllipsize(TextUtils.TruncateAt.END);

            line.addView(tabCountTv);
            line.addView(labelTv);

            if (key.equals(currentKey)) {
                labelTv.setTypeface(Typeface.DEFAULT_BOLD);
            }

            line.setOnClickListener(v -> cb.onWorkspacePicked(row));
            popupWorkspaceList.addView(line);
        }

        popupWorkspacePanel.setMinimumWidth(viewportW);
        popupWorkspaceNewCard.setOnClickListener(v -> cb.onNewWorkspaceCard());
        View dividerBeforeNew = root.findViewById(R.id.workspace_popup_divider_before_new_card);
        if (dividerBeforeNew != null) {
            // The divider above the new-workspace card is hidden when there are no rows above it.
            dividerBeforeNew
                    .setVisibility(mobileWorkspaceRows.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void refreshTabsWorkspaceSheetIfOpen() {
        if (!tabsWorkspaceSheetShowing
                || tabsWorkspaceSheetHost == null
                || tabsWorkspaceSheetHost.getChildCount() == 0
                || tabsWorkspaceSheetCallbacks == null) {
            return;
        }
        bindMobileWorkspaceSwitcherContent(
                tabsWorkspaceSheetHost.getChildAt(0),
                getResources().getDisplayMetrics().widthPixels,
                tabsWorkspaceSheetCallbacks);
    }

    /**
     * Inflates the switcher once, rebinds its rows, then slides it up. An empty row list triggers
     * a reload whose reply refreshes the open sheet.
     */
    private void showTabsWorkspaceBottomSheet() {
        if (tabsWorkspaceOverlay == null
                || tabsWorkspaceSheetScroll == null
                || tabsWorkspaceSheetHost == null
                || tabsWorkspaceScrim == null) {
            return;
        }
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) {
            return;
        }
        if (mobileWorkspaceRows.isEmpty()) {
            BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
        }
        if (tabsWorkspaceSheetHost.getChildCount() == 0) {
            View inflated = LayoutInflater.from(this).inflate(
                    R.layout.popup_workspace_switcher, tabsWorkspaceSheetHost, false);
            tabsWorkspaceSheetHost.addView(inflated);
        }
        tabsWorkspaceSheetCallbacks = new MobileWorkspaceSheetCallbacks() {
            @Override
            public void onWorkspacePicked(JSONObject row) {
                // The sheet finishes hiding before the switch, so the tab rebuild does not run
                // under the animation.
                hideTabsWorkspaceSheetAnimated(() -> switchToMobileWorkspace(row));
            }

            @Override
            public void onNewWorkspaceCard() {
                hideTabsWorkspaceSheetAnimated(GeckoBrowserActivity.this::promptNewMobileWorkspaceCard);
            }
        };
        bindMobileWorkspaceSwitcherContent(
                tabsWorkspaceSheetHost.getChildAt(0),
                getResources().getDisplayMetrics().widthPixels,
                tabsWorkspaceSheetCallbacks);

        tabsWorkspaceOverlay.setVisibility(View.VISIBLE);
        tabsWorkspaceSheetShowing = true;
        tabsWorkspaceSheetScroll.animate().cancel();
        tabsWorkspaceScrim.animate().cancel();
        tabsWorkspaceSheetScroll.post(() -> {
            float h = tabsWorkspaceSheetScroll.getHeight();
            // 800 px is used if the sheet has not been measured yet.
            if (h <= 0f) {
                h = 800f;
            }
            tabsWorkspaceSheetScroll.setTranslationY(h);
            tabsWorkspaceScrim.setAlpha(0f);
            tabsWorkspaceSheetScroll.animate()
                    .translationY(0f)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            tabsWorkspaceScrim.animate()
                    .alpha(1f)
                    .setDuration(260)
                    .start();
        });
    }

    /**
     * onFinished runs whether or not the sheet was showing, and the callbacks are cleared once it
     * is hidden.
     */
    private void hideTabsWorkspaceSheetAnimated(Runnable onFinished) {
        if (tabsWorkspaceOverlay == null || tabsWorkspaceSheetScroll == null || tabsWorkspaceScrim == null) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        if (!tabsWorkspaceSheetShowing) {
            tabsWorkspaceSheetCallbacks = null;
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        tabsWorkspaceSheetScroll.animate().cancel();
        tabsWorkspaceScrim.animate().cancel();
        float h = tabsWorkspaceSheetScroll.getHeight();
        if (h <= 0f) {
            h = 800f;
        }
        tabsWorkspaceSheetScroll.animate()
                .translationY(h)
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    tabsWorkspaceOverlay.setVisibility(View.GONE);
                    tabsWorkspaceSheetShowing = false;
                    tabsWorkspaceSheetCallbacks = null;
                    tabsWorkspaceSheetScroll.setTranslationY(0f);
                    if (onFinished != null) {
                        onFinished.run();
                    }
                })
                .start();
        tabsWorkspaceScrim.animate()
                .alpha(0f)
                .setDuration(240)
                .start();
    }

    /** 收起底部抽屉，不跑动画。 */
    private void hideTabsWorkspaceSheetImmediate() {
        if (tabsWorkspaceOverlay != null) {
            tabsWorkspaceOverlay.setVisibility(View.GONE);
        }
        tabsWorkspaceSheetShowing = false;
        tabsWorkspaceSheetCallbacks = null;
        if (tabsWorkspaceSheetScroll != null) {
            tabsWorkspaceSheetScroll.animate().cancel();
            tabsWorkspaceSheetScroll.setTranslationY(0f);
        }
        if (tabsWorkspaceScrim != null) {
            tabsWorkspaceScrim.animate().cancel();
            tabsWorkspaceScrim.setAlpha(0f);
        }
    }

    /** Only show Workspace + "Close all" on the tabs list when signed in; other panes hide them. */
    private void applyTabsOverviewToolbarChrome() {
        boolean guest = BrowserSocketCoordinator.get(this).getSub().isEmpty();
        boolean onTabsPane = tabsOverviewPane == TabsOverviewPane.TABS;
        // Workspace and close-all controls appear only on the tabs pane and only for signed-in
        // users; the title shows only on the other panes.
        boolean showTabsWorkspace = onTabsPane && !guest;
        boolean showCloseAll = onTabsPane && !guest;
        if (workspaceSwitcher != null) {
            workspaceSwitcher.setVisibility(showTabsWorkspace ? View.VISIBLE : View.GONE);
        }
        if (tabsOverviewCloseAllGroup != null) {
            tabsOverviewCloseAllGroup.setVisibility(showCloseAll ? View.VISIBLE : View.GONE);
        }
        if (tabsOverviewTitle != null) {
            tabsOverviewTitle.setVisibility(onTabsPane ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Debounced by 900 ms, so several bookmark edits upload once.
     */
    private void scheduleBookmarksCloudSave() {
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty() || isFinishing()) {
            return;
        }
        mainHandler.removeCallbacks(bookmarksCloudFlushRunnable);
        mainHandler.postDelayed(bookmarksCloudFlushRunnable, 900L);
    }

    /**
     * Sends the whole bookmark tree along with the store's cloud epoch.
     */
    private void flushBookmarksCloudSnapshot() {
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty() || isFinishing()) {
            return;
        }
        BrowserBookmarkStore b = BrowserBookmarkStore.getInstance(this);
        BrowserSocketCoordinator.get(this)
            .emitSaveBrowserBookmarks(b.exportRootJson(), b.getCloudEpochMs());
    }

    private void showTabsCloseAllSheet() {
        if (tabsCloseAllOverlay == null || tabsCloseAllSheetScroll == null || tabsCloseAllScrim == null) {
            return;
        }
        tabsCloseAllOverlay.setVisibility(View.VISIBLE);
        tabsCloseAllSheetShowing = true;
        tabsCloseAllSheetScroll.animate().cancel();
        tabsCloseAllScrim.animate().cancel();
        // Posted so the sheet has a measured height to slide from; 800 px is used if it has none.
        tabsCloseAllSheetScroll.post(() -> {
            float h = tabsCloseAllSheetScroll.getHeight();
            tabsCloseAllSheetScroll.setTranslationY(h > 0f ? h : 800f);
            tabsCloseAllScrim.setAlpha(0f);
            tabsCloseAllSheetScroll.animate()
                    .translationY(0f)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            tabsCloseAllScrim.animate().alpha(1f).setDuration(260).start();
        });
    }

    /**
     * onComplete runs whether or not the sheet was showing.
     */
    private void hideTabsCloseAllSheetAnimated(Runnable onComplete) {
        if (tabsCloseAllOverlay == null || tabsCloseAllSheetScroll == null || tabsCloseAllScrim == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        if (!tabsCloseAllSheetShowing) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        tabsCloseAllSheetScroll.animate().cancel();
        tabsCloseAllScrim.animate().cancel();
        float h = tabsCloseAllSheetScroll.getHeight();
        float endY = h > 0f ? h : 800f;
        tabsCloseAllSheetScroll.animate()
                .translationY(endY)
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    tabsCloseAllOverlay.setVisibility(View.GONE);
                    tabsCloseAllSheetShowing = false;
                    tabsCloseAllSheetScroll.setTranslationY(0f);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                })
                .start();
        tabsCloseAllScrim.animate().alpha(0f).setDuration(240).start();
    }

    /**
     * Also resets translation and alpha, so the next show animates from a known state.
     */
    private void hideTabsCloseAllSheetImmediate() {
        if (tabsCloseAllOverlay != null) {
            tabsCloseAllOverlay.setVisibility(View.GONE);
        }
        tabsCloseAllSheetShowing = false;
        if (tabsCloseAllSheetScroll != null) {
            tabsCloseAllSheetScroll.animate().cancel();
            tabsCloseAllSheetScroll.setTranslationY(0f);
        }
        if (tabsCloseAllScrim != null) {
            tabsCloseAllScrim.animate().cancel();
            tabsCloseAllScrim.setAlpha(0f);
        }
    }

    /**
     * Leaves a single homepage tab and saves at once instead of waiting for the debounce.
     */
    private void performCloseAllTabsInCurrentWorkspace() {
        dismissTabClosedUndoBar();
        closeAllTabsSilentlyForWorkspaceSwitch();
        createNewTab(getBrowserHomepage());
        if (tabsAdapter != null) {
            tabsAdapter.notifyDataSetChanged();
        }
        updateTabCountBadge();
        flushMobileWorkspaceCloudSave();
        hideTabsCloseAllSheetAnimated(null);
    }

    /**
     * Binds the sheet's views once; later calls return immediately.
     */
    private void bindBookmarkAddSheetViews(View root) {
        if (bookmarkAddSheetViewsBound) {
            return;
        }
        bookmarkAddSheetViewsBound = true;
        bookmarkSheetFolderRecycler = root.findViewById(R.id.bookmark_sheet_folder_list);
        bookmarkSheetNewFolderRow = root.findViewById(R.id.bookmark_sheet_new_folder_row);
        bookmarkSheetFolderNameInput = root.findViewById(R.id.bookmark_sheet_folder_name_input);
        ImageButton plusBtn = root.findViewById(R.id.bookmark_sheet_btn_plus);
        ImageButton confirmBtn = root.findViewById(R.id.bookmark_sheet_folder_confirm);
        ImageButton cancelBtn = root.findViewById(R.id.bookmark_sheet_folder_cancel);
        TextView removeBtn = root.findViewById(R.id.bookmark_sheet_btn_remove);
        TextView doneBtn = root.findViewById(R.id.bookmark_sheet_btn_done);
        if (bookmarkSheetFolderRecycler != null) {
            bookmarkSheetFolderRecycler.setLayoutManager(new LinearLayoutManager(this));
            bookmarkSheetFoldersAdapter = new BookmarkSheetFoldersAdapter();
            bookmarkSheetFolderRecycler.setAdapter(bookmarkSheetFoldersAdapter);
        }
        if (plusBtn != null) {
            plusBtn.setOnClickListener(v -> {
                if (bookmarkSheetNewFolderRow == null) {
                    return;
                }
                // The plus button toggles the new-folder row and opens the keyboard when showing
                // it.
                boolean show = bookmarkSheetNewFolderRow.getVisibility() != View.VISIBLE;
                bookmarkSheetNewFolderRow.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show && bookmarkSheetFolderNameInput != null) {
                    bookmarkSheetFolderNameInput.requestFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(bookmarkSheetFolderNameInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(v -> confirmCreateBookmarkFolderFromSheet());
        }
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> {
                hideKeyboard();
                if (bookmarkSheetFolderNameInput != null) {
                    bookmarkSheetFolderNameInput.setText("");
                }
                if (bookmarkSheetNewFolderRow != null) {
                    bookmarkSheetNewFolderRow.setVisibility(View.GONE);
                }
            });
        }
        if (removeBtn != null) {
            removeBtn.setOnClickListener(v -> removeBookmarkForPendingUrlFromSheet());
        }
        if (doneBtn != null) {
            doneBtn.setOnClickListener(v -> hideBookmarkAddSheetAnimated(null));
        }
    }

    /**
     * A null id from addFolder is reported with the empty-name toast. On success, the sheet's and
     * the overview's folder lists refresh and a cloud save is scheduled.
     */
    private void confirmCreateBookmarkFolderFromSheet() {
        if (bookmarkSheetFolderNameInput == null) {
            return;
        }
        String raw = bookmarkSheetFolderNameInput.getText().toString();
        BrowserBookmarkStore b = BrowserBookmarkStore.getInstance(this);
        String id = b.addFolder(raw);
        hideKeyboard();
        bookmarkSheetFolderNameInput.setText("");
        if (bookmarkSheetNewFolderRow != null) {
            bookmarkSheetNewFolderRow.setVisibility(View.GONE);
        }
        if (id != null) {
            scheduleBookmarksCloudSave();
            refreshBookmarkSheetFolderList();
            refreshBookmarkOverviewAdaptersIfVisible();
        } else {
            Toast.makeText(this, R.string.browser_bookmark_sheet_folder_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no pending URL the sheet just closes. Otherwise bookmarks for the URL are removed, a
     * cloud save is scheduled either way, and a toast reports the outcome.
     */
    private void removeBookmarkForPendingUrlFromSheet() {
        if (bookmarkSheetPendingUrl == null) {
            hideBookmarkAddSheetAnimated(null);
            return;
        }
        BrowserBookmarkStore b = BrowserBookmarkStore.getInstance(this);
        boolean removed = b.removeBookmarksForUrl(bookmarkSheetPendingUrl);
        scheduleBookmarksCloudSave();
        refreshBookmarkOverviewAdaptersIfVisible();
        Toast.makeText(
                        this,
                        removed ? R.string.browser_bookmark_removed : R.string.bookmark_add_failed_non_web_page,
                        Toast.LENGTH_SHORT)
                .show();
        hideBookmarkAddSheetAnimated(null);
    }

    private void refreshBookmarkSheetFolderList() {
        if (bookmarkSheetFoldersAdapter != null) {
            bookmarkSheetFoldersAdapter.setFolders(BrowserBookmarkStore.getInstance(this).listFolders());
        }
    }

    /**
     * Keeps tab-overview bookmark folder / item lists in sync with {@link BrowserBookmarkStore} after
     * the add-bookmark sheet changes folders or bookmarks.
     */
    private void refreshBookmarkOverviewAdaptersIfVisible() {
        if (tabsOverviewLayout == null || tabsOverviewLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        if (tabsOverviewPane == TabsOverviewPane.BOOKMARKS_FOLDERS && tabOverviewFoldersAdapter != null) {
            tabOverviewFoldersAdapter.setFolders(BrowserBookmarkStore.getInstance(this).listFolders());
            return;
        }
        if (tabsOverviewPane == TabsOverviewPane.BOOKMARKS_ITEMS && tabOverviewBookmarkItemsAdapter != null) {
            // A null folder id means the default folder.
            String folder =
                    tabsOverviewBookmarkFolderId != null ? tabsOverviewBookmarkFolderId : "default";
            tabOverviewBookmarkItemsAdapter.setItems(
                    BrowserBookmarkStore.getInstance(this).listBookmarks(folder));
        }
    }

    /**
     * @param pendingTitle title for the bookmark; when {@code pendingUrl} is null or empty, both URL and
     *     title are taken from the current session via {@link BrowserSessionManager}.
     */
    private void showBookmarkAddBottomSheet(String pendingUrl, String pendingTitle) {
        hideKeyboard();
        if (tabsBookmarkAddOverlay == null
                || tabsBookmarkAddSheetScroll == null
                || tabsBookmarkAddSheetHost == null
                || tabsBookmarkAddScrim == null) {
            return;
        }
        GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
        String u = pendingUrl;
        String t = pendingTitle != null ? pendingTitle : "";
        // With no URL given, both URL and title come from the current tab.
        if ((u == null || u.isEmpty()) && current != null) {
            u = BrowserSessionManager.getInstance().getUrl(current);
            t = BrowserSessionManager.getInstance().getTitle(current);
        }
        bookmarkSheetPendingUrl = u;
        bookmarkSheetPendingTitle = t;
        // The sheet layout is inflated and bound only on first use.
        if (tabsBookmarkAddSheetHost.getChildCount() == 0) {
            LayoutInflater.from(this).inflate(R.layout.sheet_browser_bookmark_add, tabsBookmarkAddSheetHost, true);
            bindBookmarkAddSheetViews(tabsBookmarkAddSheetHost.getChildAt(0));
        }
        if (bookmarkSheetNewFolderRow != null) {
            bookmarkSheetNewFolderRow.setVisibility(View.GONE);
        }
        if (bookmarkSheetFolderNameInput != null) {
            bookmarkSheetFolderNameInput.setText("");
        }
        refreshBookmarkSheetFolderList();
        tabsBookmarkAddOverlay.setVisibility(View.VISIBLE);
        tabsBookmarkAddSheetShowing = true;
        tabsBookmarkAddSheetScroll.animate().cancel();
        tabsBookmarkAddScrim.animate().cancel();
        tabsBookmarkAddSheetScroll.post(() -> {
            float h = tabsBookmarkAddSheetScroll.getHeight();
            tabsBookmarkAddSheetScroll.setTranslationY(h > 0f ? h : 800f);
            tabsBookmarkAddScrim.setAlpha(0f);
            tabsBookmarkAddSheetScroll.animate()
                    .translationY(0f)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            tabsBookmarkAddScrim.animate().alpha(1f).setDuration(260).start();
        });
    }

    /**
     * Pending URL and title are cleared only after the slide-out ends, so a folder tap during the
     * animation still has them.
     */
    private void hideBookmarkAddSheetAnimated(Runnable onComplete) {
        if (tabsBookmarkAddOverlay == null
                || tabsBookmarkAddSheetScroll == null
                || tabsBookmarkAddScrim == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        if (!tabsBookmarkAddSheetShowing) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        hideKeyboard();
        tabsBookmarkAddSheetScroll.animate().cancel();
        tabsBookmarkAddScrim.animate().cancel();
        float h = tabsBookmarkAddSheetScroll.getHeight();
        float endY = h > 0f ? h : 800f;
        tabsBookmarkAddSheetScroll
                .animate()
                .translationY(endY)
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    tabsBookmarkAddOverlay.setVisibility(View.GONE);
                    tabsBookmarkAddSheetShowing = false;
                    tabsBookmarkAddSheetScroll.setTranslationY(0f);
                    bookmarkSheetPendingUrl = null;
                    bookmarkSheetPendingTitle = null;
                    if (onComplete != null) {
                        onComplete.run();
                    }
                })
                .start();
        tabsBookmarkAddScrim.animate().alpha(0f).setDuration(240).start();
    }

    // Each internal-page navigation gets a new epoch so late async loads can tell they are stale.
    private int bumpAtlayoNavEpoch(@NonNull GeckoSession session) {
        // Counting starts from 0, so the first navigation of a session returns 1.
        int next = atlayoNavEpoch.getOrDefault(session, 0) + 1;
        atlayoNavEpoch.put(session, next);
        return next;
    }

    private boolean atlayoNavEpochStillCurrent(@NonNull GeckoSession session, int epochAtStart) {
        return atlayoNavEpoch.getOrDefault(session, 0) == epochAtStart;
    }

    /**
     * Records only http(s) pages, skipping empty, internal, data: and about: URLs.
     */
    private void maybeRecordChromeHistory(@NonNull GeckoSession session, @NonNull String pageUri) {
        if (pageUri.isEmpty()) return;
        if (AtlayoInternalPages.isAnyAtlayoInternal(pageUri)) return;
        if (pageUri.regionMatches(false, 0, "data:", 0, 5)) return;
        if (pageUri.regionMatches(false, 0, "about:", 0, 6)) return;
        if (!pageUri.regionMatches(false, 0, "http://", 0, 7)
                && !pageUri.regionMatches(false, 0, "https://", 0, 8)) {
            return;
        }
        String title = BrowserSessionManager.getInstance().getTitle(session);
        if (title == null) {
            title = "";
        }
        long nowMs = System.currentTimeMillis();
        BrowserHistoryStore.getInstance(this).recordVisitAt(pageUri, title, nowMs);
        // The title read here is still the previous page's: onTitleChange queues the upsert.
        historyUploadPendingAtMs.put(session, nowMs);
    }

    /**
     * Central entry for loading a URL into a tab. Internal URLs get generated pages; other URLs
     * are remembered as pending for onLocationChange and then loaded. Null loads about:blank.
     */
    private void navigateIntoSession(@NonNull GeckoSession session, String url) {
        String u = url != null ? url : "about:blank";
        if (AtlayoInternalPages.isAnyAtlayoInternal(u)) {
            navigateToAtlayoCanonical(session, u);
            return;
        }
        pendingChromeNavigateUrl.put(session, u.trim());
        session.loadUri(u);
    }

    private void navigateToAtlayoCanonical(@NonNull GeckoSession session, String canonicalUrl) {
        navigateToAtlayoCanonical(session, canonicalUrl, 0);
    }

    /**
     * Renders an internal page. Keychain mutation parameters are applied and stripped, the
     * keychain is gated behind unlock, and fingerprint-disable requests go through an identity
     * check; otherwise a generated data: URI is loaded while the canonical URL is remembered for
     * display.
     */
    private void navigateToAtlayoCanonical(
            @NonNull GeckoSession session, String canonicalUrl, int loadFlags) {
        // The epoch is bumped first, so a keychain page still being built for an earlier
        // navigation is discarded.
        int navEpochAtStart = bumpAtlayoNavEpoch(session);
        String candidate = AtlayoInternalPages.applyAndStripKeychainMutations(this, canonicalUrl.trim());
        AtlayoInternalPages.Kind kind = AtlayoInternalPages.parse(candidate);
        // Not recognised as an internal kind, so it is loaded as a normal URL.
        if (kind == null) {
            pendingChromeNavigateUrl.put(session, candidate);
            session.loadUri(candidate);
            return;
        }
        // For a locked keychain, the prompt runs this method again after unlocking.
        if (kind == AtlayoInternalPages.Kind.KEYCHAIN) {
            if (BrowserPasswordStore.getInstance(this).viewerNeedsKeychainPrompt(this)
                    && !KeychainUnlockSession.isUnlocked()) {
                // Biometric unlock is tried only when it is enabled, a master is stored and strong
                // biometrics are available; otherwise the password dialog is shown.
                if (KeychainFingerprintCache.isFeatureEnabled(this)
                        && KeychainFingerprintCache.hasStoredMaster(this)
                        && canUseFingerprintUnlock()) {
                    showBiometricKeychainUnlock(session, candidate);
                    return;
                }
                showKeychainUnlockThenNavigate(session, candidate);
                return;
            }
        }
        // A settings URL carrying the fingerprint-off flag needs identity verification first.
        if (kind == AtlayoInternalPages.Kind.SETTINGS
                && isUriDisablingKeychainFingerprint(candidate)) {
            verifyIdentityThenDisableFingerprintUnlock(session);
            return;
        }
        BrowserPasswordStore keychainPasswordStore = BrowserPasswordStore.getInstance(this);
        boolean needUnlockPrompt =
                kind == AtlayoInternalPages.Kind.KEYCHAIN
                        && keychainPasswordStore.viewerNeedsKeychainPrompt(this)
                        && !KeychainUnlockSession.isUnlocked();
        if (kind == AtlayoInternalPages.Kind.KEYCHAIN && !needUnlockPrompt) {
            pendingAtlayoCanonicalUri.put(session, candidate);
            pendingChromeNavigateUrl.put(session, candidate);
            // Show a lightweight loading page first; the full keychain page is built off the UI thread.
            session.loadUri(AtlayoInternalPages.keychainLoadingDataUri(this));
            scheduleFullKeychainDataUriLoad(session, candidate, navEpochAtStart);
            return;
        }
        pendingAtlayoCanonicalUri.put(session, candidate);
        pendingChromeNavigateUrl.put(session, candidate);
        String dataUri = AtlayoInternalPages.dataUriFor(this, kind, candidate);
        GeckoSession.Loader ld = new GeckoSession.Loader().uri(dataUri);
        // Flags such as REPLACE_HISTORY are applied only when a caller passes them.
        if (loadFlags != 0) ld.flags(loadFlags);
        session.load(ld);
        // Opening settings reapplies the address bar position.
        if (kind == AtlayoInternalPages.Kind.SETTINGS) applyAddressBarPosition();
    }

    /**
     * Builds the keychain page on the keychain thread, then swaps it in, replacing the loading
     * page's history entry. The result is dropped if the activity is finishing or another internal
     * navigation began meanwhile.
     */
    private void scheduleFullKeychainDataUriLoad(
            @NonNull GeckoSession session, @NonNull String canonicalUrl, int epoch) {
        keychainHtmlExecutor()
                .execute(
                        () -> {
                            final String dataUri;
                            try {
                                dataUri =
                                        AtlayoInternalPages.dataUriFor(
                                                this, AtlayoInternalPages.Kind.KEYCHAIN, canonicalUrl);
                            } catch (Throwable t) {
                                Log.e("GeckoAtlayo", "keychain page build failed", t);
                                return;
                            }
                            runOnUiThread(
                                    () -> {
                                        if (isFinishing() || !atlayoNavEpochStillCurrent(session, epoch)) {
                                            return;
                                        }
                                        session.load(
                                                new GeckoSession.Loader()
                                                        .uri(dataUri)
                                                        .flags(GeckoSession.LOAD_FLAGS_REPLACE_HISTORY));
                                    });
                        });
    }

    /**
     * Stops the spinner only for the session the refresh targeted, and clears both timers.
     */
    private void finishBrowserSwipeRefreshIfPending(GeckoSession completedSession) {
        if (!browserSwipeRefreshPendingStop || browserSwipeRefresh == null) return;
        if (browserSwipeRefreshTargetSession != completedSession) return;
        mainHandler.removeCallbacks(browserSwipeRefreshTimeoutRunnable);
        mainHandler.removeCallbacks(browserSwipeRefreshFinishBackupRunnable);
        browserSwipeRefreshPendingStop = false;
        browserSwipeRefreshTargetSession = null;
        browserSwipeRefresh.setRefreshing(false);
    }

    private void cancelBrowserSwipeRefreshUi() {
        // Clears the timers and target before stopping the spinner, so no queued runnable can act
        // on an old refresh.
        mainHandler.removeCallbacks(browserSwipeRefreshTimeoutRunnable);
        mainHandler.removeCallbacks(browserSwipeRefreshFinishBackupRunnable);
        browserSwipeRefreshPendingStop = false;
        browserSwipeRefreshTargetSession = null;
        if (browserSwipeRefresh != null) {
            browserSwipeRefresh.setRefreshing(false);
        }
    }

    private void resetPullRefreshZoomFromNavigation() {
        // A new page or tab starts without pinch state, suppression window or pan/zoom detail.
        browserPullRefreshPinchOrZoomEngaged = false;
        browserPullRefreshMultiPointerSuppressUntilUptimeMs = 0L;
        browserPullRefreshLastPanZoomDetail = null;
    }

    /**
     * Leaving TABS closes the tabs-only sheets. Each pane loads fresh data when entered: folders,
     * a folder's items, or recent history.
     */
    private void switchTabsOverviewPane(@NonNull TabsOverviewPane next) {
        tabsOverviewPane = next;
        if (next != TabsOverviewPane.TABS) {
            hideTabsWorkspaceSheetImmediate();
            hideTabsCloseAllSheetImmediate();
        }
        boolean showTabs = next == TabsOverviewPane.TABS;
        boolean showBmFolders = next == TabsOverviewPane.BOOKMARKS_FOLDERS;
        boolean showBmItems = next == TabsOverviewPane.BOOKMARKS_ITEMS;
        boolean showHistory = next == TabsOverviewPane.HISTORY;
        if (recyclerTabs != null) recyclerTabs.setVisibility(showTabs ? View.VISIBLE : View.GONE);
        if (recyclerTabsBookmarks != null) {
            recyclerTabsBookmarks.setVisibility(
                    (showBmFolders || showBmItems) ? View.VISIBLE : View.GONE);
        }
        if (recyclerTabsHistory != null) {
            recyclerTabsHistory.setVisibility(showHistory ? View.VISIBLE : View.GONE);
        }
        if (tabsOverviewBack != null) {
            tabsOverviewBack.setVisibility(showTabs ? View.GONE : View.VISIBLE);
        }
        if (tabsOverviewClearHistory != null) {
            tabsOverviewClearHistory.setVisibility(showHistory ? View.VISIBLE : View.GONE);
        }
        if (tabsOverviewTitle != null) {
            if (showBmFolders) {
                // Entering the folder list forgets the open folder.
                tabsOverviewBookmarkFolderId = null;
                tabsOverviewTitle.setText(getString(R.string.browser_bookmarks));
                if (recyclerTabsBookmarks != null && tabOverviewFoldersAdapter != null) {
                    recyclerTabsBookmarks.setAdapter(tabOverviewFoldersAdapter);
                    tabOverviewFoldersAdapter.setFolders(
                            BrowserBookmarkStore.getInstance(this).listFolders());
                }
            } else if (showBmItems) {
                String fid = tabsOverviewBookmarkFolderId != null ? tabsOverviewBookmarkFolderId : "default";
                String fn = BrowserBookmarkStore.getInstance(this).folderTitleOrNull(fid);
                // The default folder, or a folder without a title, shows the localised default
                // name.
                if ("default".equals(fid)) {
                    tabsOverviewTitle.setText(getString(R.string.browser_bookmarks_folder_default));
                } else if (fn == null || fn.isEmpty()) {
                    tabsOverviewTitle.setText(getString(R.string.browser_bookmarks_folder_default));
                } else {
                    tabsOverviewTitle.setText(fn);
                }
                if (recyclerTabsBookmarks != null && tabOverviewBookmarkItemsAdapter != null) {
                    recyclerTabsBookmarks.setAdapter(tabOverviewBookmarkItemsAdapter);
                    tabOverviewBookmarkItemsAdapter.setItems(
                            BrowserBookmarkStore.getInstance(this).listBookmarks(fid));
                }
            } else if (showHistory) {
                tabsOverviewTitle.setText(getString(R.string.atlayo_history_title));
                if (tabOverviewHistoryAdapter != null) {
                    BrowserHistoryStore store = BrowserHistoryStore.getInstance(this);
                    // The store's recent row count decides how many rows are shown, newest first.
                    JSONArray recentHead = store.getRowsRecentFirstHead(store.getRecentRowCount());
                    tabOverviewHistoryAdapter.setRows(recentHead);
                }
            }
        }
        applyTabsOverviewToolbarChrome();
    }

    private void resetTabsOverviewToTabsPane() {
        tabsOverviewBookmarkFolderId = null;
        switchTabsOverviewPane(TabsOverviewPane.TABS);
    }

    private void openTabsOverviewBookmarkFolder(@NonNull String folderId) {
        tabsOverviewBookmarkFolderId = folderId;
        switchTabsOverviewPane(TabsOverviewPane.BOOKMARKS_ITEMS);
    }

    /**
     * Closes an open sheet first, then steps back one pane; on the tabs pane it does nothing.
     */
    private void onTabsOverviewToolbarBackPressed() {
        if (tabsWorkspaceSheetShowing) {
            hideTabsWorkspaceSheetAnimated(null);
            return;
        }
        if (tabsCloseAllSheetShowing) {
            hideTabsCloseAllSheetAnimated(null);
            return;
        }
        switch (tabsOverviewPane) {
            case BOOKMARKS_ITEMS:
                switchTabsOverviewPane(TabsOverviewPane.BOOKMARKS_FOLDERS);
                break;
            case BOOKMARKS_FOLDERS:
            case HISTORY:
                resetTabsOverviewToTabsPane();
                break;
            case TABS:
                break;
        }
    }

    /**
     * Clears local history and asks the server to clear too, then empties the visible list.
     */
    private void confirmClearHistoryFromTabsOverview() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.browser_clear_history_confirm_title)
                .setMessage(R.string.browser_clear_history_confirm_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                        R.string.atlayo_clear_history,
                        (d, w) -> {
                            BrowserHistoryStore.getInstance(this).clear();
                            BrowserSocketCoordinator.get(this).emitClearBrowserHistoryRemote();
                            if (tabOverviewHistoryAdapter != null) {
                                tabOverviewHistoryAdapter.setRows(new JSONArray());
                            }
                        })
                .show();
    }

    /**
     * Flushes the outgoing workspace first, so its latest tabs are saved under its own key, then
     * applies the chosen row and asks for a fresh list.
     */
    private void switchToMobileWorkspace(@NonNull JSONObject row) {
        mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
        // Saves are turned back on before the flush, so a local-fallback lockout does not skip it.
        mobileWorkspaceCloudSaveEnabled = true;
        flushMobileWorkspaceCloudSave();
        mobileWorkspaceCloudTabsApplied = true;
        mobileWorkspaceBootstrapTimedOut = false;
        String wk = row.optString("workspaceKey", "");
        String lb = row.optString("label", "");
        persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(
                wk, lb, BrowserMobileWorkspace.workspaceStateFromRow(row));
        rememberMobileWorkspaceServerRevisionFromRow(row);
        updateWorkspaceSwitcherUi();
        BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
    }

    /**
     * Creates an empty workspace under a new key. The outgoing workspace is flushed and its
     * previews filed under its old key, the tab list resets to one homepage tab, and the new state
     * is uploaded.
     */
    private void promptNewMobileWorkspaceCard() {
        if (isFinishing()) {
            return;
        }
        EditText input = new EditText(this);
        input.setHint(R.string.browser_workspace_name_hint);
        input.setText(BrowserMobileWorkspace.defaultDeviceLabel());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        new AlertDialog.Builder(this)
                .setTitle(R.string.browser_workspace_new_card)
                .setView(input)
                .setPositiveButton(
                        R.string.browser_workspace_create_confirm,
                        (d, w) -> {
                            mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                            mobileWorkspaceCloudSaveEnabled = true;
                            flushMobileWorkspaceCloudSave();
                            SharedPreferences outSp =
                                    getSharedPreferences("BrowserProfile", MODE_PRIVATE);
                            String oldRemote = outSp.getString("browser_mobile_workspace_key", "");
                            if (oldRemote == null) {
                                oldRemote = "";
                            }
                            List<Pair<String, Bitmap>> snap =
                                    copyTabPreviewBitmapsForPersistence();
                            String label = input.getText().toString().trim();
                            if (label.isEmpty()) {
                                label = BrowserMobileWorkspace.defaultDeviceLabel();
                            }
                            String key = BrowserMobileWorkspace.generateWorkspaceKey();
                            persistMobileWorkspaceMeta(key, label);
                            mobileWorkspaceCloudTabsApplied = true;
                            mobileWorkspaceBootstrapTimedOut = false;
                            // A null state rebuilds with a single homepage tab.
                            applyMobileWorkspaceState(null);
                            if (!oldRemote.isEmpty()) {
                                queuePersistWorkspaceTabPreviews(oldRemote, snap);
                            } else {
                                for (Pair<String, Bitmap> e : snap) {
                                    recycleQuiet(e.second);
                                }
                            }
                            BrowserSocketCoordinator.get(this)
                                    .emitSaveBrowserWorkspace(
                                            key, label, serializeMobileWorkspaceState());
                            BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
                            updateWorkspaceSwitcherUi();
                            scheduleMobileWorkspaceCloudSave();
                        })
                .setNegativeButton(R.string.browser_workspace_cancel, null)
                .show();
    }

    /**
     * Zero or less shows "1", 7 shows "7", and 150 shows "99+".
     */
    private static String tabCountBadgeLabel(int count) {
        if (count <= 0) return "1";
        if (count > 99) return "99+";
        return String.valueOf(count);
    }

    private void updateTabCountBadge() {
        if (tabCountButton == null) return;
        int n = BrowserSessionManager.getInstance().getSessions().size();
        tabCountButton.setText(tabCountBadgeLabel(n));
    }

    private void loadUrl(String url) {
        GeckoSession session = BrowserSessionManager.getInstance().getCurrentSession();
        // Loads into the current tab; does nothing with no current tab or a null URL.
        if (session == null || url == null) return;
        navigateIntoSession(session, url.trim());
    }

    /**
     * True for https URLs whose host is a built-in internal host, a subdomain of the internal
     * domain, or a host the DNS proxy marks as tunnelled. The scheme check is case-sensitive.
     */
    private boolean isAtlayoInternalHttpsHost(String uriOrNull) {
        if (uriOrNull == null || !uriOrNull.regionMatches(false, 0, "https://", 0, 8)) {
            return false;
        }
        try {
            String host = Uri.parse(uriOrNull).getHost();
            if (host == null) {
                return false;
            }
            if ("authority.sample-vendor.example".equalsIgnoreCase(host)) {
                return true;
            }
            if (localDnsProxy != null && localDnsProxy.isAtlayoTunnelHost(host)) {
                return true;
            }
            if (host.equalsIgnoreCase("sample-vendor.example") || host.endsWith(".sample-vendor.example")) {
                return true;
            }
        } catch (Exception e) {
            // Unparseable URI: treat as not internal.
        }
        return false;
    }

    /**
     * atlayo: pages never get the trust explanation. Otherwise a tunnel-issued leaf certificate or
     * an internal https host does.
     */
    private boolean isAtlayoTrustChipContext(
            String pageUrl, GeckoSession.ProgressDelegate.SecurityInformation si) {
        if (pageUrl != null && pageUrl.regionMatches(false, 0, "atlayo:", 0, 7)) {
            return false;
        }
        if (si != null
                && si.certificate != null
                && AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(si.certificate, sAtlayoTunnelRootCa)) {
            return true;
        }
        return isAtlayoInternalHttpsHost(pageUrl);
    }

    /**
     * Shows subject, issuer and validity of the page certificate, or a note that the host is
     * internal or that there is no certificate.
     */
    private void showCertificateDetailsDialog(GeckoSession session) {
        GeckoSession.ProgressDelegate.SecurityInformation si =
                BrowserSessionManager.getInstance().getSecurityInfo(session);
        String message;
        if (si != null && si.certificate != null) {
            X509Certificate cert = si.certificate;
            message =
                    getString(R.string.browser_security_issued_to)
                            + ": "
                            + cert.getSubjectDN().getName()
                            + "\n\n"
                            + getString(R.string.browser_security_issued_by)
                            + ": "
                            + cert.getIssuerDN().getName()
                            + "\n\n"
                            + getString(R.string.browser_security_valid_from)
                            + ": "
                            + cert.getNotBefore().toString()
                            + "\n"
                            + getString(R.string.browser_security_valid_until)
                            + ": "
                            + cert.getNotAfter().toString();
        } else {
            String pageForSec = BrowserSessionManager.getInstance().getUrl(session);
            if (pageForSec != null && isAtlayoInternalHttpsHost(pageForSec)) {
                message = getString(R.string.browser_security_internal_atlayo);
            } else {
                message = getString(R.string.browser_security_no_cert);
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.browser_security_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Only errors carrying a tunnel-issued leaf certificate qualify; for those, the listed
     * category or any of the listed codes allows the automatic exception.
     */
    private boolean shouldAutoCertException(@NonNull String uri, @NonNull WebRequestError error) {
        boolean isMitmLeaf =
                error.certificate != null
                        && AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(error.certificate, sAtlayoTunnelRootCa);
        if (!isMitmLeaf) {
            return false;
        }
        if (error.category == 2) {
            return true;
        }
        return error.code == 50 || error.code == 34 || error.code == 179;
    }

    /**
     * Stores the latest pan/zoom input result reported by the engine.
     */
    private void onBrowserPullRefreshPanZoomDetail(PanZoomController.InputResultDetail detail, MotionEvent event) {
        browserPullRefreshLastPanZoomDetail = detail;
    }

    /**
     * Scale detector on the web view catches Gecko pinch; a second pointer suppresses pull-to-refresh before scale starts.
     */
    private void setupBrowserPullRefreshPinchTracking() {
        if (geckoView == null) {
            return;
        }
        final ScaleGestureDetector scaleDetector =
                new ScaleGestureDetector(
                        this,
                        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                            @Override
                            public boolean onScaleBegin(ScaleGestureDetector d) {
                                browserPullRefreshPinchOrZoomEngaged = true;
                                return true;
                            }

                            @Override
                            public void onScaleEnd(ScaleGestureDetector d) {
                                browserPullRefreshPinchOrZoomEngaged = false;
                            }

                            @Override
                            public boolean onScale(ScaleGestureDetector d) {
                                return true;
                            }
                        });
        // Double-tap-and-drag zoom also counts as a pinch.
        scaleDetector.setQuickScaleEnabled(true);
        geckoView.setOnTouchListener(
                (View v, MotionEvent ev) -> {
                    final int n = ev.getPointerCount();
                    final int masked = ev.getActionMasked();
                    if (n >= 2 || masked == MotionEvent.ACTION_POINTER_DOWN) {
                        final long now = SystemClock.uptimeMillis();
                        final long until = now + (n >= 2 ? 2600L : 750L);
                        browserPullRefreshMultiPointerSuppressUntilUptimeMs =
                                Math.max(browserPullRefreshMultiPointerSuppressUntilUptimeMs, until);
                    }
                    scaleDetector.onTouchEvent(ev);
                    return false;
                });
    }

    /**
     * Before SwipeRefreshLayout starts pull-to-refresh: if the page is zoomed (or gestures look like pinch/zoom),
     * child can scroll and we must not steal vertical drag.
     */
    private boolean geckoPullRefreshChildCanScrollUp() {
        // Any sign that the page is below its top, or is being zoomed, counts as able to scroll
        // up, which blocks the pull.
        if (geckoView != null && ViewCompat.canScrollVertically(geckoView, -1)) {
            return true;
        }
        if (browserPullRefreshScrollY > 0) {
            return true;
        }
        final PanZoomController.InputResultDetail d = browserPullRefreshLastPanZoomDetail;
        if (d != null
                && (d.scrollableDirections() & PanZoomController.SCROLLABLE_FLAG_TOP) != 0) {
            return true;
        }
        if (SystemClock.uptimeMillis() < browserPullRefreshMultiPointerSuppressUntilUptimeMs) {
            return true;
        }
        if (browserPullRefreshPinchOrZoomEngaged) {
            return true;
        }
        return false;
    }

    /**
     * Starts a refresh tied to the current tab with a 15 s timeout. Internal pages regenerate,
     * real pages reload bypassing the cache, and blank pages stop the spinner at once.
     */
    private void onBrowserPullRefresh() {
        GeckoSession session = BrowserSessionManager.getInstance().getCurrentSession();
        if (session == null || browserSwipeRefresh == null) {
            if (browserSwipeRefresh != null) {
                browserSwipeRefresh.setRefreshing(false);
            }
            return;
        }
        browserSwipeRefreshPendingStop = true;
        browserSwipeRefreshTargetSession = session;
        mainHandler.removeCallbacks(browserSwipeRefreshTimeoutRunnable);
        mainHandler.removeCallbacks(browserSwipeRefreshFinishBackupRunnable);
        mainHandler.postDelayed(browserSwipeRefreshTimeoutRunnable, 15_000L);
        String u = BrowserSessionManager.getInstance().getUrl(session);
        if (AtlayoInternalPages.isAnyAtlayoInternal(u)) {
            navigateToAtlayoCanonical(session, u);
            return;
        }
        if (!isBlankOrSrcdocChromeUrl(u)) {
            session.reload(GeckoSession.LOAD_FLAGS_BYPASS_CACHE);
        } else {
            finishBrowserSwipeRefreshIfPending(session);
        }
    }

    /**
     * Creates the keychain thread on first use, at below-normal priority.
     */
    private ExecutorService keychainHtmlExecutor() {
        if (keychainHtmlIo == null) {
            synchronized (this) {
                keychainHtmlIo = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "keychain-html");
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                });
            }
        }
        return keychainHtmlIo;
    }

    /**
     * Password dialog whose OK button is rebound after show, so a wrong password keeps it open
     * with a toast. On success it may offer fingerprint enrollment before navigating.
     */
    private void showKeychainUnlockThenNavigate(@Nullable GeckoSession session, String canon) {
        EditText input = new EditText(this);
        input.setHint(R.string.keychain_password_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.unlock_saved_passwords_title)
                        .setMessage(R.string.unlock_saved_passwords_message)
                        .setView(input)
                        .setNegativeButton(android.R.string.cancel, (d, w) -> d.dismiss())
                        .setPositiveButton(R.string.unlock_saved_passwords_button, (d, w) -> {
                            /* Replaced after show so invalid passwords do not dismiss. */
                        })
                        .create();
        dialog.setOnShowListener(
                d -> dialog
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(
                                v -> {
                                    String pw = input.getText() != null ? input.getText().toString() : "";
                                    if (KeychainUnlockSession.unlock(this, pw)) {
                                        dialog.dismiss();
                                        offerFingerprintEnrollmentAfterPasswordUnlock(session, canon);
                                    } else {
                                        Toast.makeText(this, R.string.incorrect_keychain_password, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }));
        dialog.show();
    }

    /**
     * Requires strong biometrics that are enrolled and ready.
     */
    private boolean canUseFingerprintUnlock() {
        return BiometricManager.from(this)
                        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private static boolean isUriDisablingKeychainFingerprint(@NonNull String canon) {
        try {
            Uri u = Uri.parse(canon.trim());
            return "0".equals(u.getQueryParameter("save_keychain_fingerprint"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Verifies who is on the device (biometric first, password fallback) before turning fingerprint unlock off.
     */
    private void verifyIdentityThenDisableFingerprintUnlock(@NonNull GeckoSession session) {
        // If fingerprint unlock is not active there is nothing to turn off, so settings open
        // directly.
        if (!KeychainFingerprintCache.isFeatureEnabled(this)
                || !KeychainFingerprintCache.hasStoredMaster(this)) {
            navigateToAtlayoCanonical(session, "atlayo://settings");
            return;
        }
        if (!canUseFingerprintUnlock()) {
            showPasswordThenDisableFingerprintUnlock(session);
            return;
        }
        Executor ex = ContextCompat.getMainExecutor(this);
        BiometricPrompt prompt =
                new BiometricPrompt(
                        this,
                        ex,
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                KeychainFingerprintCache.disableAndClear(getApplicationContext());
                                navigateToAtlayoCanonical(session, "atlayo://settings");
                            }

                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                // A user cancel closes quietly; other errors show a toast and fall
                                // back to the password check.
                                boolean silent =
                                        errorCode == BiometricPrompt.ERROR_CANCELED
                                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                                if (isFinishing() || silent) {
                                    return;
                                }
                                CharSequence msg =
                                        errString != null && errString.length() > 0
                                                ? errString
                                                : getString(R.string.keychain_fp_auth_error_generic);
                                Toast.makeText(GeckoBrowserActivity.this, msg, Toast.LENGTH_SHORT).show();
                                showPasswordThenDisableFingerprintUnlock(session);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                /* Keep system UI up for retry. */
                            }
                        });
        BiometricPrompt.PromptInfo info =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.keychain_fp_verify_disable_title))
                        .setSubtitle(getString(R.string.keychain_fp_verify_disable_subtitle))
                        .setNegativeButtonText(getString(android.R.string.cancel))
                        .build();
        prompt.authenticate(info);
    }

    /**
     * The password check also unlocks the keychain when it succeeds.
     */
    private void showPasswordThenDisableFingerprintUnlock(@NonNull GeckoSession session) {
        EditText input = new EditText(this);
        input.setHint(R.string.keychain_password_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.keychain_fp_verify_disable_password_title)
                        .setMessage(R.string.keychain_fp_verify_disable_password_message)
                        .setView(input)
                        .setNegativeButton(android.R.string.cancel, (d, w) -> d.dismiss())
                        .setPositiveButton(R.string.atlayo_settings_keychain_fp_turn_off, (d, w) -> {
                            /* Replaced after show so invalid passwords do not dismiss. */
                        })
                        .create();
        dialog.setOnShowListener(
                d -> dialog
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(
                                v -> {
                                    String pw = input.getText() != null ? input.getText().toString() : "";
                                    if (!KeychainUnlockSession.unlock(this, pw)) {
                                        Toast.makeText(this, R.string.incorrect_keychain_password, Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }
                                    KeychainFingerprintCache.disableAndClear(getApplicationContext());
                                    dialog.dismiss();
                                    navigateToAtlayoCanonical(session, "atlayo://settings");
                                }));
        dialog.show();
    }

    private void clearPendingKeychainUnlock() {
        pendingKeychainUnlockSession = null;
        pendingKeychainUnlockCanon = null;
    }

    /**
     * Stores the target before the prompt, so callbacks on the main executor can finish it or fall
     * back to the password dialog. Any error, including a cancel, opens the password dialog.
     */
    private void showBiometricKeychainUnlock(@NonNull GeckoSession session, @NonNull String canon) {
        pendingKeychainUnlockSession = session;
        pendingKeychainUnlockCanon = canon;
        Executor ex = ContextCompat.getMainExecutor(this);
        BiometricPrompt prompt =
                new BiometricPrompt(
                        this,
                        ex,
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                finishBiometricKeychainUnlockSuccess();
                            }

                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                boolean silent =
                                        errorCode == BiometricPrompt.ERROR_CANCELED
                                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                                GeckoSession s = pendingKeychainUnlockSession;
                                String c = pendingKeychainUnlockCanon;
                                clearPendingKeychainUnlock();
                                if (isFinishing()) {
                                    return;
                                }
                                if (!silent) {
                                    CharSequence msg =
                                            errString != null && errString.length() > 0
                                                    ? errString
                                                    : getString(R.string.keychain_fp_auth_error_generic);
                                    Toast.makeText(GeckoBrowserActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                if (s != null && c != null) {
                                    showKeychainUnlockThenNavigate(s, c);
                                }
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                /* Keep system UI up for retry. */
                            }
                        });
        BiometricPrompt.PromptInfo info =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.keychain_fp_prompt_title))
                        .setSubtitle(getString(R.string.keychain_fp_prompt_subtitle))
                        .setNegativeButtonText(getString(R.string.keychain_fp_use_password_instead))
                        .build();
        prompt.authenticate(info);
    }

    /**
     * Unlocks with the master stored for fingerprint use. A missing master falls back to the
     * password dialog; one that fails to unlock also turns fingerprint unlock off.
     */
    private void finishBiometricKeychainUnlockSuccess() {
        String master = KeychainFingerprintCache.readStoredMaster(this);
        if (master == null || master.trim().isEmpty()) {
            Toast.makeText(this, R.string.keychain_fp_cache_missing, Toast.LENGTH_SHORT).show();
            GeckoSession s0 = pendingKeychainUnlockSession;
            String c0 = pendingKeychainUnlockCanon;
            clearPendingKeychainUnlock();
            if (!isFinishing() && s0 != null && c0 != null) {
                showKeychainUnlockThenNavigate(s0, c0);
            }
            return;
        }
        if (!KeychainUnlockSession.unlockFromDecryptedMaster(this, master)) {
            Toast.makeText(this, R.string.incorrect_keychain_password, Toast.LENGTH_SHORT).show();
            KeychainFingerprintCache.disableAndClear(getApplicationContext());
            GeckoSession s1 = pendingKeychainUnlockSession;
            String c1 = pendingKeychainUnlockCanon;
            clearPendingKeychainUnlock();
            if (!isFinishing() && s1 != null && c1 != null) {
                showKeychainUnlockThenNavigate(s1, c1);
            }
            return;
        }
        GeckoSession s = pendingKeychainUnlockSession;
        String c = pendingKeychainUnlockCanon;
        clearPendingKeychainUnlock();
        if (!isFinishing() && s != null && c != null) {
            navigateToAtlayoCanonical(s, c);
        }
    }

    /**
     * Offers enrollment only when the keychain is protected, the feature is off, biometrics are
     * available and the unlocked master can be read. Each branch ends by navigating to the target.
     */
    private void offerFingerprintEnrollmentAfterPasswordUnlock(@Nullable GeckoSession session, String canon) {
        BrowserPasswordStore st = BrowserPasswordStore.getInstance(this);
        if (!st.viewerNeedsKeychainPrompt(this)) {
            navigateToAtlayoCanonical(session, canon);
            return;
        }
        if (KeychainFingerprintCache.isFeatureEnabled(this)) {
            navigateToAtlayoCanonical(session, canon);
            return;
        }
        if (!canUseFingerprintUnlock()) {
            navigateToAtlayoCanonical(session, canon);
            return;
        }
        String master = KeychainUnlockSession.peekUnlockedMaster();
        if (master == null || master.trim().isEmpty()) {
            navigateToAtlayoCanonical(session, canon);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.keychain_fp_offer_title)
                .setMessage(R.string.keychain_fp_offer_message)
                .setNegativeButton(
                        R.string.keychain_fp_offer_no,
                        (d, w) -> navigateToAtlayoCanonical(session, canon))
                .setPositiveButton(
                        R.string.keychain_fp_offer_yes,
                        (d, w) -> {
                            KeychainFingerprintCache.enableWithMaster(
                                    GeckoBrowserActivity.this,
                                    master);
                            Toast.makeText(
                                            GeckoBrowserActivity.this,
                                            R.string.keychain_fp_enabled_toast,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            navigateToAtlayoCanonical(session, canon);
                        })
                .setOnCancelListener(d -> navigateToAtlayoCanonical(session, canon))
                .show();
    }


    /**
     * Hides the keyboard from both the omnibar and whatever is focused, resets to the tabs pane,
     * shows the grid scrolled to the current tab, refreshes its thumbnail and requests the
     * workspace list.
     */
    private void showTabsOverview() {
        hideNativePasswordSuggestionsNow();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && urlEditText != null && urlEditText.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
        }
        if (urlEditText != null) {
            urlEditText.clearFocus();
        }
        if (imm != null) {
            View focused = getCurrentFocus();
            if (focused != null && focused.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
        hideTabsWorkspaceSheetImmediate();
        resetTabsOverviewToTabsPane();
        tabsOverviewLayout.setVisibility(View.VISIBLE);
        resetChromeAutoHideScrollTracking();
        snapChromeOverlayStripVisible(false);
        tabsAdapter.notifyDataSetChanged();
        scrollTabsOverviewToCurrentSession();
        refreshDisplayedTabThumbnailInGrid();
        updateTabCountBadge();
        updateWorkspaceSwitcherUi();
        BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
    }

    private void scrollTabsOverviewToCurrentSession() {
        if (recyclerTabs == null) {
            return;
        }
        GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
        if (current == null && geckoView != null) {
            current = geckoView.getSession();
        }
        if (current == null) {
            return;
        }
        int pos = BrowserSessionManager.getInstance().getSessions().indexOf(current);
        if (pos < 0) {
            return;
        }
        // Posted so the grid has laid out its items before scrolling.
        recyclerTabs.post(() -> recyclerTabs.smoothScrollToPosition(pos));
    }

    private void hideTabsOverview() {
        // Closing the overview also drops the undo bar and any open overview sheet.
        dismissTabClosedUndoBar();
        hideTabsWorkspaceSheetImmediate();
        hideTabsCloseAllSheetImmediate();
        resetTabsOverviewToTabsPane();
        tabsOverviewLayout.setVisibility(View.GONE);
        updateTabCountBadge();
    }

    private void hideBrowserMenuImmediate() {
        if (browserMenuOverlay != null) {
            browserMenuOverlay.setVisibility(View.GONE);
        }
        browserMenuSheetShowing = false;
        if (browserMenuSheetScroll != null) {
            browserMenuSheetScroll.animate().cancel();
            browserMenuSheetScroll.setTranslationY(0f);
        }
        if (browserMenuScrim != null) {
            browserMenuScrim.animate().cancel();
            browserMenuScrim.setAlpha(0f);
        }
    }

    /**
     * Slide sheet away + fade scrim, then hide all. If sheet was already closed, runs {@code afterHidden} directly.
     */
    private void hideBrowserMenuAnimated(@Nullable Runnable afterHidden) {
        if (browserMenuOverlay == null
                || browserMenuSheetScroll == null
                || browserMenuScrim == null) {
            if (afterHidden != null) {
                afterHidden.run();
            }
            return;
        }
        if (!browserMenuSheetShowing) {
            if (afterHidden != null) {
                afterHidden.run();
            }
            return;
        }
        hideKeyboard();
        browserMenuSheetScroll.animate().cancel();
        browserMenuScrim.animate().cancel();
        final float h = browserMenuSheetScroll.getHeight();
        final float endY = h > 0f ? h : 800f;
        browserMenuSheetScroll
                .animate()
                .translationY(endY)
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(
                        () -> {
                            browserMenuOverlay.setVisibility(View.GONE);
                            browserMenuSheetShowing = false;
                            browserMenuSheetScroll.setTranslationY(0f);
                            if (afterHidden != null) {
                                afterHidden.run();
                            }
                        })
                .start();
        browserMenuScrim.animate().alpha(0f).setDuration(240).start();
    }

    /**
     * Shows the stored name, or the guest string if it is blank, and an avatar from a data:image
     * base64 value or an http URL fetched on a new thread. Anything else keeps the launcher icon.
     */
    private void populateBrowserMenuProfile() {
        TextView name = findViewById(R.id.menu_profile_name);
        ImageView avatar = findViewById(R.id.menu_profile_avatar);
        if (name == null || avatar == null) {
            return;
        }
        avatar.setImageResource(R.mipmap.ic_launcher_round);
        SharedPreferences prefs =
                getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        String userName = prefs.getString("name", "Guest");
        String avatarUrl = prefs.getString("avatar", "");
        name.setText(userName.isEmpty() ? getString(R.string.profile_guest) : userName);
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            return;
        }
        if (avatarUrl.startsWith("data:image")) {
            try {
                byte[] decoded =
                        Base64.decode(
                                avatarUrl.substring(avatarUrl.indexOf(",") + 1), Base64.DEFAULT);
                avatar.setImageBitmap(
                        BitmapFactory.decodeByteArray(decoded, 0, decoded.length));
            } catch (Exception e) {
                Log.w("GeckoAtlayo", "menu avatar base64 decode failed", e);
            }
        } else if (avatarUrl.startsWith("http")) {
            new Thread(
                            () -> {
                                try {
                                    URL url = new URL(avatarUrl);
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    try {
                                        conn.setDoInput(true);
                                        conn.connect();
                                        try (InputStream in = conn.getInputStream()) {
                                            Bitmap bmp = BitmapFactory.decodeStream(in);
                                            runOnUiThread(() -> avatar.setImageBitmap(bmp));
                                        }
                                    } finally {
                                        conn.disconnect();
                                    }
                                } catch (Exception e) {
                                    Log.w("GeckoAtlayo", "menu avatar http load failed", e);
                                }
                            })
                    .start();
        }
    }

    /**
     * Open the welcome page tile editor with the current page pinned,
     * e.g. atlayo://welcome?tiles_pin=<url>&tiles_pin_title=<title>&tiles_edit=1
     */
    private void navigatePinCurrentPageToWelcomeTablo() {
        GeckoSession session = BrowserSessionManager.getInstance().getCurrentSession();
        if (session == null) {
            return;
        }
        String u = BrowserSessionManager.getInstance().getUrl(session);
        // Only URLs that normalizeHttpsUrl accepts can be pinned; others show the non-web-page
        // toast.
        String canon = BrowserHistoryStore.normalizeHttpsUrl(u);
        if (canon == null) {
            Toast.makeText(this, R.string.bookmark_add_failed_non_web_page, Toast.LENGTH_SHORT).show();
            return;
        }
        String title = BrowserSessionManager.getInstance().getTitle(session);
        Uri.Builder b = Uri.parse("atlayo://welcome").buildUpon();
        b.appendQueryParameter("tiles_pin", canon);
        if (title != null && !title.trim().isEmpty()) {
            b.appendQueryParameter("tiles_pin_title", title.trim());
        }
        b.appendQueryParameter("tiles_edit", "1");
        navigateToAtlayoCanonical(session, b.build().toString());
    }

    /**
     * Make the sheet visible and animate it up from the bottom edge.
     */
    private void presentBrowserMenuSheet() {
        if (browserMenuOverlay == null || browserMenuSheetScroll == null || browserMenuScrim == null) {
            return;
        }
        populateBrowserMenuProfile();
        browserMenuOverlay.setVisibility(View.VISIBLE);
        browserMenuSheetShowing = true;

        // Reset initial state before animation
        browserMenuSheetScroll.animate().cancel();
        browserMenuScrim.animate().cancel();

        // Measure then slide up
        browserMenuSheetScroll.post(() -> {
            float h = browserMenuSheetScroll.getHeight();
            if (h <= 0f) {
                // fallback: slide from far below
                h = 800f;
            }
            browserMenuSheetScroll.setTranslationY(h);
            browserMenuScrim.setAlpha(0f);

            browserMenuSheetScroll.animate()
                .translationY(0f)
                .setDuration(260)
                .setInterpolator(new DecelerateInterpolator())
                .start();
            browserMenuScrim.animate()
                .alpha(1f)
                .setDuration(260)
                .start();
        });
    }

    /**
     * Each cell closes the menu first and runs its action after the slide-out ends.
     */
    private void setupBrowserMenuActions() {
        browserMenuOverlay = findViewById(R.id.browser_menu_overlay);
        browserMenuScrim = findViewById(R.id.browser_menu_scrim);
        browserMenuSheetScroll = findViewById(R.id.browser_menu_sheet_scroll);
        if (browserMenuScrim != null) {
            browserMenuScrim.setOnClickListener(v -> hideBrowserMenuAnimated(null));
        }

        View cellNewTab = findViewById(R.id.menu_cell_new_tab);
        if (cellNewTab != null) {
            cellNewTab.setOnClickListener(v -> hideBrowserMenuAnimated(() -> {
                createNewTab(getBrowserHomepage());
                hideTabsOverview();
            }));
        }
        View cellPasswords = findViewById(R.id.menu_cell_passwords);
        if (cellPasswords != null) {
            cellPasswords.setOnClickListener(v -> hideBrowserMenuAnimated(() -> {
                GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
                if (s != null) {
                    navigateToAtlayoCanonical(s, "atlayo://keychain");
                }
            }));
        }
        View cellSettings = findViewById(R.id.menu_cell_settings);
        if (cellSettings != null) {
            cellSettings.setOnClickListener(v -> hideBrowserMenuAnimated(() -> {
                GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
                if (s != null) {
                    navigateToAtlayoCanonical(s, "atlayo://settings");
                }
            }));
        }
        View cellDownloads = findViewById(R.id.menu_cell_downloads);
        if (cellDownloads != null) {
            cellDownloads.setOnClickListener(v -> hideBrowserMenuAnimated(() -> {
                GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
                if (s != null) {
                    navigateToAtlayoCanonical(s, "atlayo://downloads");
                }
            }));
        }
        View cellBookmarksGrid = findViewById(R.id.menu_cell_bookmarks_grid);
        if (cellBookmarksGrid != null) {
            cellBookmarksGrid.setOnClickListener(v -> hideBrowserMenuAnimated(() -> {
                showTabsOverview();
                switchTabsOverviewPane(TabsOverviewPane.BOOKMARKS_FOLDERS);
            }));
        }
        View cellHistory = findViewById(R.id.menu_cell_history_grid);
        if (cellHistory != null) {
            cellHistory.setOnClickListener(v -> hideBrowserMenuAnimated(() -> {
                GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
                if (s != null) {
                    navigateToAtlayoCanonical(s, "atlayo://history");
                }
            }));
        }
        View cellAddBookmarksSheet = findViewById(R.id.menu_cell_add_bookmarks_sheet);
        if (cellAddBookmarksSheet != null) {
            cellAddBookmarksSheet.setOnClickListener(v -> hideBrowserMenuAnimated(() ->
                    showBookmarkAddBottomSheet(null, null)));
        }
        View cellMoveGroup = findViewById(R.id.menu_cell_move_group);
        if (cellMoveGroup != null) {
            cellMoveGroup.setOnClickListener(v -> hideBrowserMenuAnimated(() -> {
                showTabsOverview();
                // Posted so the overview is showing before the workspace sheet opens over it.
                mainHandler.post(this::showTabsWorkspaceBottomSheet);
            }));
        }
        View cellTablo = findViewById(R.id.menu_cell_tablo);
        if (cellTablo != null) {
            cellTablo.setOnClickListener(v -> hideBrowserMenuAnimated(this::navigatePinCurrentPageToWelcomeTablo));
        }
        View exitToApp = findViewById(R.id.menu_exit_to_app);
        if (exitToApp != null) {
            exitToApp.setOnClickListener(v -> hideBrowserMenuAnimated(this::exitBrowserToMainApp));
        }
    }

    private void showBrowserMenu() {
        if (browserMenuOverlay == null) {
            return;
        }
        hideKeyboard();
        if (tabsBookmarkAddSheetShowing) {
            // Close the bookmark bottom-sheet first, then open the menu sheet, keeping them non-overlapping
            hideBookmarkAddSheetAnimated(() -> presentBrowserMenuSheet());
            return;
        }
        presentBrowserMenuSheet();
    }

    private void cancelPendingNativePasswordSuggestionsShow() {
        mainHandler.removeCallbacks(pmNativeSuggestionShowRunnable);
        pmNativeSuggestPendingSession = null;
        pmNativeSuggestPendingUrl = null;
        pmNativeSuggestPendingPrefer = null;
    }

    private void flushPendingNativePasswordSuggestions() {
        GeckoSession session = pmNativeSuggestPendingSession;
        String pageUrl = pmNativeSuggestPendingUrl;
        String prefer = pmNativeSuggestPendingPrefer;
        // The pending request is read, then cleared, before showing, so a repeat call does
        // nothing.
        cancelPendingNativePasswordSuggestionsShow();
        if (session == null || pageUrl == null || isFinishing()) {
            return;
        }
        applyNativePasswordSuggestions(session, pageUrl, prefer != null ? prefer : "");
    }

    /**
     * A focus cancels any pending blur-hide, so moving between fields keeps the strip. The show
     * waits 90 ms, and a newer focus replaces the older request.
     */
    private void queueNativePasswordSuggestionsShow(GeckoSession session, String pageUrl, String prefer) {
        if (session == null || isFinishing()) {
            return;
        }
        mainHandler.removeCallbacks(pmNativeSuggestionBlurHideRunnable);
        pmNativeSuggestPendingSession = session;
        pmNativeSuggestPendingUrl = pageUrl == null ? "" : pageUrl;
        pmNativeSuggestPendingPrefer = prefer;
        mainHandler.removeCallbacks(pmNativeSuggestionShowRunnable);
        mainHandler.postDelayed(pmNativeSuggestionShowRunnable, 90L);
    }

    /**
     * After blur, leave a short window for focus to move to another field. Re-focus shows the strip
     * via {@link #queueNativePasswordSuggestionsShow}.
     */
    private void scheduleNativePasswordSuggestionsBlurHide() {
        cancelPendingNativePasswordSuggestionsShow();
        mainHandler.removeCallbacks(pmNativeSuggestionBlurHideRunnable);
        mainHandler.postDelayed(pmNativeSuggestionBlurHideRunnable, 280L);
    }

    private void hideNativePasswordSuggestionsNow() {
        // Cancels both the pending hide and any pending show before clearing the chips.
        mainHandler.removeCallbacks(pmNativeSuggestionBlurHideRunnable);
        cancelPendingNativePasswordSuggestionsShow();
        LinearLayout strip = findViewById(R.id.password_suggestion_chips);
        LinearLayout wrap = findViewById(R.id.password_suggestion_container);
        if (strip != null) {
            strip.removeAllViews();
        }
        if (wrap != null) {
            wrap.setVisibility(View.GONE);
        }
    }

    /**
     * Keep the floating suggestion chips above the bottom chrome overlay strip when the address bar
     * is at the bottom and the strip is shown.
     */
    private void updateNativePasswordSuggestionStripBottomInset() {
        LinearLayout wrap = findViewById(R.id.password_suggestion_container);
        if (wrap == null || wrap.getVisibility() != View.VISIBLE) {
            return;
        }
        ViewGroup.LayoutParams raw = wrap.getLayoutParams();
        if (!(raw instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams wlp = (FrameLayout.LayoutParams) raw;
        // A bottom bar shown at 177 px sets the chips' bottom margin to 177; a top bar or a hidden
        // strip sets 0.
        int overlap = 0;
        if (isAddressBarBottomPreference()) {
            View strip = findViewById(R.id.chrome_overlay_strip);
            if (strip != null && Math.abs(strip.getTranslationY()) < 1f) {
                overlap = getChromeOverlayStripHeightPx();
            }
        }

        if (wlp.bottomMargin != overlap) {
            wlp.bottomMargin = overlap;
            wrap.setLayoutParams(wlp);
        }
    }

    /**
     * Builds one chip for each saved credential with a password for the page. Chips are labelled
     * by username or a generic label, and labels longer than 34 characters are cut to 32 plus an
     * ellipsis. The strip hides if none qualify.
     */
    private void applyNativePasswordSuggestions(GeckoSession session, String pageUrl, String prefer) {
        if (isFinishing()) {
            return;
        }
        // Requests for a tab that is no longer on screen are dropped.
        if ((geckoView != null ? geckoView.getSession() : null) != session) {
            return;
        }
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
            hideNativePasswordSuggestionsNow();
            return;
        }
        BrowserPasswordStore store = BrowserPasswordStore.getInstance(this);
        JSONArray creds = store.getCredentialsForPageUrl(pageUrl, prefer);
        LinearLayout strip = findViewById(R.id.password_suggestion_chips);
        LinearLayout wrap = findViewById(R.id.password_suggestion_container);
        if (strip == null || wrap == null) {
            return;
        }
        strip.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int gap = Math.max(1, Math.round(8 * density));
        boolean added = false;
        try {
            for (int i = 0; i < creds.length(); i++) {
                JSONObject o = creds.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String pw = o.optString("password", "");
                if (pw.isEmpty()) {
                    continue;
                }
                String user = o.optString("username", "");
                String label = user.trim().isEmpty()
                        ? getString(R.string.browser_pm_chip_saved_login)
                        : user.trim();
                if (label.length() > 34) {
                    label = label.substring(0, 32) + "…";
                }
                TextView chip = new TextView(this);
                chip.setText(label);
                chip.setTextColor(Color.WHITE);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                chip.setTypeface(Typeface.DEFAULT_BOLD);
                int pv = Math.max(1, Math.round(10 * density));
                int ph = Math.max(1, Math.round(14 * density));
                chip.setPadding(ph, pv, ph, pv);
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(999f);
                bg.setColor(0x33FFFFFF);
                bg.setStroke(Math.max(1, Math.round(1 * density)), 0x44FFFFFF);
                chip.setBackground(bg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(gap);
                chip.setLayoutParams(lp);
                // Tapping hides the strip first, then fills the page.
                chip.setOnClickListener(v -> {
                    hideNativePasswordSuggestionsNow();
                    injectPmFillIntoFocusedPasswordField(session, user, pw);
                });
                strip.addView(chip);
                added = true;
            }
        } catch (Exception ignored) {
        }
        if (!added) {
            wrap.setVisibility(View.GONE);
        } else {
            wrap.setVisibility(View.VISIBLE);
            // Apply the bottom inset after layout.
            wrap.post(this::updateNativePasswordSuggestionStripBottomInset);
        }
    }

    /**
     * Fills the focused password field, or the first one, and a likely username field in the page.
     * Values are base64-encoded and quoted as JS strings, set through the native value setter, and
     * followed by input and change events so page scripts see them.
     */
    private void injectPmFillIntoFocusedPasswordField(GeckoSession session, String username, String password) {
        try {
            // Base64 keeps quotes and line breaks in the values from breaking the script source;
            // atob in the page reverses it.
            String userB64 = Base64.encodeToString(username.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            String passB64 = Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // Username lookup: the first visible, text-like input in the password field's form,
            // else the nearest visible such input earlier in the document.
            String js =
                    "(function(){try{"
                            + "var u=atob(" + JSONObject.quote(userB64) + ");"
                            + "var p=atob(" + JSONObject.quote(passB64) + ");"
                            + "var pw=document.querySelector('input[type=password]:focus')"
                            + "||document.querySelector('input[type=password]');"
                            + "if(!pw)return;"
                            + "function vis(el){if(!el)return false;"
                            + "var s=getComputedStyle(el);if(s.display==='none'||s.visibility==='hidden'||parseFloat(s.opacity)===0)return false;"
                            + "var r=el.getBoundingClientRect();return r.width>1&&r.height>1;}"
                            + "function okUser(el){if(!el||el.tagName!=='INPUT')return false;"
                            + "var t=(el.type||'text').toLowerCase();"
                            + "return !({password:1,hidden:1,submit:1,button:1,reset:1,checkbox:1,radio:1,file:1,image:1,range:1,color:1})[t];}"
                            + "function findUser(pe){"
                            + "var f=pe.closest&&pe.closest('form');"
                            + "if(f){var ins=[].slice.call(f.querySelectorAll('input')).filter(function(x){return okUser(x)&&vis(x);});"
                            + "var ix=ins.indexOf(pe);if(ix>0)return ins[ix-1];"
                            + "if(ix<0&&ins.length)return ins[0];}"
                            + "var all=[].slice.call(document.querySelectorAll('input')),vi=all.indexOf(pe);"
                            + "for(var j=vi-1;j>=0;j--){var el=all[j];if(okUser(el)&&vis(el))return el;}"
                            + "return null;}"
                            + "function setv(el,v){if(!el)return;"
                            + "var proto=Object.getPrototypeOf(el),desc=Object.getOwnPropertyDescriptor(proto,'value');"
                            + "if(desc&&desc.set)desc.set.call(el,v);else el.value=v;"
                            + "try{el.dispatchEvent(new InputEvent('input',{bubbles:true,cancelable:true}));}catch(e){el.dispatchEvent(new Event('input',{bubbles:true}));}"
                            + "el.dispatchEvent(new Event('change',{bubbles:true}));}"
                            + "var ue=findUser(pw);"
                            + "if(ue&&u)setv(ue,u);"
                            + "setv(pw,p);pw.focus();"
                            + "}catch(e){}})();";
            session.loadUri("javascript:" + Uri.encode(js));
        } catch (Exception e) {
            Log.e("GeckoAtlayo", "injectPmFillIntoFocusedPasswordField", e);
        }
    }

    /**
     * One delegate serves both port connections from content scripts and one-off messages; it is
     * created under the activity's lock.
     */
    private WebExtension.MessageDelegate getOrCreateKeychainMessageDelegate() {
        synchronized (this) {
            if (keychainMessageDelegate == null) {
                keychainMessageDelegate = new WebExtension.MessageDelegate() {
                    @Override
                    public void onConnect(WebExtension.Port port) {
                        port.setDelegate(new WebExtension.PortDelegate() {
                            @Override
                            public void onPortMessage(Object message, WebExtension.Port port) {
                                try {
                                    JSONObject msgObj = (JSONObject) message;
                                    String type = msgObj.optString("type");
                                    String pageUrl = msgObj.optString("url");

                                    // A content-script port may act only for its own origin; a
                                    // message naming another page's URL is dropped.
                                    WebExtension.MessageSender portSender = port.sender;
                                    if (portSender != null
                                            && portSender.environmentType == WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT
                                            && !isSameOrigin(pageUrl, portSender.url)) {
                                        return;
                                    }

                                    // The reply echoes _reqId and clientToken so the script can
                                    // match it to its request.
                                    if ("GET_CREDENTIALS".equals(type)) {
                                        String prefer = msgObj.optString("preferUsername", "");
                                        JSONArray creds = BrowserPasswordStore.getInstance(GeckoBrowserActivity.this)
                                                .getCredentialsForPageUrl(pageUrl, prefer);
                                        JSONObject response = new JSONObject();
                                        response.put("type", "CREDENTIALS_RESPONSE");
                                        response.put("credentials", creds);
                                        long reqId = msgObj.optLong("_reqId", 0);
                                        if (reqId != 0) response.put("_reqId", reqId);
                                        String clientToken = msgObj.optString("clientToken", "");
                                        if (!clientToken.isEmpty()) response.put("clientToken", clientToken);
                                        port.postMessage(response);

                                    } else if ("SAVE_CREDENTIAL".equals(type)) {
                                        String username = msgObj.optString("username");
                                        String password = msgObj.optString("password");
                                        try {
                                            JSONObject credPayload = BrowserPasswordStore.getInstance(GeckoBrowserActivity.this)
                                                    .upsertCredential(pageUrl, username, password);
                                            if (credPayload != null) {
                                                BrowserSocketCoordinator.get(GeckoBrowserActivity.this)
                                                        .emitSaveBrowserPassword(credPayload);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onDisconnect(WebExtension.Port port) {
                            }
                        });
                    }

                    // Handles one-off messages sent to the keychain app name; unknown types and
                    // non-JSON messages return null. Most handlers require a top-level frame and a
                    // session, then move to the UI thread.
                    @Override
                    public GeckoResult<Object> onMessage(String nativeApp, Object message, WebExtension.MessageSender sender) {
                        if (!"atlayo_keychain".equals(nativeApp)) {
                            return null;
                        }
                        if (!(message instanceof JSONObject)) {
                            return null;
                        }
                        final JSONObject msgObj = (JSONObject) message;
                        final String type = msgObj.optString("type");

                        if ("PM_PASSWORD_FOCUS".equals(type)) {
                            if (!sender.isTopLevel()) {
                                return GeckoResult.fromValue(null);
                            }
                            final GeckoSession s = sender.session;
                            if (s == null) {
                                return GeckoResult.fromValue(null);
                            }
                            final String pageUrl = msgObj.optString("pageUrl", "");
                            final String prefer = msgObj.optString("preferUsername", "");
                            runOnUiThread(() -> queueNativePasswordSuggestionsShow(s, pageUrl, prefer));
                            return GeckoResult.fromValue(null);
                        }

                        // Blur carries no session check; it only schedules a delayed hide.
                        if ("PM_PASSWORD_BLUR".equals(type)) {
                            runOnUiThread(() -> scheduleNativePasswordSuggestionsBlurHide());
                            return GeckoResult.fromValue(null);
                        }

                        // The keychain page reports its view state, so back knows whether to exit
                        // a detail view, discard an edit or leave.
                        if ("KC_BACK_STATE".equals(type)) {
                            if (!sender.isTopLevel()) {
                                return GeckoResult.fromValue(null);
                            }
                            GeckoSession gs = sender.session;
                            if (gs == null) {
                                return GeckoResult.fromValue(null);
                            }
                            boolean detail = msgObj.optBoolean("detail");
                            boolean edit = msgObj.optBoolean("edit");
                            runOnUiThread(() -> {
                                if (isDestroyed() || isFinishing()) {
                                    return;
                                }
                                if (!detail) {
                                    keychainViewerBackUi.remove(gs);
                                    return;
                                }
                                if (edit) {
                                    keychainViewerBackUi.put(gs, KeychainViewerBackUi.EDITING_IN_DETAIL);
                                } else {
                                    keychainViewerBackUi.put(gs, KeychainViewerBackUi.DETAIL_VIEW);
                                }
                            });
                            return GeckoResult.fromValue(null);
                        }

                        if ("KC_CLIPBOARD_COPY".equals(type)) {
                            if (!sender.isTopLevel()) {
                                return GeckoResult.fromValue(null);
                            }
                            GeckoSession gs = sender.session;
                            if (gs == null) {
                                return GeckoResult.fromValue(null);
                            }
                            // Copy requests are honoured only while the tab is on the keychain
                            // page.
                            if (!AtlayoInternalPages.isAtlayoKeychainUrl(BrowserSessionManager.getInstance().getUrl(gs))) {
                                return GeckoResult.fromValue(null);
                            }
                            String copyText = msgObj.optString("text", "");
                            if (copyText.isEmpty()) {
                                return GeckoResult.fromValue(null);
                            }
                            runOnUiThread(() -> {
                                if (isDestroyed() || isFinishing()) {
                                    return;
                                }
                                copyToClipboard(getString(R.string.app_name), copyText, getString(R.string.atlayo_copied_clipboard));
                            });
                            return GeckoResult.fromValue(null);
                        }

                        // Theme colours from top-level pages tint the status bar; an empty or
                        // unparsable value clears the tint.
                        if ("THEME_COLOR".equals(type)) {
                            if (!sender.isTopLevel()) {
                                return GeckoResult.fromValue(null);
                            }
                            final GeckoSession s = sender.session;
                            if (s == null) {
                                return GeckoResult.fromValue(null);
                            }
                            final String raw = msgObj.optString("themeColor", "").trim();
                            runOnUiThread(() -> {
                                if (isDestroyed() || isFinishing()) {
                                    return;
                                }
                                final Integer parsed = raw.isEmpty() ? null : parseThemeColorCss(raw);
                                if (parsed != null) {
                                    sessionThemeStatusArgb.put(s, parsed);
                                } else {
                                    sessionThemeStatusArgb.remove(s);
                                }
                                if (BrowserSessionManager.getInstance().getCurrentSession() == s) {
                                    applyBrowserSystemBarsForCurrentSession();
                                }
                            });
                            return GeckoResult.fromValue(null);
                        }
                        return null;
                    }
                };
            }
            return keychainMessageDelegate;
        }
    }

    private static boolean isSameOrigin(@Nullable String a, @Nullable String b) {
        if (a == null || b == null) {
            return false;
        }
        Uri ua = Uri.parse(a);
        Uri ub = Uri.parse(b);
        String sa = ua.getScheme();
        String sb = ub.getScheme();
        String ha = ua.getHost();
        String hb = ub.getHost();
        if (sa == null || sb == null || ha == null || hb == null) {
            return false;
        }
        return sa.equalsIgnoreCase(sb) && ha.equalsIgnoreCase(hb) && ua.getPort() == ub.getPort();
    }

    private void attachKeychainSessionMessageDelegate(@NonNull GeckoSession session) {
        if (mExtension == null) {
            return;
        }
        session.getWebExtensionController()
                .setMessageDelegate(mExtension, getOrCreateKeychainMessageDelegate(), "atlayo_keychain");
    }

    /**
     * Installs the built-in extension once per activity instance. Sessions that exist when it
     * arrives are attached in the accept callback; later ones attach directly.
     */
    private void setupKeychainExtension(final @NonNull GeckoSession session) {
        if (mExtension == null) {
            sRuntime.getWebExtensionController()
                    .ensureBuiltIn("resource://android/assets/extension/", "atlayo_keychain@atlayo.com")
                    .accept(extension -> {
                                mExtension = extension;
                                extension.setMessageDelegate(getOrCreateKeychainMessageDelegate(), "atlayo_keychain");
                                List<GeckoSession> list = BrowserSessionManager.getInstance().getSessions();
                                for (int i = 0; i < list.size(); i++) {
                                    attachKeychainSessionMessageDelegate(list.get(i));
                                }
                            },
                            e -> e.printStackTrace()
                    );
        }
        attachKeychainSessionMessageDelegate(session);
    }

    @Override
    protected void onStart() {
        // Only the session on screen is made active.
        super.onStart();
        GeckoSession current = geckoView != null ? geckoView.getSession() : null;
        if (current != null) {
            current.setActive(true);
        }
    }

    @Override
    protected void onStop() {
        GeckoSession current = geckoView != null ? geckoView.getSession() : null;
        if (current != null) {
            current.setActive(false);
        }
        // Leaving the foreground locks the keychain again, so returning requires unlock.
        KeychainUnlockSession.clear();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the UI language changed while this Activity was paused, recreate it in the current language.
        String currentLang = BrowserLocaleHelper.resolveLangCode(getApplicationContext());
        if (appliedBrowserUiLang != null && !appliedBrowserUiLang.equals(currentLang)) {
            appliedBrowserUiLang = currentLang;
            recreate();
            return;
        }

        BrowserSocketCoordinator.get(this).setListener(this);
        BrowserSocketCoordinator.get(this).ensureSocket();
        // After bootstrap, a delayed list request picks up changes made elsewhere while the
        // activity was away.
        if (!BrowserSocketCoordinator.get(this).getSub().isEmpty()  && mobileWorkspaceBootstrapDone) {
            mainHandler.removeCallbacks(refreshWorkspacesListAfterConnectRunnable);
            mainHandler.postDelayed(refreshWorkspacesListAfterConnectRunnable, 500);
        }

        GeckoSession cur = BrowserSessionManager.getInstance().getCurrentSession();
        if (cur != null) {
            String url = BrowserSessionManager.getInstance().getUrl(cur);
            // A keychain tab left open goes back through the unlock gate, since onStop locked the
            // keychain.
            if (BrowserPasswordStore.getInstance(this).viewerNeedsKeychainPrompt(this)
                    && AtlayoInternalPages.isAtlayoKeychainUrl(url)
                    && !KeychainUnlockSession.isUnlocked()) {
                navigateToAtlayoCanonical(cur, url);
            }
        }
        applyAddressBarPosition();
        applyBrowserSystemBarsForCurrentSession();
        applyBrowserSwipeRefreshThemeColors();
        updateWorkspaceSwitcherUi();
    }

    @Override
    protected void onDestroy() {
        // Unregisters listeners, removes queued runnables, disconnects the socket and stops both
        // executors. Sessions stay in BrowserSessionManager for the next instance.
        if (themeChangeListener != null) {
            getSharedPreferences("BrowserProfile", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(themeChangeListener);
        }
        if (userDataLangListener != null) {
            getSharedPreferences("UserData", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(userDataLangListener);
        }
        tabThumbCaptureHandler.removeCallbacks(deferredThumbnailRunnable);
        if (mobileWorkspaceSaveRunnable != null) {
            mainHandler.removeCallbacks(mobileWorkspaceSaveRunnable);
        }
        mainHandler.removeCallbacks(bookmarksCloudFlushRunnable);
        if (mobileWorkspaceBootstrapTimeoutRunnable != null) {
            mainHandler.removeCallbacks(mobileWorkspaceBootstrapTimeoutRunnable);
        }
        mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
        mainHandler.removeCallbacks(browserSwipeRefreshTimeoutRunnable);
        mainHandler.removeCallbacks(browserSwipeRefreshFinishBackupRunnable);
        mainHandler.removeCallbacks(pmNativeSuggestionBlurHideRunnable);
        mainHandler.removeCallbacks(pmNativeSuggestionShowRunnable);
        hideNativePasswordSuggestionsNow();
        mainHandler.removeCallbacks(refreshWorkspacesListAfterConnectRunnable);
        BrowserSocketCoordinator.get(this).setListener(null);
        BrowserSocketCoordinator.get(this).disconnect();
        dismissTabClosedUndoBar();
        if (workspacePreviewIo != null) {
            workspacePreviewIo.shutdown();
            workspacePreviewIo = null;
        }
        if (keychainHtmlIo != null) {
            keychainHtmlIo.shutdown();
            keychainHtmlIo = null;
        }
        teardownKeyboardChromeHideListener();
        cancelClipboardPermissionSheetForLifecycle();
        super.onDestroy();
    }

    /** After a cloud history sync, refresh the visible history page if needed. */
    @Override
    public void onBrowserHistorySynced() {
        // Regenerates the history page only if it is what the current tab shows.
        GeckoSession curSession = BrowserSessionManager.getInstance().getCurrentSession();
        if (curSession != null) {
            String currentUrl = BrowserSessionManager.getInstance().getUrl(curSession);
            if (AtlayoInternalPages.isAtlayoHistoryUrl(currentUrl)) {
                navigateToAtlayoCanonical(curSession, currentUrl);
            }
        }
    }

    @Override
    public void onBrowserPasswordsSynced(boolean hadCloudEntries) {
        // Regenerates the keychain page only when the sync brought entries and the current tab
        // shows it.
        if (hadCloudEntries) {
            GeckoSession curSession = BrowserSessionManager.getInstance().getCurrentSession();
            if (curSession != null) {
                String currentUrl = BrowserSessionManager.getInstance().getUrl(curSession);
                if (AtlayoInternalPages.isAtlayoKeychainUrl(currentUrl)) {
                    navigateToAtlayoCanonical(curSession, currentUrl);
                }
            }
        }
    }

    /** After a cloud bookmark sync, reload the visible bookmark panels. */
    @Override
    public void onBrowserBookmarksSynced(boolean hadCloudEntries) {
        // Reloads the overview lists and the sheet's folder list only when the sync brought
        // entries.
        if (hadCloudEntries) {
            refreshBookmarkOverviewAdaptersIfVisible();
            if (tabsBookmarkAddSheetShowing && bookmarkSheetFoldersAdapter != null) {
                bookmarkSheetFoldersAdapter.setFolders(BrowserBookmarkStore.getInstance(this).listFolders());
            }
        }
    }

    /**
     * On connect, pushes the current workspace and asks for the list 700 ms later; the delayed
     * request replaces any pending one.
     */
    @Override
    public void onBrowserSocketSessionReady() {
        if (isFinishing()) {
            return;
        }
        scheduleMobileWorkspaceCloudSave();
        mainHandler.removeCallbacks(refreshWorkspacesListAfterConnectRunnable);
        mainHandler.postDelayed(refreshWorkspacesListAfterConnectRunnable, 700);
    }

    @Override
    public void onBrowserWorkspacesResponse(@NonNull JSONObject msg) {
        handleBrowserWorkspacesResponseOnUi(msg);
    }

    /**
     * Applies a pushed update only for the active workspace, and only if it is newer than both
     * known revisions. An update without a revision passes the revision check.
     */
    @Override
    public void onBrowserWorkspaceRemoteUpdate(@Nullable JSONObject msg) {
        if (msg == null || isFinishing()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        String storedKey = prefs.getString("browser_mobile_workspace_key", "");
        if (storedKey == null || storedKey.isEmpty() || !storedKey.equals(msg.optString("workspaceKey", ""))) {
            return;
        }
        long incomingMs = msg.optLong("updatedAtMs", 0L);
        long known = getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                .getLong("browser_mobile_workspace_server_rev_ms", 0L);
        if (incomingMs > 0 && incomingMs <= Math.max(lastAppliedRemoteWorkspaceUpdatedAtMs, known)) {
            return;
        }
        JSONObject state = BrowserMobileWorkspace.workspaceStateFromRow(msg);
        if (state == null) {
            return;
        }
        String label = msg.optString("label", "").trim();
        // On the main thread it records the revision, delays pushes for 5 s, and reconciles tabs
        // incrementally while keeping the active tab.
        mainHandler.post(() -> {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            if (incomingMs > 0) {
                rememberMobileWorkspaceServerRevisionFromRow(msg);
            }
            suppressWorkspaceCloudPushUntilElapsedMs = SystemClock.elapsedRealtime() + 5000;
            if (!label.isEmpty()) {
                prefs.edit().putString("browser_mobile_workspace_label", label).apply();
            }
            mobileWorkspaceCloudSaveEnabled = true;
            mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
            applyMobileWorkspaceState(state, true);
            updateWorkspaceSwitcherUi();
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing main activity instead of stacking a new
     * one.
     */
    private void exitBrowserToMainApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * On the keychain list, back replaces the keychain with the homepage in history. Otherwise it
     * goes back in history, leaves the keychain for home, or closes the browser task.
     */
    private void delegateBrowserNormalBack(@Nullable GeckoSession session) {
        if (session != null
                && AtlayoInternalPages.isAtlayoKeychainUrl(BrowserSessionManager.getInstance().getUrl(session))
                && keychainViewerBackUiOrDefault(session) == KeychainViewerBackUi.LIST) {
            navigateToAtlayoCanonical(session, getBrowserHomepage(), GeckoSession.LOAD_FLAGS_REPLACE_HISTORY);
            return;
        }
        if (session != null && Boolean.TRUE.equals(sessionCanGoBack.get(session))) {
            session.goBack();
            return;
        }
        if (session != null
                && AtlayoInternalPages.isAtlayoKeychainUrl(BrowserSessionManager.getInstance().getUrl(session))) {
            navigateIntoSession(session, getBrowserHomepage());
            return;
        }
        closeBrowserLeavingUnderlyingTask();
    }

    /**
     * Finishes this activity and every activity below it in the same task affinity.
     */
    private void closeBrowserLeavingUnderlyingTask() {
        ActivityCompat.finishAffinity(this);
    }

    /**
     * Dismisses the topmost layer first: the clipboard sheet, the bookmark sheet, the menu,
     * overview sheets and panes, and the overview. Then keychain in-page states are handled, and
     * finally normal navigation.
     */
    @Override
    public void onBackPressed() {
        if (clipboardPermissionBackCallback.isEnabled()) { clipboardPermissionBackCallback.handleOnBackPressed(); return; }
        if (tabsBookmarkAddSheetShowing) {
            hideBookmarkAddSheetAnimated(null);
            return;
        }
        if (browserMenuSheetShowing) {
            hideBrowserMenuAnimated(null);
            return;
        }
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
            if (tabsWorkspaceSheetShowing) {
                hideTabsWorkspaceSheetAnimated(null);
                return;
            }
            if (tabsCloseAllSheetShowing) {
                hideTabsCloseAllSheetAnimated(null);
                return;
            }
            if (tabsOverviewPane == TabsOverviewPane.BOOKMARKS_ITEMS) {
                switchTabsOverviewPane(TabsOverviewPane.BOOKMARKS_FOLDERS);
                return;
            }
            if (tabsOverviewPane == TabsOverviewPane.BOOKMARKS_FOLDERS
                    || tabsOverviewPane == TabsOverviewPane.HISTORY) {
                resetTabsOverviewToTabsPane();
                return;
            }
            hideTabsOverview();
            return;
        }
        GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
        if (s == null) {
            closeBrowserLeavingUnderlyingTask();
            return;
        }
        if (AtlayoInternalPages.isAtlayoKeychainUrl(BrowserSessionManager.getInstance().getUrl(s))) {
            KeychainViewerBackUi backUi = keychainViewerBackUiOrDefault(s);
            switch (backUi) {
                case EDITING_IN_DETAIL:
                    dispatchKeychainInlineJs(s,
                            "(function(){try{if(window.__atlayoKcDiscardEdit)window.__atlayoKcDiscardEdit();}catch(e){}})()");
                    return;
                case DETAIL_VIEW:
                    dispatchKeychainInlineJs(s,
                            "(function(){try{if(window.__atlayoKcExitDetail)window.__atlayoKcExitDetail();}catch(e){}})()");
                    return;
                case LIST:
                default:
                    break;
            }
        }
        delegateBrowserNormalBack(s);
    }

    private void applyTabsOverviewToolbarPosition() {
    }

    /**
     * Shows history rows from a JSON array with url, title and time "t". Tapping a row loads its
     * URL in the current tab and closes the overview.
     */
    private final class TabOverviewHistoryAdapter extends RecyclerView.Adapter<TabOverviewHistoryAdapter.Vh> {
        private JSONArray historyOverviewRows = new JSONArray();
        private final java.text.DateFormat dateFmt = DateFormat.getMediumDateFormat(GeckoBrowserActivity.this);
        private final java.text.DateFormat timeFmt = DateFormat.getTimeFormat(GeckoBrowserActivity.this);

        void setRows(JSONArray rows) {
            this.historyOverviewRows = rows != null ? rows : new JSONArray();
            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_tabs_overview_list_row, parent, false);
            return new Vh(v);
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            JSONObject o = historyOverviewRows.optJSONObject(position);
            if (o == null) {
                return;
            }
            String url = o.optString("url");
            String title = o.optString("title");
            if (title.isEmpty()) {
                title = url;
            }
            long t = o.optLong("t", 0);
            String timeLabel = "";
            if (t > 0) {
                Date d = new Date(t);
                // Locale date and time, joined by a space, follow the URL after a middle dot.
                timeLabel = dateFmt.format(d) + " " + timeFmt.format(d);
            }
            holder.title.setText(title);
            holder.sub.setVisibility(View.VISIBLE);
            holder.sub.setText(url + (timeLabel.isEmpty() ? "" : " · " + timeLabel));
            holder.itemView.setOnClickListener(
                    v -> {
                        if (!url.isEmpty()) {
                            loadUrl(url);
                        }
                        hideTabsOverview();
                    });
        }

        @Override
        public int getItemCount() {
            return historyOverviewRows.length();
        }

        final class Vh extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView sub;

            Vh(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tabs_overview_row_title);
                sub = itemView.findViewById(R.id.tabs_overview_row_sub);
            }
        }
    }

    /**
     * Folder rows, each with its bookmark count. The default folder uses a localised name and
     * untitled folders show their id.
     */
    private final class TabOverviewBookmarksFoldersAdapter
            extends RecyclerView.Adapter<TabOverviewBookmarksFoldersAdapter.Vh> {
        private final List<BrowserBookmarkStore.Folder> folders = new ArrayList<>();

        void setFolders(List<BrowserBookmarkStore.Folder> rows) {
            folders.clear();
            if (rows != null) {
                folders.addAll(rows);
            }
            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_tabs_overview_list_row, parent, false);
            return new Vh(v);
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            BrowserBookmarkStore.Folder f = folders.get(position);
            String title =
                    "default".equals(f.id)
                            ? getString(R.string.browser_bookmarks_folder_default)
                            : (f.title.isEmpty() ? f.id : f.title);
            holder.title.setText(title);
            // The count is queried from the store on every bind.
            int n = BrowserBookmarkStore.getInstance(GeckoBrowserActivity.this).listBookmarks(f.id).size();
            holder.sub.setVisibility(View.VISIBLE);
            holder.sub.setText(getString(R.string.browser_bookmarks_folder_count, n));
            holder.itemView.setOnClickListener(v -> openTabsOverviewBookmarkFolder(f.id));
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        final class Vh extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView sub;

            Vh(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tabs_overview_row_title);
                sub = itemView.findViewById(R.id.tabs_overview_row_sub);
            }
        }
    }

    /**
     * Bookmark rows show the title, or the URL when the title is empty; tapping loads the URL in
     * the current tab.
     */
    private final class TabOverviewBookmarksItemsAdapter
            extends RecyclerView.Adapter<TabOverviewBookmarksItemsAdapter.Vh> {
        private final List<BrowserBookmarkStore.Item> items = new ArrayList<>();

        void setItems(List<BrowserBookmarkStore.Item> rows) {
            items.clear();
            if (rows != null) {
                items.addAll(rows);
            }
            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_tabs_overview_list_row, parent, false);
            return new Vh(v);
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            BrowserBookmarkStore.Item it = items.get(position);
            String t = it.title.isEmpty() ? it.url : it.title;
            holder.title.setText(t);
            holder.sub.setVisibility(View.VISIBLE);
            holder.sub.setText(it.url);
            holder.itemView.setOnClickListener(
                    v -> {
                        loadUrl(it.url);
                        hideTabsOverview();
                    });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        final class Vh extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView sub;

            Vh(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tabs_overview_row_title);
                sub = itemView.findViewById(R.id.tabs_overview_row_sub);
            }
        }
    }

    /**
     * Tapping a folder files the sheet's pending URL and title there. A false return from
     * addBookmark shows the non-web-page toast.
     */
    private final class BookmarkSheetFoldersAdapter extends RecyclerView.Adapter<BookmarkSheetFoldersAdapter.Vh> {
        private final List<BrowserBookmarkStore.Folder> folders = new ArrayList<>();

        void setFolders(List<BrowserBookmarkStore.Folder> list) {
            folders.clear();
            if (list != null) {
                folders.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(GeckoBrowserActivity.this)
                            .inflate(R.layout.item_bookmark_sheet_folder, parent, false);
            return new Vh(v);
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            BrowserBookmarkStore.Folder f = folders.get(position);
            String label =
                    "default".equals(f.id)
                            ? getString(R.string.browser_bookmarks_folder_default)
                            : (f.title.isEmpty() ? getString(R.string.browser_bookmarks_folder_default) : f.title);
            holder.title.setText(label);
            holder.itemView.setOnClickListener(
                    v -> {
                        boolean ok =
                                BrowserBookmarkStore.getInstance(GeckoBrowserActivity.this)
                                        .addBookmark(f.id, bookmarkSheetPendingUrl, bookmarkSheetPendingTitle);
                        if (ok) {
                            Toast.makeText(GeckoBrowserActivity.this, R.string.bookmark_added_toast, Toast.LENGTH_SHORT)
                                    .show();
                            scheduleBookmarksCloudSave();
                            refreshBookmarkOverviewAdaptersIfVisible();
                        } else {
                            Toast.makeText(
                                            GeckoBrowserActivity.this,
                                            R.string.bookmark_add_failed_non_web_page,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        final class Vh extends RecyclerView.ViewHolder {
            final TextView title;

            Vh(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.bookmark_sheet_folder_title);
            }
        }
    }

    /**
     * Replaces the adapter's filter so suggestions come from history instead of its own list.
     * performFiltering runs on the filter's worker thread and publishResults on the UI thread.
     */
    private final class OmnibarSuggestionAdapter extends ArrayAdapter<BrowserHistoryStore.OmnibarSuggestion>
            implements Filterable {
        private final LayoutInflater layoutInflater;
        private Filter suggestionFilter;

        OmnibarSuggestionAdapter() {
            super(GeckoBrowserActivity.this, R.layout.item_history_suggestion);
            this.layoutInflater = LayoutInflater.from(GeckoBrowserActivity.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_history_suggestion, parent, false);
            }
            BrowserHistoryStore.OmnibarSuggestion row = getItem(position);
            TextView titleView = convertView.findViewById(R.id.suggestion_title);
            TextView urlView = convertView.findViewById(R.id.suggestion_url);
            if (row != null && titleView != null && urlView != null) {
                titleView.setText(row.displayTitle.isEmpty() ? row.url : row.displayTitle);
                urlView.setText(row.url);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (suggestionFilter == null) {
                suggestionFilter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        String q = constraint != null ? constraint.toString() : "";
                        List<BrowserHistoryStore.OmnibarSuggestion> matches =
                                BrowserHistoryStore.getInstance(GeckoBrowserActivity.this).suggestOmnibar(q, 12);
                        results.values = matches;
                        results.count = matches.size();
                        return results;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // The list is cleared and refilled with the new matches, then redrawn
                        // once.
                        clear();
                        if (results.values != null) {
                            for (BrowserHistoryStore.OmnibarSuggestion row : (List<BrowserHistoryStore.OmnibarSuggestion>)
                                    results.values) {
                                add(row);
                            }
                        }
                        notifyDataSetChanged();
                    }
                };
            }
            return suggestionFilter;
        }
    }

    /**
     * Reads sessions from BrowserSessionManager by position, so every change to the session list
     * needs a matching notify call.
     */
    private class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabViewHolder> {

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_browser_tab, parent, false);
            return new TabViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TabViewHolder holder, int position) {
            // Recycled cards can still carry the close animation's alpha, scale and transient
            // state, so these are reset before binding.
            holder.itemView.animate().cancel();
            holder.itemView.setAlpha(1f);
            holder.itemView.setScaleX(1f);
            holder.itemView.setScaleY(1f);
            ViewCompat.setHasTransientState(holder.itemView, false);

            GeckoSession s = BrowserSessionManager.getInstance().getSessions().get(position);
            holder.title.setText(displayTabTitle(BrowserSessionManager.getInstance().getTitle(s)));
        
        // Load thumbnail preview
        Bitmap preview = BrowserSessionManager.getInstance().getTabPreview(s);
        if (preview != null && !preview.isRecycled()) {
            holder.preview.setBackgroundResource(R.color.browser_tab_preview_bg);
            holder.preview.setImageBitmap(preview);
        } else {
            holder.preview.setImageDrawable(null);
            holder.preview.setBackgroundResource(R.drawable.bg_fake_site_preview);
        }
            String pageUrl = BrowserSessionManager.getInstance().getUrl(s);
            TabFaviconLoader.load(GeckoBrowserActivity.this, holder.favicon, pageUrl);
            // The selection ring marks the manager's current session, or the view's session if
            // none is current.
            GeckoSession activeSession = BrowserSessionManager.getInstance().getCurrentSession();
            if (activeSession == null && geckoView != null) {
                activeSession = geckoView.getSession();
            }
            android.graphics.drawable.Drawable selectedRing =
                    ContextCompat.getDrawable(GeckoBrowserActivity.this, R.drawable.bg_tab_overview_selected_ring_preview);
            if (s == activeSession && selectedRing != null) {
                holder.tabPreviewContainer.setForeground(selectedRing.mutate());
            } else {
                holder.tabPreviewContainer.setForeground(null);
            }
            holder.itemView.setOnClickListener(v -> {
                switchTab(s);
                hideTabsOverview();
            });
            // Closing from the card's button uses the fade animation when the overview is open.
            holder.btnClose.setOnClickListener(v -> closeTabViaUser(s, true));
        }

        @Override
        public int getItemCount() {
            return BrowserSessionManager.getInstance().getSessions().size();
        }

        class TabViewHolder extends RecyclerView.ViewHolder {
            ImageView favicon;
            TextView title;
            ImageView preview;
            View tabPreviewContainer;
            ImageButton btnClose;

            public TabViewHolder(View itemView) {
                super(itemView);
                tabPreviewContainer = itemView.findViewById(R.id.tab_preview_container);
                favicon = itemView.findViewById(R.id.tab_favicon);
                title = itemView.findViewById(R.id.tab_title);
                preview = itemView.findViewById(R.id.tab_preview);
                btnClose = itemView.findViewById(R.id.btn_close_tab);
            }
        }
    }
}
