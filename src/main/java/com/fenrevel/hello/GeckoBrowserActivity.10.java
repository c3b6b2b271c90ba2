package com.fenrevel.hello;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.security.cert.X509Certificate;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.PanZoomController;
import org.mozilla.geckoview.WebRequestError;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    private enum TabsOverviewPane { TABS, BOOKMARKS_FOLDERS, BOOKMARKS_ITEMS, HISTORY }
    private TabsOverviewPane tabsOverviewPane = TabsOverviewPane.TABS;

    private TextView tabCountButton;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean mobileWorkspaceCloudTabsApplied;
    private boolean mobileWorkspaceBootstrapTimedOut;
    private boolean mobileWorkspaceCloudSaveEnabled = true;
    /**
     * Re-enables cloud saving after a hold and schedules a save straight away, so no change made
     * during the hold is skipped.
     */
    private final Runnable mobileWorkspaceCloudSaveUnlockRunnable =
            () -> {
                mobileWorkspaceCloudSaveEnabled = true;
                scheduleMobileWorkspaceCloudSave();
            };

    private SwipeRefreshLayout browserSwipeRefresh;
    private GeckoSession browserSwipeRefreshTargetSession;
    private boolean browserSwipeRefreshPendingStop;
    private boolean browserPullRefreshPinchOrZoomEngaged;
    private long browserPullRefreshMultiPointerSuppressUntilElapsed;
    private volatile PanZoomController.InputResultDetail browserPullRefreshLastPanZoomDetail;

    private final Runnable browserSwipeRefreshTimeoutRunnable = this::cancelBrowserSwipeRefreshUi;

    /**
     * The target session is read when the runnable runs. If the refresh has already finished or
     * been cancelled, it is null and nothing happens.
     */
    private final Runnable browserSwipeRefreshFinishBackupRunnable =
            () -> {
                GeckoSession sess = browserSwipeRefreshTargetSession;
                if (sess != null) finishBrowserSwipeRefreshIfPending(sess);
            };
    /**
     * Keyed by session identity, so each GeckoSession object owns its own entry whatever its
     * equals does.
     */
    private final Map<GeckoSession, String> pendingAtlayoCanonicalUri = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, Integer> atlayoNavEpoch = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, String> pendingChromeNavigateUrl = new IdentityHashMap<>();

    // Each internal-page navigation gets a new epoch so late async loads can tell they are stale.
    private int bumpAtlayoNavEpoch(@NonNull GeckoSession session) {
        // A session with no entry starts at 0, so its first internal navigation gets epoch 1.
        int next = atlayoNavEpoch.getOrDefault(session, 0) + 1;
        atlayoNavEpoch.put(session, next);
        return next;
    }

    private boolean atlayoNavEpochStillCurrent(@NonNull GeckoSession session, int epochAtStart) {
        return atlayoNavEpoch.getOrDefault(session, 0) == epochAtStart;
    }

    private void maybeRecordChromeHistory(@NonNull GeckoSession session, @NonNull String pageUri) {
        // History is recorded only for http and https pages. Internal and data pages are skipped.
        if (pageUri.isEmpty()) return;
        if (AtlayoInternalPages.isAnyAtlayoInternal(pageUri)) return;
        if (pageUri.regionMatches(false, 0, "data:", 0, 5)) return;
        if (pageUri.regionMatches(false, 0, "about:", 0, 7)) return;
        if (!pageUri.regionMatches(false, 0, "http://", 0, 7)
                && !pageUri.regionMatches(false, 0, "https://", 0, 8)) {
            return;
        }
        String title = BrowserSessionManager.getInstance().getTitle(session);
        // A missing title is stored as an empty string.
        if (title == null) {
            title = "";
        }
        // One timestamp is used for both the local record and the queued upsert, so both copies
        // agree.
        long nowMs = System.currentTimeMillis();
        BrowserHistoryStore.getInstance(this).recordVisitAt(pageUri, title, nowMs);
        BrowserSocketCoordinator history = BrowserSocketCoordinator.get(this);
        history.queueHistoryUpsert(pageUri, title, nowMs);
    }

    private void navigateIntoSession(@NonNull GeckoSession session, String url) {
        // A null URL becomes about:blank. Internal URLs go through the canonical path and
        // everything else loads directly.
        String u = url != null ? url : "about:blank";
        if (AtlayoInternalPages.isAnyAtlayoInternal(u)) {
            navigateToAtlayoCanonical(session, u);
            return;
        }
        // The pending entry holds the trimmed URL.
        pendingChromeNavigateUrl.put(session, u.trim());
        session.loadUri(u);
    }

    private void navigateToAtlayoCanonical(@NonNull GeckoSession session, String canonicalUrl) {
        navigateToAtlayoCanonical(session, canonicalUrl, 0);
    }

    private void navigateToAtlayoCanonical(
            @NonNull GeckoSession session, String canonicalUrl, int loadFlags) {
        // The epoch is bumped before any early return, so every internal navigation, including one
        // that stops at an unlock prompt, makes an earlier keychain build for this session stale.
        int navEpochAtStart = bumpAtlayoNavEpoch(session);
        // Keychain mutations are applied and stripped before parsing. A null kind means the
        // stripped URL is not internal, so it loads as an ordinary URI.
        String candidate = AtlayoInternalPages.applyAndStripKeychainMutations(this, canonicalUrl.trim());
        AtlayoInternalPages.Kind kind = AtlayoInternalPages.parse(candidate);
        if (kind == null) {
            pendingChromeNavigateUrl.put(session, candidate);
            session.loadUri(candidate);
            return;
        }
        if (kind == AtlayoInternalPages.Kind.KEYCHAIN) {
            // A locked keychain opens only after an unlock prompt. Biometrics are used only when
            // the feature is on, a master is stored and the device can use it. Otherwise the
            // password prompt is shown. Neither path loads anything here.
            if (BrowserPasswordStore.getInstance(this).viewerNeedsKeychainPrompt(this)
                    && !KeychainUnlockSession.isUnlocked()) {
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
        // A settings URL that turns off fingerprint unlock needs identity verification first and
        // is not loaded directly.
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
            // Keychain pages load in two stages. A light loading page shows now, and the full page
            // is built on the keychain executor and swapped in later.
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
        // Flags are set only when non-zero; the two-argument overload passes 0.
        if (loadFlags != 0) ld.flags(loadFlags);
        session.load(ld);
        if (kind == AtlayoInternalPages.Kind.SETTINGS) applyAddressBarPosition();
    }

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
                                // On a build failure the loading page stays and nothing else is
                                // loaded.
                                Log.e("GeckoAtlayo", "keychain page build failed", t);
                                return;
                            }
                            runOnUiThread(
                                    () -> {
                                        // Drop the built page if the activity is closing or a
                                        // newer internal navigation bumped the epoch meanwhile.
                                        // For example, opening the keychain at epoch 3 and then
                                        // settings at epoch 4 discards the keychain result.
                                        if (isFinishing() || !atlayoNavEpochStillCurrent(session, epoch)) {
                                            return;
                                        }
                                        session.load(
                                                new GeckoSession.Loader()
                                                        .uri(dataUri)
                                                        .flags(64));
                                    });
                        });
    }

    private void finishBrowserSwipeRefreshIfPending(GeckoSession completedSession) {
        if (!browserSwipeRefreshPendingStop || browserSwipeRefresh == null) return;
        // Only completion of the session that started the refresh may end it. Both pending
        // runnables are removed so neither fires later.
        if (browserSwipeRefreshTargetSession != completedSession) return;
        mainHandler.removeCallbacks(browserSwipeRefreshTimeoutRunnable);
        mainHandler.removeCallbacks(browserSwipeRefreshFinishBackupRunnable);
        browserSwipeRefreshPendingStop = false;
        browserSwipeRefreshTargetSession = null;
        browserSwipeRefresh.setRefreshing(false);
    }

    /**
     * Ends the refresh spinner whatever the session; this is what the timeout runs.
     */
    private void cancelBrowserSwipeRefreshUi() {
        mainHandler.removeCallbacks(browserSwipeRefreshTimeoutRunnable);
        mainHandler.removeCallbacks(browserSwipeRefreshFinishBackupRunnable);
        browserSwipeRefreshPendingStop = false;
        browserSwipeRefreshTargetSession = null;
        if (browserSwipeRefresh != null) {
            browserSwipeRefresh.setRefreshing(false);
        }
    }

    private void resetPullRefreshZoomFromNavigation() {
        browserPullRefreshPinchOrZoomEngaged = false;
        browserPullRefreshMultiPointerSuppressUntilElapsed = 0L;
        browserPullRefreshLastPanZoomDetail = null;
    }

    private String tabsOverviewBookmarkFolderId;
    private RecyclerView recyclerTabs;
    private RecyclerView recyclerTabsBookmarks;
    private RecyclerView recyclerTabsHistory;
    private ImageButton tabsOverviewBack;
    private TextView tabsOverviewClearHistory;
    private TextView tabsOverviewTitle;
    private TabOverviewHistoryAdapter tabOverviewHistoryAdapter;
    private TabOverviewBookmarksFoldersAdapter tabOverviewFoldersAdapter;
    private TabOverviewBookmarksItemsAdapter tabOverviewBookmarkItemsAdapter;
    private boolean tabsCloseAllSheetShowing;
    private boolean tabsWorkspaceSheetShowing;

    private static X509Certificate sAtlayoTunnelRootCa;

    private LocalDnsProxy localDnsProxy;

    private void switchTabsOverviewPane(@NonNull TabsOverviewPane next) {
        tabsOverviewPane = next;
        // Leaving the tabs pane hides both sheets immediately.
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
                // The folders pane clears the selected folder.
                tabsOverviewBookmarkFolderId = null;
                tabsOverviewTitle.setText(getString(R.string.browser_bookmarks));
                if (recyclerTabsBookmarks != null && tabOverviewFoldersAdapter != null) {
                    recyclerTabsBookmarks.setAdapter(tabOverviewFoldersAdapter);
                    tabOverviewFoldersAdapter.setFolders(
                            BrowserBookmarkStore.getInstance(this).listFolders());
                }
            } else if (showBmItems) {
                // With no folder selected, the items pane uses "default". The default folder and
                // any untitled folder show the default-folder title.
                String fid = tabsOverviewBookmarkFolderId != null ? tabsOverviewBookmarkFolderId : "default";
                String fn = BrowserBookmarkStore.getInstance(this).folderTitleOrNull(fid);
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
                    // Only the recent head of the history is shown, sized by the store's recent
                    // row count.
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

    private void onTabsOverviewToolbarBackPressed() {
        // Back closes an open sheet first. Then it steps from items to folders and from folders or
        // history to tabs; on the tabs pane it does nothing.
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

    private void confirmClearHistoryFromTabsOverview() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.browser_clear_history_confirm_title)
                .setMessage(R.string.browser_clear_history_confirm_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                        R.string.atlayo_clear_history,
                        (d, w) -> {
                            // Clears local history, asks the remote side to clear too, and empties
                            // the list in place instead of reloading it.
                            BrowserHistoryStore.getInstance(this).clear();
                            BrowserSocketCoordinator.get(this).emitClearBrowserHistoryRemote();
                            if (tabOverviewHistoryAdapter != null) {
                                tabOverviewHistoryAdapter.setRows(new JSONArray());
                            }
                        })
                .show();
    }

    private void switchToMobileWorkspace(@NonNull JSONObject row) {
        // Cancel any pending unlock, re-enable saving and flush, so the outgoing workspace is
        // saved before its state is swapped out.
        mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
        mobileWorkspaceCloudSaveEnabled = true;
        flushMobileWorkspaceCloudSave();
        // Marks cloud tabs as applied and clears the bootstrap timeout flag for the workspace now
        // in use.
        mobileWorkspaceCloudTabsApplied = true;
        mobileWorkspaceBootstrapTimedOut = false;
        // Missing fields become empty strings.
        String wk = row.optString("workspaceKey", "");
        String lb = row.optString("label", "");
        persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(
                wk, lb, BrowserMobileWorkspace.workspaceStateFromRow(row));
        rememberMobileWorkspaceServerRevisionFromRow(row);
        updateWorkspaceSwitcherUi();
        BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
    }

    private void promptNewMobileWorkspaceCard() {
        if (isFinishing()) {
            return;
        }
        EditText input = new EditText(this);
        input.setHint(R.string.browser_workspace_name_hint);
        input.setText(BrowserMobileWorkspace.defaultDeviceLabel());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // 20 dp in pixels. At density 2.0 that is 40 px of horizontal padding and 20 px of
        // vertical padding.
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
                            // The previous workspace key is read before the new meta is persisted,
                            // so the copied previews are filed under the workspace being left.
                            String oldRemote = outSp.getString("browser_mobile_workspace_key", "");
                            if (oldRemote == null) {
                                oldRemote = "";
                            }
                            // Previews are copied before the tab state is replaced. These copies
                            // are owned here and are either queued for persistence or recycled.
                            List<Pair<String, Bitmap>> snap =
                                    copyTabPreviewBitmapsForPersistence();
                            String label = input.getText().toString().trim();
                            // A blank name falls back to the default device label.
                            if (label.isEmpty()) {
                                label = BrowserMobileWorkspace.defaultDeviceLabel();
                            }
                            String key = BrowserMobileWorkspace.generateWorkspaceKey();
                            persistMobileWorkspaceMeta(key, label);
                            mobileWorkspaceCloudTabsApplied = true;
                            mobileWorkspaceBootstrapTimedOut = false;
                            applyMobileWorkspaceState(null);
                            if (!oldRemote.isEmpty()) {
                                queuePersistWorkspaceTabPreviews(oldRemote, snap);
                            } else {
                                // With no previous key there is nowhere to file the previews, so
                                // the copies are recycled.
                                for (Pair<String, Bitmap> e : snap) {
                                    recycleQuiet(e.second);
                                }
                            }
                            // The new workspace is saved to the server before the list is
                            // reloaded, so the list includes it.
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
     * Zero or negative counts show "1" and counts above 99 show "99+". For example, 7 gives "7"
     * and 120 gives "99+".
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
        if (session == null || url == null) return;
        navigateIntoSession(session, url.trim());
    }

    private boolean isAtlayoInternalHttpsHost(String uriOrNull) {
        // Only https URLs qualify. The host is compared against the fixed host, the tunnel hosts
        // and the domain with its subdomains.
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

    private boolean isAtlayoTrustChipContext(
            String pageUrl, GeckoSession.ProgressDelegate.SecurityInformation si) {
        // Pages with the atlayo: scheme never show the trust chip, even when a certificate is
        // present.
        if (pageUrl != null && pageUrl.regionMatches(false, 0, "atlayo:", 0, 7)) {
            return false;
        }
        // A leaf issued under the tunnel root CA marks the page; otherwise the host check decides.
        if (si != null
                && si.certificate != null
                && AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(si.certificate, sAtlayoTunnelRootCa)) {
            return true;
        }
        return isAtlayoInternalHttpsHost(pageUrl);
    }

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
            // With no certificate, an internal host gets its own message instead of the
            // no-certificate one.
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

    private boolean shouldAutoCertException(@NonNull String uri, @NonNull WebRequestError error) {
        // An automatic exception applies only to a tunnel leaf certificate. Then a category 2
        // error, or one of the three listed codes, qualifies.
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

}
