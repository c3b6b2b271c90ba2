package com.fenrevel.hello;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {
    private AtlayoGeckoView geckoView;
    private AppCompatAutoCompleteTextView urlEditText;
    private SwipeRefreshLayout browserSwipeRefresh;

    private FrameLayout tabsOverviewLayout;

    private int browserPullRefreshScrollY;

    private boolean chromeHiddenForPageIme;

    /**
     * -1 means no scroll baseline is set yet.
     */
    private int chromeAutoHideLastScrollY = -1;
    private int chromeAutoHideAccumScrollDown;
    private int chromeAutoHideAccumScrollUp;
    private ValueAnimator chromeInsetAnimator;

    /** Detect soft keyboard from decor view (visible display frame shrinks) for reliable top/bottom hide. */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardChromeGlobalLayoutListener = this::onDecorGlobalLayoutForKeyboardChrome;

    /** Hides the IME using the URL field, the focused view or the decor view, whichever has a window token. */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Prefers the URL field's window token, then the focused view, then the decor view.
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
            // Negative indices become 0; the upper bound is clamped once the tabs exist.
            int selectedIndex = Math.max(0, snapshot.optInt("selectedIndex", 0));
            BrowserSessionManager mgr = BrowserSessionManager.getInstance();
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.optJSONObject(i);
                // A null entry or a missing url gives an empty string and falls back to the
                // homepage.
                String url = tab != null ? tab.optString("url") : "";
                String title = tab != null ? tab.optString("title") : "";
                if (url.isEmpty()) {
                    url = getBrowserHomepage();
                }
                GeckoSession session = createNewTab(url, -1, false);
                if (title != null && !title.isEmpty()) {
                    mgr.setTitle(session, title);
                }
                // Preview and favicon are looked up by loop index i, which matches the position
                // used when saving, not any id stored in the JSON.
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
            // Clamps the stored index to the manager's whole session list. For example,
            // selectedIndex 7 with 3 sessions selects index 2.
            int safeIndex = Math.min(selectedIndex, sessions.size() - 1);
            mgr.setCurrentSession(sessions.get(safeIndex));
            return true;
        } catch (Exception e) {
            Log.w("GeckoAtlayo", "restoreSavedTabsIfEnabled parse failed", e);
            return false;
        }
    }

    private void persistOpenTabsSnapshotIfEnabled() {
        // Skipped once the activity is destroyed.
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
            // Saves at most 40 tabs. With 55 sessions, only the first 40 are written and get art
            // slots 0 to 39.
            int maxTabs = Math.min(sessions.size(), 40);
            for (int i = 0; i < maxTabs; i++) {
                GeckoSession session = sessions.get(i);
                JSONObject item = new JSONObject();
                item.put("url", mgr.getUrl(session));
                item.put("title", mgr.getTitle(session));
                tabs.put(item);
            }
            GeckoSession currentSession = mgr.getCurrentSession();
            // A missing current session falls back to 0. A current tab past the cap falls back to
            // the last saved one; for example, current at 45 of 55 is saved as 39.
            int selectedIndex = currentSession != null ? sessions.indexOf(currentSession) : 0;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            if (maxTabs > 0 && selectedIndex >= maxTabs) {
                selectedIndex = maxTabs - 1;
            }
            JSONObject snapshot = new JSONObject();
            snapshot.put("v", 1);
            snapshot.put("tabs", tabs);
            snapshot.put("selectedIndex", selectedIndex);
            // Art slots are keyed by tab position, so they are cleared before the new snapshot is
            // written. Otherwise slots left over from a longer earlier snapshot would stay on disk
            // and be paired with tabs that no longer exist.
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
        // A single apply commits whichever path ran: the new snapshot on success, or the removal
        // of the key when building it threw.
        editor.apply();
    }

    @Override
    protected void onPause() {
        cancelClipboardPermissionSheetForLifecycle();

        // The tab snapshot is written before super.onPause.
        persistOpenTabsSnapshotIfEnabled();
        flushMobileWorkspaceCloudSave();
        super.onPause();
    }

    private String getBrowserHomepage() {
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        // A blank stored value also falls back to the welcome page.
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

        // Matching is case-sensitive (ignoreCase is false). Only these exact lowercase prefixes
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
        // Any engine value not listed below falls back to DuckDuckGo.
        String searchEngine = prefs.getString("search_engine", "duckduckgo");
        // Percent-encodes the query; "cats dogs" becomes "cats%20dogs".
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
        return "https://duckduckgo.com/?q=" + encoded;
    }

    private boolean isAddressBarBottomPreference() {
        SharedPreferences prefs = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        return prefs.getBoolean("address_bar_bottom", false);
    }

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
        // Bottom layout puts the progress bar before the toolbar; top layout puts the toolbar
        // first. If the order already matches, nothing changes.
        if (bottom ? pIdx < tIdx : tIdx < pIdx) {
            return;
        }
        if (tIdx < 0 || pIdx < 0
                || !(toolbar.getLayoutParams() instanceof LinearLayout.LayoutParams)
                || !(progress.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return;
        }
        // The layout params are read before removal so both views are re-added with their original
        // params.
        LinearLayout.LayoutParams lpT = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        LinearLayout.LayoutParams lpP = (LinearLayout.LayoutParams) progress.getLayoutParams();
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

    private void applyAddressBarPosition() {
        // Changing the bar position clears the IME-hidden state, and the strip is then snapped
        // back on screen.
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
        // Resets the baseline so the first scroll after a position change does not compute a delta
        // against the old layout.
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
        browserPullRefreshScrollY = 0;
    }

    /**
     * Margins go on the swipe-refresh layout when it exists, otherwise on the Gecko view itself.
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
        // Cancelled first so a running animation cannot overwrite the margins set here on its next
        // frame.
        cancelChromeInsetAnimator();
        int h = getChromeOverlayStripHeightPx();
        boolean bottomBar = isAddressBarBottomPreference();
        ViewGroup.LayoutParams lp = inset.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // The margin goes only on the edge where the strip sits. A hidden strip leaves both
            // margins at 0; a visible top bar of 171px gives top 171 and bottom 0.
            flp.topMargin = (!chromeVisible || bottomBar) ? 0 : h;
            flp.bottomMargin = (!chromeVisible || !bottomBar) ? 0 : h;
            // Padding is zeroed so the inset comes only from the margins.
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
        strip.post(() -> {
            if (isFinishing()) {
                return;
            }
            View snap = findViewById(R.id.chrome_overlay_strip);
            // Allows a 1px tolerance; a strip that is hidden or mid-slide leaves the inset alone.
            if (snap == null || Math.abs(snap.getTranslationY()) > 1f) {
                return;
            }
            applyGeckoViewportInsetImmediate(true);
        });
    }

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
        // Hiding slides the strip off its own edge: down by h for a bottom bar, up by h for a top
        // bar.
        float stripTy = hide ? (bottomBar ? h : -h) : 0f;
        // Both animations are cancelled before the start margins are read, so a reversal continues
        // from the current in-between margins instead of jumping.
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

        // Uses the same 200 ms and interpolator as the strip animation, so the viewport margins
        // track the strip's slide.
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
            // Adding 0.5 before the cast rounds to the nearest pixel. For example, going from 0 to
            // 171 at t = 0.5 gives 86.
            f.topMargin = (int) (topStart + (topTarget - topStart) * t + 0.5f);
            f.bottomMargin = (int) (botStart + (botTarget - botStart) * t + 0.5f);
            viewport.setPadding(0, 0, 0, 0);
            viewport.setLayoutParams(f);
        });
        // Kept in the field so cancelChromeInsetAnimator and the scroll handler can see a running
        // animation.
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
        if (animate) {
            animateChromeOverlayAndInsetTogether(false);
        } else {
            strip.setTranslationY(0f);
            applyGeckoViewportInsetImmediate(true);
        }
    }

    private int getChromeOverlayStripHeightPx() {
        View strip = findViewById(R.id.chrome_overlay_strip);
        // Uses the measured height once laid out. Otherwise it estimates 56dp plus a visible
        // progress bar; at density 3 with a 3dp bar that is 168 + 9 = 177.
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

    private void animateChromeOverlayHiddenByScroll(boolean hidden) {
        View strip = findViewById(R.id.chrome_overlay_strip);
        if (strip == null || isFinishing()) {
            return;
        }
        int h = getChromeOverlayStripHeightPx();
        final float targetTy = hidden ? (isAddressBarBottomPreference() ? h : -h) : 0f;
        // If the strip is already within half a pixel of its target, no animation runs and only
        // the margins are set.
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
        // Only scroll from the session currently shown in the Gecko view may move the strip.
        if (isFinishing() || geckoView == null || session != geckoView.getSession()) {
            return;
        }
        // While the strip is hidden for the page IME, only the baseline moves, so resuming does
        // not compute one large jump.
        if (chromeHiddenForPageIme) {
            chromeAutoHideLastScrollY = scrollY;
            return;
        }
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        if (urlEditText != null && urlEditText.hasFocus()) {
            return;
        }

        ValueAnimator chromeAnim = chromeInsetAnimator;
        // During the 200 ms inset animation, scroll is only recorded as the new baseline, so a new
        // toggle cannot restart the animation midway.
        if (chromeAnim != null && chromeAnim.isRunning()) {
            chromeAutoHideLastScrollY = scrollY;
            return;
        }

        float d = getResources().getDisplayMetrics().density;
        // All thresholds are in dp. At density 3 this gives 48px to hide or reveal, a 96px top
        // zone and 12px of hysteresis.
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

        int prev = chromeAutoHideLastScrollY;
        // A baseline of -1 means none is set yet. The first event after a reset only records its
        // position and never toggles the strip.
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
        // Each direction resets the other accumulator, so a reversal must build a full threshold
        // again. At a threshold of 48px, scrolling 30 down, 10 up, then 30 down never hides the
        // strip.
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
        // Clears only the adjust bits and keeps the state and visibility bits before setting
        // adjustResize.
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
        // The same listener field is added here and removed in teardown. The remove only works
        // when it receives the identical object.
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardChromeGlobalLayoutListener);
    }

    private void teardownKeyboardChromeHideListener() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardChromeGlobalLayoutListener);
    }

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
        // Treats the keyboard as shown when it takes more than a sixth of the root height. For a
        // 2400px root the cutoff is 400px, so a 150px navigation bar alone does not count.
        boolean keyboardLikelyVisible = keyboardHeight > rootH / 6;
        syncBottomChromeWithKeyboardPresent(keyboardLikelyVisible);
    }

}
