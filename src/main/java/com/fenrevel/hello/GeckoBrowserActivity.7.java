package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable mobileWorkspaceSaveRunnable;
    private boolean mobileWorkspaceCloudSaveEnabled = true;
    private boolean mobileWorkspaceBootstrapDone;
    private boolean mobileWorkspaceBootstrapTimedOut;
    private Runnable mobileWorkspaceBootstrapTimeoutRunnable;
    /** Skip cloud saves (including pending debounce) until this elapsed-realtime value. */
    private long suppressWorkspaceCloudPushUntilElapsedMs;
    /** {@code updatedAtMs} of the last applied remote workspace row. */
    private long lastAppliedRemoteWorkspaceUpdatedAtMs;
    private TabsAdapter tabsAdapter;
    /**
     * Re-enabling alone would not push local changes made while saves were off, so a save is
     * scheduled as well.
     */
    private final Runnable mobileWorkspaceCloudSaveUnlockRunnable = () -> {
        mobileWorkspaceCloudSaveEnabled = true;
        scheduleMobileWorkspaceCloudSave();
    };
    private final Map<GeckoSession, String> pendingAtlayoCanonicalUri = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, Integer> atlayoNavEpoch = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, String> pendingChromeNavigateUrl = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, Boolean> sessionCanGoBack = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, KeychainViewerBackUi> keychainViewerBackUi = new IdentityHashMap<>();

    /**
     * Remembers the row's {@code updatedAtMs} as the last applied remote revision and persists it.
     */
    private void rememberMobileWorkspaceServerRevisionFromRow(JSONObject row) {
        if (row == null) return;
        // A missing or non-positive revision is ignored, keeping the previously stored value.
        long rev = row.optLong("updatedAtMs", 0L);
        if (rev <= 0L) return;
        lastAppliedRemoteWorkspaceUpdatedAtMs = rev;
        getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE).edit()
            .putLong("browser_mobile_workspace_server_rev_ms", rev)
            .apply();
    }

    /** Background executor for workspace tab preview cache reads and writes. */
    private ExecutorService workspacePreviewIo;

    /**
     * Tolerates null and already-recycled bitmaps, so shared cleanup paths can call it
     * unconditionally.
     */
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
                // The copy is independent of the live preview, which the UI may replace or recycle
                // while the background write runs. On out-of-memory that tab is simply skipped.
                Bitmap cp = b.copy(Bitmap.Config.ARGB_8888, false);
                if (cp != null) {
                    out.add(new Pair<>(sm.getUrl(s), cp));
                }
            } catch (OutOfMemoryError ignored) {
            }
        }
        return out;
    }

    private void queuePersistWorkspaceTabPreviews(final String workspaceKeyOld, final List<Pair<String, Bitmap>> snapshot) {
        if (workspaceKeyOld == null || workspaceKeyOld.isEmpty()) {
            // The caller hands ownership of the copies to this method, so every early return must
            // recycle them.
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
                // Recycled right after storing; the copy is never used again.
                recycleQuiet(bmp);
            }
        });
    }

    /**
     * Loads cached tab previews for the current workspace off-thread into the {@link BrowserSessionManager} preview map.
     */
    private void hydrateWorkspaceTabPreviewsFromCacheAsync() {
        // Reads the workspace key and session URLs on the UI thread; the executor sees only this
        // snapshot.
        if (workspacePreviewIo == null || isDestroyed()) return;
        final String workspaceKey = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
            .getString("browser_mobile_workspace_key", "");
        if (workspaceKey == null || workspaceKey.isEmpty()) return;
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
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
            // Sessions may have closed while loading ran. Bitmaps go to the session manager only
            // for sessions still open; the rest are recycled so none leak.
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    for (Pair<GeckoSession, Bitmap> p : loaded) recycleQuiet(p.second);
                    return;
                }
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
        // Order matters here. Previews are copied while the outgoing sessions still exist, and the
        // old key is read before persistMobileWorkspaceMeta overwrites it. Only after that does
        // applyMobileWorkspaceState close those sessions.
        List<Pair<String, Bitmap>> snapshot = copyTabPreviewBitmapsForPersistence();
        persistMobileWorkspaceMeta(newKey, newLabel);
        applyMobileWorkspaceState(stateJson);
        // Every copied bitmap is recycled on each path: by the executor after storing, or here
        // when there is no old key.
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
        if (workspaceKey == null || workspaceKey.isEmpty() || workspacePreviewIo == null
            || session == null || bmp == null || bmp.isRecycled()) {
            return;
        }
        String url = BrowserSessionManager.getInstance().getUrl(session);
        final Bitmap snap;
        try {
            // Copies on the UI thread so the caller keeps ownership of the original bitmap. The
            // URL is also read before posting.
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
        // elapsedRealtime is monotonic, so wall-clock changes do not shorten or extend the window.
        return SystemClock.elapsedRealtime() < suppressWorkspaceCloudPushUntilElapsedMs;
    }

    private void scheduleMobileWorkspaceCloudSave() {
        if (!mobileWorkspaceCloudSaveEnabled) return;
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) return;
        if (isFinishing()) return;
        String workspaceId = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
            .getString("browser_mobile_workspace_key", "");
        if (workspaceId == null || workspaceId.isEmpty()) return;
        /* Delay by at least 900 ms, or by the remaining suppress window if it is longer. */
        long delay = 900L;
        if (shouldSuppressWorkspaceCloudPush()) {
            long rem = suppressWorkspaceCloudPushUntilElapsedMs - SystemClock.elapsedRealtime();
            delay = Math.max(900L, rem);
        }
        // Removing the pending runnable first collapses bursts of calls into one save after the
        // last call.
        mainHandler.removeCallbacks(mobileWorkspaceSaveRunnable);
        mainHandler.postDelayed(mobileWorkspaceSaveRunnable, delay);
    }

    /**
     * Emits the current workspace snapshot to the cloud immediately, bypassing the debounce
     * used by {@link #scheduleMobileWorkspaceCloudSave()}.
     */
    private void flushMobileWorkspaceCloudSave() {
        // Unlike the debounced path, this never sends before bootstrap has finished.
        if (!mobileWorkspaceBootstrapDone) return;
        if (!mobileWorkspaceCloudSaveEnabled) return;
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) return;
        if (isFinishing()) return;
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
        String workspaceId = prefs.getString("browser_mobile_workspace_key", "");
        if (workspaceId.isEmpty()) return;
        String label = prefs.getString("browser_mobile_workspace_label", "");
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
        // At most 40 tabs are exported, the same cap used when applying.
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
            // If the current tab lies beyond the cap, the last exported tab is marked active.
            // Example: 45 tabs with current at 42 gives 39. A current session not found in the
            // list gives 0.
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
        // Iterates over a copy because removeSession mutates the manager's list.
        for (GeckoSession s : new ArrayList<>(BrowserSessionManager.getInstance().getSessions())) {
            // These per-session maps are keyed by session identity, so entries must be dropped or
            // they keep closed sessions reachable.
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
        // Blank, srcdoc, empty and any non-http(s) or non-atlayo URL all map to the homepage, so
        // such tabs compare equal during reconciliation.
        if (raw.matches("(?i)about:blank") || raw.matches("(?i)about:srcdoc.*")) {
            return getBrowserHomepage();
        }
        if (raw.matches("(?i)https?://.*") || raw.matches("(?i)atlayo://.*")) {
            return raw;
        }
        return getBrowserHomepage();
    }

    /**
     * Callers keep ai+len and bi+len within the lists; len 0 always matches.
     */
    private static boolean workspaceTabUrlsRegionMatch(List<String> a, int ai, List<String> b, int bi, int len) {
        for (int k = 0; k < len; k++) {
            if (!a.get(ai + k).equals(b.get(bi + k))) return false;
        }
        return true;
    }

    private void removeSessionForRemoteWorkspaceSync(GeckoSession session) {
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        // No-op if the session is already gone.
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
        // The tab list is never left empty.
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
        // Out-of-range indices are clamped. Example: index 9 with 4 tabs selects index 3.
        int idx = Math.max(0, Math.min(index, sessions.size() - 1));
        GeckoSession s = sessions.get(idx);
        sm.setCurrentSession(s);
        switchTab(s);
    }

    private void activateWorkspaceTabPreservingLocalFocus(String preferredUri, int fallbackIdx) {
        BrowserSessionManager sm = BrowserSessionManager.getInstance();
        List<GeckoSession> sessions = sm.getSessions();
        if (sessions.isEmpty()) return;
        if (preferredUri != null) {
            // With duplicate URLs, the first matching tab is activated.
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
        // The tabs value may arrive as a plain List rather than a JSONArray. A string value stays
        // null here, so the full apply parses it instead.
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
        int n = Math.min(tabs.length(), 40);
        for (int i = 0; i < n; i++) {
            JSONObject tab = tabs.optJSONObject(i);
            if (tab == null) {
                Object o = tabs.opt(i);
                if (o instanceof Map) {
                    try { tab = new JSONObject((Map<?, ?>) o); } catch (Exception ignored) {}
                }
            }
            // A missing or non-object tab normalizes to the homepage, matching how the old URLs
            // are normalized, so the comparison is like for like.
            newUrls.add(normalizedWorkspaceExportUrl(tab != null ? tab.optString("url", "") : ""));
            newTitles.add(tab != null ? tab.optString("pageTitle", "") : "");
        }

        List<String> oldUrls = new ArrayList<>();
        for (GeckoSession gs : sessions) {
            oldUrls.add(normalizedWorkspaceExportUrl(sm.getUrl(gs)));
        }

        int no = oldUrls.size();
        int nn = newUrls.size();

        // Same count: zero differences only refreshes titles; exactly one difference re-navigates
        // that session in place.
        if (nn == no) {
            List<Integer> diffs = new ArrayList<>();
            for (int i = 0; i < nn; i++) {
                if (!oldUrls.get(i).equals(newUrls.get(i))) diffs.add(i);
            }
            // Only a single changed slot is patched in place; two or more differences fall back to
            // the full teardown in applyMobileWorkspaceState.
            if (diffs.size() > 1) return false;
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

        if (nn == no + 1) {
            int insertAt = -1;
            for (int k = 0; k < nn; k++) {
                // Finds the single inserted position: the first k tabs agree and old[k..] equals
                // new[k+1..]. Example: old [A,B,C], new [A,X,B,C] gives k=1. With repeated URLs
                // the earliest matching k wins, e.g. old [A,A], new [A,A,A] gives k=0.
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

        if (nn == no - 1 && no >= 1) {
            int removeAt = -1;
            for (int k = 0; k < no; k++) {
                // Mirror of the insert search: the first k tabs agree and old[k+1..] equals
                // new[k..]. Example: old [A,X,B], new [A,B] gives k=1. The earliest match wins
                // when URLs repeat.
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
        // A false result from the incremental path always falls through to the full rebuild below.
        if (preserveLocalActiveTab && tryApplyMobileWorkspaceStateIncremental(data)) {
            return;
        }
        // The anchor must be captured before closeAllTabsSilentlyForWorkspaceSwitch, because
        // afterwards the current session is gone. Its URL is normalized so it compares equal to
        // the normalized URLs in activateWorkspaceTabPreservingLocalFocus. An index of -1 is
        // clamped to 0.
        String anchorUrl = null;
        int anchorIdx = 0;
        if (preserveLocalActiveTab) {
            BrowserSessionManager smAnchor = BrowserSessionManager.getInstance();
            GeckoSession anchor = smAnchor.getCurrentSession();
            if (anchor != null) {
                List<GeckoSession> sl = new ArrayList<>(smAnchor.getSessions());
                anchorUrl = normalizedWorkspaceExportUrl(smAnchor.getUrl(anchor));
                anchorIdx = Math.max(sl.indexOf(anchor), 0);
            }
        }
        closeAllTabsSilentlyForWorkspaceSwitch();
        JSONArray tabs = null;
        if (data != null) {
            tabs = data.optJSONArray("tabs");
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
        int activeIndex = data != null ? data.optInt("activeIndex", 0) : 0;

        if (tabs == null || tabs.length() == 0) {
            createNewTab(getBrowserHomepage());
            tabsAdapter.notifyDataSetChanged();
            updateTabCountBadge();
            hydrateWorkspaceTabPreviewsFromCacheAsync();
            return;
        }

        int safeCount = Math.min(tabs.length(), 40);
        // Clamps the remote index into the created range. Example: activeIndex 7 with 3 tabs gives
        // 2, and -1 gives 0.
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

            // When preserving local focus, no tab is selected while creating; selection happens
            // afterwards from the anchor.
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

    private void finishMobileWorkspaceBootstrapLocalFallback() {
        // Runs at most once; the done flag also stops a later timeout or remote bootstrap from
        // repeating it.
        if (mobileWorkspaceBootstrapDone || isFinishing()) return;
        mobileWorkspaceBootstrapTimedOut = true;
        mobileWorkspaceBootstrapDone = true;
        // Cancels the pending timeout so this fallback is not triggered a second time.
        mainHandler.removeCallbacks(mobileWorkspaceBootstrapTimeoutRunnable);
        // Existing sessions are cleared before restoring saved tabs, so restored tabs are not
        // appended to stale ones.
        closeAllTabsSilentlyForWorkspaceSwitch();
        if (!restoreSavedTabsIfEnabled()) {
            createNewTab(getBrowserHomepage());
        } else {
            BrowserSessionManager smf = BrowserSessionManager.getInstance();
            GeckoSession cur = smf.getCurrentSession();
            if (cur != null) switchTab(cur);
        }
        tabsAdapter.notifyDataSetChanged();
        updateTabCountBadge();
        updateWorkspaceSwitcherUi();
        // Without a signed-in subject there is nothing to sync, so saves unlock immediately.
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) {
            mobileWorkspaceCloudSaveEnabled = true;
            return;
        }
        // Otherwise saves stay in their current enabled state until the unlock runnable fires 90
        // 000 ms later. Removing it first keeps a single pending unlock.
        mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
        mainHandler.postDelayed(mobileWorkspaceCloudSaveUnlockRunnable, 90000L);
    }

}
