package com.fenrevel.hello;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    private static final String TAG = "GeckoAtlayo";
    /**
     * Both statics outlive a single activity instance, so recreate() after a language change
     * reuses them. GeckoRuntime.create may run only once per process, which is why it sits behind
     * the null check below.
     */
    private static GeckoRuntime sRuntime;
    private static X509Certificate sAtlayoTunnelRootCa;

    private AtlayoGeckoView geckoView;
    private SwipeRefreshLayout browserSwipeRefresh;
    private AppCompatAutoCompleteTextView urlEditText;
    private ImageView iconSecurity;
    private LocalDnsProxy localDnsProxy;
    private OmnibarSuggestionAdapter omnibarAdapter;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callback is created disabled. While it is enabled, Back answers the pending clipboard
     * request with DENY instead of leaving the activity.
     */
    private final OnBackPressedCallback clipboardPermissionBackCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            finishClipboardPermissionRequest(AllowOrDeny.DENY);
        }
    };

    private FrameLayout tabsOverviewLayout;
    private RecyclerView recyclerTabs;
    private RecyclerView recyclerTabsBookmarks;
    private RecyclerView recyclerTabsHistory;
    private TabOverviewBookmarksFoldersAdapter tabOverviewFoldersAdapter;
    private TabOverviewBookmarksItemsAdapter tabOverviewBookmarkItemsAdapter;
    private TabOverviewHistoryAdapter tabOverviewHistoryAdapter;
    private TabsAdapter tabsAdapter;
    private TextView tabCountButton;
    private LinearLayout tabUndoBar;
    private Button btnTabUndoRecover;
    private ImageButton tabsOverviewBack;
    private TextView tabsOverviewTitle;
    private TextView tabsOverviewClearHistory;
    private TextView workspaceSwitcher;
    private ImageButton tabsBottomBookmarks;
    private ImageButton tabsBottomHistory;
    private ImageButton tabsBottomWorkspaces;
    private FrameLayout tabsWorkspaceOverlay;
    private View tabsWorkspaceScrim;
    private ScrollView tabsWorkspaceSheetScroll;
    private FrameLayout tabsWorkspaceSheetHost;
    private ImageButton tabsOverviewCloseAllGroup;
    private FrameLayout tabsCloseAllOverlay;
    private View tabsCloseAllScrim;
    private ScrollView tabsCloseAllSheetScroll;
    private FrameLayout tabsBookmarkAddOverlay;
    private View tabsBookmarkAddScrim;
    private ScrollView tabsBookmarkAddSheetScroll;
    private FrameLayout tabsBookmarkAddSheetHost;
    private ExecutorService workspacePreviewIo;
    private ImageButton btnNewTab;

    /** 移动端 ACK 超时：停止「正在加载工作区」并改为本地标签继续使用 */
    private Runnable mobileWorkspaceBootstrapTimeoutRunnable;
    private boolean mobileWorkspaceBootstrapDone;

    /**
     * 15_000 ms is 15 s before falling back to local tabs.
     */
    private static final long MOBILE_WORKSPACE_BOOTSTRAP_TIMEOUT_MS = 15_000L;
    private Runnable mobileWorkspaceSaveRunnable;
    /** true 时标签变更后上传工作区到云端 */
    private boolean mobileWorkspaceCloudSaveEnabled = true;

    private enum TabsOverviewPane {
        TABS,
        BOOKMARKS_FOLDERS,
        BOOKMARKS_ITEMS,
        HISTORY
    }

    private static final String PREFS_USER_DATA = "UserData";
    /** 当前已应用的界面语言；语言变更时用于判定是否需重建 Activity。 */
    private String appliedBrowserUiLang = "";
    private SharedPreferences.OnSharedPreferenceChangeListener themeChangeListener;
    private SharedPreferences.OnSharedPreferenceChangeListener userDataLangListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so that the first layout inflation already
        // uses the chosen theme. Anything other than "dark" or "light" follows the system setting.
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
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            ensureSystemBarDrawingFlags();
            applyBrowserSystemBarsForCurrentSession();
        }
        // Registering with this as the lifecycle owner removes the callback automatically when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, clipboardPermissionBackCallback);
        setupClipboardPermissionSheetIfNeeded();

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly. A lambda passed straight in could be collected, and theme changes would
        // then stop arriving.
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
        getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(themeChangeListener);

        userDataLangListener = (prefs, key) -> {
            if (!"lang".equals(key)) {
                return;
            }
            String newLang = BrowserLocaleHelper.resolveLangCode(getApplicationContext());
            // Recreate only when the resolved language differs from the one recorded. The new
            // value is recorded before recreate(), so a repeated notification with the same
            // language does nothing. A finishing activity is left alone.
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
            geckoView.setPanZoomDetailListener(this::onBrowserPullRefreshPanZoomDetail);
        }
        excludeWebContentFromAndroidAutofill(geckoView);
        browserSwipeRefresh = findViewById(R.id.browser_swipe_refresh);
        if (browserSwipeRefresh != null) {
            browserSwipeRefresh.setOnRefreshListener(this::onBrowserPullRefresh);
            // Pull-to-refresh only starts when the page content cannot scroll further up.
            // Otherwise an upward scroll inside the page would trigger a reload.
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

        // A single low-priority thread runs preview I/O one job at a time, so it does not compete
        // with the UI thread.
        workspacePreviewIo = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "workspace-tab-preview-io");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });

        // The runnables are stored once because a method reference creates a new object each time
        // it is evaluated. mainHandler.removeCallbacks needs this same instance to cancel a
        // pending save or timeout.
        mobileWorkspaceSaveRunnable = this::flushMobileWorkspaceCloudSave;
        mobileWorkspaceBootstrapTimeoutRunnable = this::finishMobileWorkspaceBootstrapLocalFallback;

        btnBrowserMenu.setOnClickListener(v -> showBrowserMenu());

        btnReload.setOnClickListener(v -> {
            GeckoSession session = BrowserSessionManager.getInstance().getCurrentSession();
            if (session == null) return;
            String curUrl = BrowserSessionManager.getInstance().getUrl(session);
            // Internal pages are reloaded by navigating to their canonical URL instead of calling
            // reload(). Other pages reload with the cache bypassed.
            if (AtlayoInternalPages.isAnyAtlayoInternal(curUrl)) {
                navigateToAtlayoCanonical(session, curUrl);
                return;
            }
            session.reload(GeckoSession.LOAD_FLAGS_BYPASS_CACHE);
        });

        iconSecurity.setOnClickListener(v -> {
            GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
            if (s == null) {
                return;
            }
            String curUrl = BrowserSessionManager.getInstance().getUrl(s);
            // In the trust-chip context, an explanation is shown first, and the certificate
            // details are one neutral-button tap away.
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

        // The root CA is loaded once per process and may be null. The proxy receives it either
        // way.
        if (sAtlayoTunnelRootCa == null) {
            sAtlayoTunnelRootCa = AtlayoTunnelCaTrust.loadTunnelRootCaOrNull(getApplicationContext());
        }
        // Only the first instance in a process starts the proxy and builds the runtime. In later
        // instances, such as after recreate(), localDnsProxy stays null.
        if (sRuntime == null) {
            // 启动本地 DNS 代理，并让 Gecko 使用其端口生成的配置文件
            localDnsProxy = new LocalDnsProxy();
            localDnsProxy.setAtlayoTunnelRootCa(sAtlayoTunnelRootCa);
            try {
                localDnsProxy.start();
                TabFaviconLoader.setGeckoHttpProxyPort(localDnsProxy.getPort());
            } catch (Exception e) {
                Log.e(TAG, "Failed to start Local DNS Proxy", e);
            }
            // The prefs file must be written before GeckoRuntime.create, because configFilePath is
            // read when the runtime is built.
            AtlayoGeckoDnsConfig.ensureGeckoDnsPrefsFile(this, localDnsProxy.getPort());
            GeckoRuntimeSettings.Builder settingsBuilder = new GeckoRuntimeSettings.Builder()
                    .enterpriseRootsEnabled(true)
                    .configFilePath(AtlayoGeckoDnsConfig.configFile(this).getAbsolutePath())
                    .preferredColorScheme(preferredGeckoColorSchemeForBrowserProfile(this));
            sRuntime = GeckoRuntime.create(this, settingsBuilder.build());
        }
        applyGeckoPreferredColorSchemeFromBrowserProfile();


        // 初始化 RecyclerView
        recyclerTabs.setLayoutManager(new GridLayoutManager(this, 2));
        tabsAdapter = new TabsAdapter();
        recyclerTabs.setAdapter(tabsAdapter);
        DefaultItemAnimator tabsItemAnimator = new DefaultItemAnimator();
        // The swipe has already moved the card off screen, so removal is instant. Moves of the
        // remaining cards still animate over 340 ms.
        tabsItemAnimator.setRemoveDuration(0);
        tabsItemAnimator.setMoveDuration(340);
        tabsItemAnimator.setChangeDuration(120);
        tabsItemAnimator.setAddDuration(220);
        recyclerTabs.setItemAnimator(tabsItemAnimator);

        // 侧滑删除
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is NO_POSITION while the holder is being rebound or removed, so the
                // swipe is ignored.
                int pos = viewHolder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                List<GeckoSession> sessions = BrowserSessionManager.getInstance().getSessions();
                // If the adapter and the session list disagree, rebinding everything brings the
                // swiped card back instead of closing the wrong tab.
                if (pos < 0 || pos >= sessions.size()) {
                    tabsAdapter.notifyDataSetChanged();
                    return;
                }
                GeckoSession session = sessions.get(pos);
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
        // Suggestions appear from the first typed character.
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

        urlEditText.setOnFocusChangeListener((v, hasFocus) -> {
            AppCompatAutoCompleteTextView et = (AppCompatAutoCompleteTextView) v;
            if (!hasFocus) {
                scheduleKeyboardChromeSyncFromOmnibarFocus();
                return;
            }
            int selStart = et.getSelectionStart();
            int selEnd = et.getSelectionEnd();
            // Select everything only when the focus gain left no selection, so a range the user
            // chose is kept. Posting runs selectAll after the focus event has finished.
            if (selStart < 0 || selEnd < 0 || selStart == selEnd) {
                et.post(et::selectAll);
            }
            scheduleKeyboardChromeSyncFromOmnibarFocus();
        });

        urlEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Both the IME Go action and a hardware Enter key are accepted. Only ACTION_DOWN is
            // handled so one key press does not load twice.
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

        // When signed in, cloud upload stays off until the workspace load is acknowledged or times
        // out. Without this, setting up local tabs here would upload and overwrite the cloud
        // workspace. getSub() must not return null.
        String sub = BrowserSocketCoordinator.get(this).getSub();
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        if (!sub.isEmpty()) {
            mobileWorkspaceBootstrapDone = false;
            mobileWorkspaceCloudSaveEnabled = false;
            if (sm.getSessions().isEmpty()) {
                // When restoreSavedTabsIfEnabled returns false, a homepage tab is created so the
                // browser never starts with zero tabs.
                if (!restoreSavedTabsIfEnabled()) {
                    createNewTab(getBrowserHomepage());
                } else {
                    GeckoSession s = sm.getCurrentSession();
                    if (s != null) {
                        switchTab(s);
                    }
                }
            } else {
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
            mainHandler.postDelayed(mobileWorkspaceBootstrapTimeoutRunnable, MOBILE_WORKSPACE_BOOTSTRAP_TIMEOUT_MS);
        } else if (!sm.getSessions().isEmpty()) {
            mobileWorkspaceBootstrapDone = true;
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

        // Bookmark and history lists are optional in the layout. Their adapters stay null when the
        // views are absent.
        if (recyclerTabsBookmarks != null) {
            recyclerTabsBookmarks.setLayoutManager(new LinearLayoutManager(this));
            // Both bookmark adapters share one RecyclerView. Folders are attached first, and the
            // items adapter waits until a folder is opened.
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

        setupBrowserMenuActions();

        if (btnNewTab != null) {
            btnNewTab.setOnClickListener(v -> {
                createNewTab(getBrowserHomepage());
                hideTabsOverview();
            });
        }
        applyTabsOverviewToolbarChrome();
    }

}
