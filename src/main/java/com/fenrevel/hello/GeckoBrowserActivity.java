package com.fenrevel.hello;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.BasicSelectionActionDelegate;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.PanZoomController;
import org.mozilla.geckoview.WebExtension;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    private static final int TAB_SNAPSHOT_MAX_TABS = 40;
    private static final float CONTEXT_MENU_ICON_DP = 18f;
    private static final int TAB_SNAPSHOT_SCHEMA_V = 1;
    private static final long TAB_OVERVIEW_GRID_MOVE_MS = 340L;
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

    private ValueAnimator chromeInsetAnimator;

    private enum TabsOverviewPane {
        TABS,
        BOOKMARKS_FOLDERS,
        BOOKMARKS_ITEMS,
        HISTORY
    }

    private interface MobileWorkspaceSheetCallbacks {
        void onNewWorkspaceCard();

        void onWorkspacePicked(JSONObject workspace);
    }

    private TabsOverviewPane tabsOverviewPane = TabsOverviewPane.TABS;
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
    private TextView clipboardPermissionOriginTv;
    private FrameLayout browserMenuOverlay;
    private View browserMenuScrim;
    private ScrollView browserMenuSheetScroll;
    private boolean browserMenuSheetShowing;
    private SwipeRefreshLayout browserSwipeRefresh;
    private int browserPullRefreshScrollY;
    private boolean browserPullRefreshPinchOrZoomEngaged;
    /** Last pan/zoom input result reported by Gecko. */
    private volatile PanZoomController.InputResultDetail browserPullRefreshLastPanZoomDetail;
    private boolean browserSwipeRefreshPendingStop;
    private GeckoSession browserSwipeRefreshTargetSession;
    private long browserPullRefreshMultiPointerSuppressUntilElapsed;
    private final Runnable browserSwipeRefreshTimeoutRunnable = this::cancelBrowserSwipeRefreshUi;
    /** Finishes the pending pull-to-refresh for the target session if it is still running. */
    private final Runnable browserSwipeRefreshFinishBackupRunnable =
            () -> {
                // Copies the target into a local so the null check and the finish call see the
                // same session.
                GeckoSession s = browserSwipeRefreshTargetSession;
                if (s != null) {
                    finishBrowserSwipeRefreshIfPending(s);
                }
            };
    private BasicSelectionActionDelegate atlayoSelectionActionDelegate;
    private View clipboardPermissionOverlay;
    private View clipboardPermissionScrim;
    private View clipboardPermissionSheet;

    @Nullable
    private GeckoResult<AllowOrDeny> pendingClipboardPermissionResult;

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
    private boolean tabsOverviewCloseAnimRunning;
    private FrameLayout tabsCloseAllOverlay;
    private View tabsCloseAllScrim;
    private ScrollView tabsCloseAllSheetScroll;
    private boolean tabsCloseAllSheetShowing;
    private FrameLayout tabsBookmarkAddOverlay;
    private View tabsBookmarkAddScrim;
    private ScrollView tabsBookmarkAddSheetScroll;
    private FrameLayout tabsBookmarkAddSheetHost;
    private boolean tabsBookmarkAddSheetShowing;
    private FrameLayout tabsWorkspaceOverlay;
    private View tabsWorkspaceScrim;
    private ScrollView tabsWorkspaceSheetScroll;
    private FrameLayout tabsWorkspaceSheetHost;
    private boolean tabsWorkspaceSheetShowing;
    private MobileWorkspaceSheetCallbacks tabsWorkspaceSheetCallbacks;
    private EditText bookmarkSheetFolderNameInput;
    private View bookmarkSheetNewFolderRow;
    private RecyclerView bookmarkSheetFolderRecycler;
    private String bookmarkSheetPendingTitle;
    private String bookmarkSheetPendingUrl;
    private BookmarkSheetFoldersAdapter bookmarkSheetFoldersAdapter;
    private boolean bookmarkAddSheetViewsBound;
    private TextView workspaceSwitcher;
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
     * Session-keyed maps use identity, so each GeckoSession instance has its own entry whatever
     * equals() says; entries stay until removed for that session.
     */
    private final Map<GeckoSession, String> pendingAtlayoCanonicalUri = new IdentityHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final String TAG = "GeckoAtlayo";

    /**
     * Each hook is called only if the page defines it, inside try/catch, so a page without the
     * keychain hooks does not throw.
     */
    private static final String KC_JS_DISCARD_EDIT =
            "(function(){try{if(window.__atlayoKcDiscardEdit)window.__atlayoKcDiscardEdit();}catch(e){}})()";

    /** Leaves the keychain detail view. */
    private static final String KC_JS_EXIT_DETAIL =
            "(function(){try{if(window.__atlayoKcExitDetail)window.__atlayoKcExitDetail();}catch(e){}})()";

    private static GeckoRuntime sRuntime;
    private static X509Certificate sAtlayoTunnelRootCa;

    private WebExtension mExtension;

    private WebExtension.MessageDelegate keychainMessageDelegate;
    private SharedPreferences.OnSharedPreferenceChangeListener userDataLangListener;
    private SharedPreferences.OnSharedPreferenceChangeListener themeChangeListener;

    private GeckoSession pendingKeychainUnlockSession;
    private String pendingKeychainUnlockCanon;

    private LocalDnsProxy localDnsProxy;
    private final ArrayList<JSONObject> mobileWorkspaceRows = new ArrayList<>();
    private boolean mobileWorkspaceCloudTabsApplied;
    private boolean mobileWorkspaceCloudSaveEnabled = true;
    private long lastAppliedRemoteWorkspaceUpdatedAtMs;
    private long suppressWorkspaceCloudPushUntilElapsedMs;
    private boolean mobileWorkspaceBootstrapDone;
    private boolean mobileWorkspaceBootstrapTimedOut;
    private Runnable mobileWorkspaceBootstrapTimeoutRunnable;

    private Runnable mobileWorkspaceSaveRunnable;
    private final Runnable mobileWorkspaceCloudSaveUnlockRunnable =
            () -> {
                mobileWorkspaceCloudSaveEnabled = true;
                scheduleMobileWorkspaceCloudSave();
            };
    private final Runnable refreshWorkspacesListAfterConnectRunnable =
            () -> {
                // Skips loading workspaces when the activity is finishing or the socket
                // coordinator has no sub yet.
                if (isFinishing() || BrowserSocketCoordinator.get(this).getSub().isEmpty()) {
                    return;
                }
                BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
            };

    private ExecutorService keychainHtmlIo;

    private ExecutorService workspacePreviewIo;

    private final Runnable bookmarksCloudFlushRunnable = this::flushBookmarksCloudSnapshot;

    private final Handler tabThumbCaptureHandler = new Handler(Looper.getMainLooper());

    @Nullable private GeckoSession thumbnailDeferredSession;

    private final Runnable deferredThumbnailRunnable = this::runDeferredThumbnailCapture;

    private final Handler tabUndoHandler = new Handler(Looper.getMainLooper());

    private final IdentityHashMap<GeckoSession, Integer> atlayoNavEpoch = new IdentityHashMap<>();

    private final IdentityHashMap<GeckoSession, String> pendingChromeNavigateUrl =
            new IdentityHashMap<>();

    private final IdentityHashMap<GeckoSession, Boolean> sessionCanGoBack = new IdentityHashMap<>();
    private OmnibarSuggestionAdapter omnibarAdapter;
    @Nullable private GeckoSession pmNativeSuggestPendingSession;
    @Nullable private String pmNativeSuggestPendingUrl;
    @Nullable private String pmNativeSuggestPendingPrefer;

    private enum KeychainViewerBackUi {
        LIST,
        DETAIL_VIEW,
        EDITING_IN_DETAIL
    }

    private final Runnable pmNativeSuggestionBlurHideRunnable = this::hideNativePasswordSuggestionsNow;

    private final Runnable pmNativeSuggestionShowRunnable = this::flushPendingNativePasswordSuggestions;

    private final IdentityHashMap<GeckoSession, KeychainViewerBackUi> keychainViewerBackUi =
            new IdentityHashMap<>();
    /** Status bar color taken from each session's page theme color. */
    private final IdentityHashMap<GeckoSession, Integer> sessionThemeStatusArgb = new IdentityHashMap<>();
    private int chromeAutoHideAccumScrollDown;
    private int chromeAutoHideAccumScrollUp;
    /**
     * -1 means no scroll position seen yet.
     */
    private int chromeAutoHideLastScrollY = -1;
    private boolean chromeHiddenForPageIme;

    private final GeckoSession.ScrollDelegate chromeAutoHideScrollDelegate =
            new GeckoSession.ScrollDelegate() {
                @Override
                public void onScrollChanged(@NonNull GeckoSession session, int scrollX, int scrollY) {
                    // Only the visible session updates the pull-to-refresh scroll position; every
                    // session still goes through auto-hide.
                    if (geckoView != null && session == geckoView.getSession()) {
                        browserPullRefreshScrollY = scrollY;
                    }
                    handleChromeScrollForAutoHide(session, scrollY);
                }
            };

    private final ViewTreeObserver.OnGlobalLayoutListener keyboardChromeGlobalLayoutListener =
            () -> onDecorGlobalLayoutForKeyboardChrome();

    private String appliedBrowserUiLang = "";

    // ----- Theme (light / dark / system): follow BrowserProfile + Gecko preferred color scheme -----

    private static int preferredGeckoColorSchemeForBrowserProfile(@NonNull Context ctx) {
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
        // Reads the shared runtime once; before the runtime exists this does nothing, so the
        // scheme must be applied again after it is created.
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
        // Bar colors set later only show with this flag on and the translucent flags off; a
        // translucent flag would keep the bar see-through whatever color is set.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    private static void excludeWebContentFromAndroidAutofill(@Nullable View v) {
        if (v == null) {
            return;
        }
        // setImportantForAutofill exists only from API 26; older devices skip it.
        // NO_EXCLUDE_DESCENDANTS keeps the view and all its children out of system autofill.
        if (Build.VERSION.SDK_INT >= 26) {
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
        // No current session, or a session that never reported a theme color, falls back to the
        // toolbar color.
        Integer status =
                s != null ? sessionThemeStatusArgb.get(s) : null;
        int statusColor = status != null ? status : toolbarFallback;
        w.setNavigationBarColor(toolbarFallback);
        w.setStatusBarColor(statusColor);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(w, w.getDecorView());
        if (controller != null) {
            // Luminance above 0.5 counts as a light background and switches that bar to dark
            // icons; the status bar decides from its own color, so a dark page theme under a light
            // toolbar still gets light status icons.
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
        // A one-element array: the spinner uses a single color, while the track and the view both
        // take browser_bg.
        int[] spinner = {ContextCompat.getColor(this, R.color.browser_page_progress)};
        browserSwipeRefresh.setBackgroundColor(bg);
        browserSwipeRefresh.setProgressBackgroundColorSchemeColor(bg);
        browserSwipeRefresh.setColorSchemeColors(spinner);
    }

    private void discardThemeColorState(@Nullable GeckoSession session) {
        if (session == null) {
            return;
        }
        // Drops the session's theme color; without this the map keeps the session and its color
        // after the tab is gone.
        sessionThemeStatusArgb.remove(session);
    }

    @Nullable
    private static Integer parseThemeColorCss(@Nullable String css) {
        if (css == null) {
            return null;
        }
        String s = css.trim();
        if (s.isEmpty()) {
            return null;
        }
        // Adds a missing '#' so bare hex like " 336699 " becomes "#336699" and parses to opaque
        // 0xFF336699. Values Color.parseColor rejects, such as rgb(...) or a name that now reads
        // "#red", return null rather than throwing.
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
        // Uri.encode percent-encodes the body so characters like '#', '%' or spaces stay part of
        // the script instead of being read as URI syntax.
        session.loadUri("javascript:" + Uri.encode(jsBody));
    }

    @NonNull
    private KeychainViewerBackUi keychainViewerBackUiOrDefault(@Nullable GeckoSession session) {
        // A null session or one with no recorded state counts as LIST.
        KeychainViewerBackUi u = session != null ? keychainViewerBackUi.get(session) : null;
        return u != null ? u : KeychainViewerBackUi.LIST;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is recorded from the unwrapped context before super gets the localized one,
        // so a later language change can be compared against what this activity was built with.
        appliedBrowserUiLang = BrowserLocaleHelper.resolveLangCode(newBase);
        super.attachBaseContext(BrowserLocaleHelper.applyAppLanguage(newBase));
    }

}
