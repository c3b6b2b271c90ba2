package com.fenrevel.hello;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    private static GeckoRuntime sRuntime;
    private WebExtension mExtension;

    private BookmarkSheetFoldersAdapter bookmarkSheetFoldersAdapter;
    private boolean tabsBookmarkAddSheetShowing;
    private ExecutorService keychainHtmlIo;
    private ExecutorService workspacePreviewIo;
    private long lastAppliedRemoteWorkspaceUpdatedAtMs;
    private boolean mobileWorkspaceBootstrapDone;
    private SharedPreferences.OnSharedPreferenceChangeListener themeChangeListener;
    private SharedPreferences.OnSharedPreferenceChangeListener userDataLangListener;

    private final Runnable browserSwipeRefreshTimeoutRunnable = this::cancelBrowserSwipeRefreshUi;

    private final Runnable browserSwipeRefreshFinishBackupRunnable = () -> {
        // Reads the field once so the null check and the call see the same session. Null means no
        // refresh is pending.
        GeckoSession browserSwipeRefreshTargetSession = this.browserSwipeRefreshTargetSession;
        if (browserSwipeRefreshTargetSession != null) {
            finishBrowserSwipeRefreshIfPending(browserSwipeRefreshTargetSession);
        }
    };

    private AtlayoGeckoView geckoView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable pmNativeSuggestionBlurHideRunnable = this::hideNativePasswordSuggestionsNow;
    private final Runnable pmNativeSuggestionShowRunnable = this::flushPendingNativePasswordSuggestions;
    private boolean mobileWorkspaceCloudSaveEnabled = true;
    private Runnable mobileWorkspaceSaveRunnable;
    /**
     * Re-enables cloud saving and immediately schedules the save that was held back.
     */
    private final Runnable mobileWorkspaceCloudSaveUnlockRunnable = () -> {
        mobileWorkspaceCloudSaveEnabled = true;
        scheduleMobileWorkspaceCloudSave();
    };

    /** Debounced workspace list refresh after the socket (re)connects. */
    private final Runnable refreshWorkspacesListAfterConnectRunnable = () -> {
        if (isFinishing()) {
            return;
        }
        // An empty sub means no signed-in user, so there is no workspace list to load.
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) {
            return;
        }
        BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
    };

    private Runnable mobileWorkspaceBootstrapTimeoutRunnable;
    /** After a remote workspace apply, cloud pushes are suppressed until this elapsed-realtime deadline. */
    private long suppressWorkspaceCloudPushUntilElapsedMs;
    private final Runnable bookmarksCloudFlushRunnable = this::flushBookmarksCloudSnapshot;

    private final Handler tabThumbCaptureHandler = new Handler(Looper.getMainLooper());
    private final Runnable deferredThumbnailRunnable = this::runDeferredThumbnailCapture;

    private enum KeychainViewerBackUi {
        LIST,
        DETAIL_VIEW,
        EDITING_IN_DETAIL
    }

    /**
     * Keyed by session identity, not equals(). Entries stay until removed explicitly.
     */
    private final IdentityHashMap<GeckoSession, Boolean> sessionCanGoBack = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, KeychainViewerBackUi> keychainViewerBackUi = new IdentityHashMap<>();
    /** Last seen HTML theme-color per session; applied when that tab is active. */
    private final IdentityHashMap<GeckoSession, Integer> sessionThemeStatusArgb = new IdentityHashMap<>();

    private String appliedBrowserUiLang = "";

    private WebExtension.MessageDelegate keychainMessageDelegate;

    /**
     * A single delegate, created lazily under the activity's lock, is shared by the extension and
     * every session's controller.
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
                                    // A non-JSONObject message throws here and is swallowed by the
                                    // outer catch, so the port ignores it.
                                    JSONObject msgObj = (JSONObject) message;
                                    String type = msgObj.optString("type");
                                    String pageUrl = msgObj.optString("url");

                                    WebExtension.MessageSender portSender = port.sender;
                                    // Content-script ports must report a page url with the same
                                    // scheme, host and port as the sender's own url, or the
                                    // message is dropped. Ports from other sender types, or with
                                    // no sender, skip this check. A missing "url" gives an empty
                                    // string, which never matches, so such content-script messages
                                    // are dropped too.
                                    if (portSender != null
                                            && portSender.environmentType == WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT
                                            && !isSameOrigin(pageUrl, portSender.url)) {
                                        return;
                                    }

                                    if ("GET_CREDENTIALS".equals(type)) {
                                        String prefer = msgObj.optString("preferUsername", "");
                                        JSONArray creds = BrowserPasswordStore.getInstance(GeckoBrowserActivity.this)
                                                .getCredentialsForPageUrl(pageUrl, prefer);
                                        JSONObject response = new JSONObject();
                                        response.put("type", "CREDENTIALS_RESPONSE");
                                        response.put("credentials", creds);
                                        // A request id of 0 is treated as absent. Echoing _reqId
                                        // and clientToken lets the page match this reply to its
                                        // request.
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
                                            // A null payload means nothing was stored, and then
                                            // nothing is sent to the socket.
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

                    @Override
                    public GeckoResult<Object> onMessage(String nativeApp, Object message, WebExtension.MessageSender sender) {
                        // Returning null leaves messages for other native app names, or non-JSON
                        // messages, unanswered.
                        if (!"atlayo_keychain".equals(nativeApp)) {
                            return null;
                        }
                        if (!(message instanceof JSONObject)) {
                            return null;
                        }
                        final JSONObject msgObj = (JSONObject) message;
                        final String type = msgObj.optString("type");

                        if ("PM_PASSWORD_FOCUS".equals(type)) {
                            // Only top-level frames are honoured. The reply still resolves with
                            // null, so the sender is not left waiting.
                            if (!sender.isTopLevel()) {
                                return GeckoResult.fromValue(null);
                            }
                            final GeckoSession s = sender.session;
                            if (s == null) {
                                return GeckoResult.fromValue(null);
                            }
                            final String pageUrl = msgObj.optString("pageUrl", "");
                            final String prefer = msgObj.optString("preferUsername", "");
                            // The session maps and views are only touched on the UI thread.
                            // IdentityHashMap is not synchronized.
                            runOnUiThread(() -> queueNativePasswordSuggestionsShow(s, pageUrl, prefer));
                            return GeckoResult.fromValue(null);
                        }

                        if ("PM_PASSWORD_BLUR".equals(type)) {
                            runOnUiThread(() -> scheduleNativePasswordSuggestionsBlurHide());
                            return GeckoResult.fromValue(null);
                        }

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
                                // Leaving the detail view removes the entry, so the session falls
                                // back to the default back behaviour.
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
                            // Clipboard writes are only accepted while the sending tab is on the
                            // keychain page. Empty text is ignored as well.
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
                                // An empty or unparsable colour removes the entry, so the tab
                                // stops using any earlier theme colour.
                                final Integer parsed = raw.isEmpty() ? null : parseThemeColorCss(raw);
                                if (parsed != null) {
                                    sessionThemeStatusArgb.put(s, parsed);
                                } else {
                                    sessionThemeStatusArgb.remove(s);
                                }
                                // Background tabs only store the colour. It is applied when that
                                // tab becomes current.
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

    private void setupKeychainExtension(final @NonNull GeckoSession session) {
        if (mExtension == null) {
            // ensureBuiltIn completes asynchronously. Sessions attached before it finished were
            // skipped because mExtension was still null, so every known session is attached again
            // here.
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
        // This runs at once and does nothing until the extension has loaded. The callback above
        // covers that case.
        attachKeychainSessionMessageDelegate(session);
    }

    @Override
    protected void onStart() {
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
        // Clearing on every stop relocks the keychain whenever the browser leaves the foreground.
        // onResume then sends a visible keychain page back through navigateToAtlayoCanonical.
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
            // The activity is being rebuilt, so the socket and UI setup below are left to the new
            // instance.
            return;
        }

        BrowserSocketCoordinator.get(this).setListener(this);
        BrowserSocketCoordinator.get(this).ensureSocket();
        // Remove-then-post debounces: repeated resumes within 500 ms result in a single list
        // request. It only runs once the mobile workspace bootstrap has completed.
        if (!BrowserSocketCoordinator.get(this).getSub().isEmpty()  && mobileWorkspaceBootstrapDone) {
            mainHandler.removeCallbacks(refreshWorkspacesListAfterConnectRunnable);
            mainHandler.postDelayed(refreshWorkspacesListAfterConnectRunnable, 500);
        }

        GeckoSession cur = BrowserSessionManager.getInstance().getCurrentSession();
        if (cur != null) {
            String url = BrowserSessionManager.getInstance().getUrl(cur);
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
        if (themeChangeListener != null) {
            getSharedPreferences("BrowserProfile", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(themeChangeListener);
        }
        if (userDataLangListener != null) {
            getSharedPreferences("UserData", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(userDataLangListener);
        }
        // Every posted runnable is cancelled so none can run against a destroyed activity.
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
        // Runs after the show runnable is removed, so a pending show cannot bring the suggestions
        // back.
        hideNativePasswordSuggestionsNow();
        mainHandler.removeCallbacks(refreshWorkspacesListAfterConnectRunnable);
        // The listener is cleared before disconnecting so callbacks raised during disconnect do
        // not reach this activity.
        BrowserSocketCoordinator.get(this).setListener(null);
        BrowserSocketCoordinator.get(this).disconnect();
        dismissTabClosedUndoBar();
        if (workspacePreviewIo != null) {
            // shutdown() accepts no new tasks but lets queued ones finish. The field is nulled so
            // later code sees the executor is gone.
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
        // Reloads only when the cloud actually had entries, to avoid needless reloads of the
        // keychain page.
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
        if (hadCloudEntries) {
            refreshBookmarkOverviewAdaptersIfVisible();
            // The folder list is refreshed only while the add-bookmark sheet is showing.
            if (tabsBookmarkAddSheetShowing && bookmarkSheetFoldersAdapter != null) {
                bookmarkSheetFoldersAdapter.setFolders(BrowserBookmarkStore.getInstance(this).listFolders());
            }
        }
    }

    @Override
    public void onBrowserSocketSessionReady() {
        if (isFinishing()) {
            return;
        }
        scheduleMobileWorkspaceCloudSave();
        mainHandler.removeCallbacks(refreshWorkspacesListAfterConnectRunnable);
        // The same debounce as in onResume, with a 700 ms delay after the socket session becomes
        // ready.
        mainHandler.postDelayed(refreshWorkspacesListAfterConnectRunnable, 700);
    }

    @Override
    public void onBrowserWorkspacesResponse(@NonNull JSONObject msg) {
        handleBrowserWorkspacesResponseOnUi(msg);
    }

    @Override
    public void onBrowserWorkspaceRemoteUpdate(@Nullable JSONObject msg) {
        if (msg == null || isFinishing()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        String serverKey = prefs.getString("browser_mobile_workspace_key", "");
        // Only updates for the workspace key stored locally are applied. With no stored key, every
        // remote update is ignored.
        if (serverKey == null || serverKey.isEmpty() || !serverKey.equals(msg.optString("workspaceKey", ""))) {
            return;
        }
        long incomingMs = msg.optLong("updatedAtMs", 0L);
        long known = getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                .getLong("browser_mobile_workspace_server_rev_ms", 0L);
        // Drops updates no newer than both the last applied revision and the persisted one. With
        // known = 1000, an incoming 1000 is ignored and 1001 is applied. An update with no
        // updatedAtMs (0) skips this check, so it is always applied, and it is never recorded as a
        // revision.
        if (incomingMs > 0 && incomingMs <= Math.max(lastAppliedRemoteWorkspaceUpdatedAtMs, known)) {
            return;
        }
        JSONObject state = BrowserMobileWorkspace.workspaceStateFromRow(msg);
        if (state == null) {
            return;
        }
        String label = msg.optString("label", "").trim();
        // The row is parsed on the calling thread, and state is applied on the main thread. The
        // activity may be gone by the time this runs, so it checks again.
        mainHandler.post(() -> {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            // Records the revision only for rows that carry one, matching the staleness check
            // above.
            if (incomingMs > 0) {
                rememberMobileWorkspaceServerRevisionFromRow(msg);
            }
            // Applying remote state would otherwise trigger a save that echoes the same state back
            // to the server. Pushes are held off for 5 s. elapsedRealtime is used so wall-clock
            // changes cannot shorten or stretch the window.
            suppressWorkspaceCloudPushUntilElapsedMs = SystemClock.elapsedRealtime() + 5000;
            if (!label.isEmpty()) {
                prefs.edit().putString("browser_mobile_workspace_label", label).apply();
            }
            mobileWorkspaceCloudSaveEnabled = true;
            // The pending unlock would call scheduleMobileWorkspaceCloudSave right after the
            // remote apply. Cancelling it keeps the save from firing inside the suppression
            // window.
            mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
            applyMobileWorkspaceState(state, true);
            updateWorkspaceSwitcherUi();
        });
    }

    private void exitBrowserToMainApp() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes the activities
        // above it instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void delegateBrowserNormalBack(@Nullable GeckoSession session) {
        // This check runs before the history check, so back from the keychain list leaves for the
        // homepage even when the tab has history. In the detail or edit views it falls through to
        // goBack.
        if (session != null
                && AtlayoInternalPages.isAtlayoKeychainUrl(BrowserSessionManager.getInstance().getUrl(session))
                && keychainViewerBackUiOrDefault(session) == KeychainViewerBackUi.LIST) {
            navigateToAtlayoCanonical(session, getBrowserHomepage(), 64);
            return;
        }
        if (session != null && Boolean.TRUE.equals(sessionCanGoBack.get(session))) {
            session.goBack();
            return;
        }
        // Reached only when there is no history: the keychain page goes to the homepage instead of
        // closing the browser.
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

}
