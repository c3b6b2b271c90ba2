package com.fenrevel.hello;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;

/**
 * Browser activity around a GeckoView: the bottom menu sheet, the tabs overview and the native
 * password suggestion strip.
 */
public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    /**
     * Panes the tabs overview can show.
     */
    private enum TabsOverviewPane {
        TABS,
        BOOKMARKS_FOLDERS,
        BOOKMARKS_ITEMS,
        HISTORY
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FrameLayout tabsOverviewLayout;

    private FrameLayout browserMenuOverlay;
    private View browserMenuScrim;
    private ScrollView browserMenuSheetScroll;

    private AtlayoGeckoView geckoView;

    /** True while the add-bookmark sheet is showing. */
    private boolean tabsBookmarkAddSheetShowing;
    /** True while the browser menu sheet is visible above content. */
    private boolean browserMenuSheetShowing;

    /**
     * Both runnables are kept as fields because removeCallbacks only matches the same instance
     * that was posted.
     */
    private final Runnable pmNativeSuggestionBlurHideRunnable = this::hideNativePasswordSuggestionsNow;

    private final Runnable pmNativeSuggestionShowRunnable = this::flushPendingNativePasswordSuggestions;

    private GeckoSession pmNativeSuggestPendingSession;
    private String pmNativeSuggestPendingUrl;
    private String pmNativeSuggestPendingPrefer;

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
        // A null result means the page is not a web page, so nothing can be pinned.
        String canon = BrowserHistoryStore.normalizeHttpsUrl(u);
        if (canon == null) {
            Toast.makeText(this, R.string.bookmark_add_failed_non_web_page, Toast.LENGTH_SHORT).show();
            return;
        }
        String title = BrowserSessionManager.getInstance().getTitle(session);
        // appendQueryParameter encodes the URL and title, so '&' or '=' in them cannot split
        // parameters.
        Uri.Builder b = Uri.parse("atlayo://welcome").buildUpon();
        b.appendQueryParameter("tiles_pin", canon);
        // The title parameter is sent only when non-blank, and trimmed.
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

    private void setupBrowserMenuActions() {
        browserMenuOverlay = findViewById(R.id.browser_menu_overlay);
        browserMenuScrim = findViewById(R.id.browser_menu_scrim);
        browserMenuSheetScroll = findViewById(R.id.browser_menu_sheet_scroll);
        if (browserMenuScrim != null) {
            browserMenuScrim.setOnClickListener(v -> hideBrowserMenuAnimated(null));
        }

        View cellNewTab = findViewById(R.id.menu_cell_new_tab);
        if (cellNewTab != null) {
            // Each action is passed to hideBrowserMenuAnimated as its callback instead of running
            // directly.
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
                // Posted so the workspace sheet opens after the overview has been shown.
                mainHandler.post(this::showTabsWorkspaceBottomSheet);
            }));
        }
        View cellTablo = findViewById(R.id.menu_cell_tablo);
        if (cellTablo != null) {
            cellTablo.setOnClickListener(v -> hideBrowserMenuAnimated(this::navigatePinCurrentPageToWelcomeTablo));
        }
        View exitMerged = findViewById(R.id.menu_exit_to_app);
        if (exitMerged != null) {
            exitMerged.setOnClickListener(v -> hideBrowserMenuAnimated(this::exitBrowserToMainApp));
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

    /**
     * Drops a queued show and clears its pending arguments.
     */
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
        // The pending values are copied into locals first because this call nulls the fields.
        cancelPendingNativePasswordSuggestionsShow();
        if (session == null || pageUrl == null || isFinishing()) {
            return;
        }
        applyNativePasswordSuggestions(session, pageUrl, prefer != null ? prefer : "");
    }

    private void queueNativePasswordSuggestionsShow(GeckoSession session, String pageUrl, String prefer) {
        if (session == null || isFinishing()) {
            return;
        }
        // A pending blur-hide is dropped, so moving focus to another field within 280 ms keeps the
        // strip instead of flickering it off.
        mainHandler.removeCallbacks(pmNativeSuggestionBlurHideRunnable);
        pmNativeSuggestPendingSession = session;
        // A null URL is stored as "" so the flush still runs. Only a missing session or a
        // finishing activity drops it.
        pmNativeSuggestPendingUrl = pageUrl == null ? "" : pageUrl;
        pmNativeSuggestPendingPrefer = prefer;
        mainHandler.removeCallbacks(pmNativeSuggestionShowRunnable);
        // Debounce: calls within 90 ms collapse into one show that uses the latest session, URL
        // and prefer value.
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

    /**
     * Cancels both the delayed hide and any queued show, then empties and hides the strip.
     */
    private void hideNativePasswordSuggestionsNow() {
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
        int overlap = 0;
        if (isAddressBarBottomPreference()) {
            View strip = findViewById(R.id.chrome_overlay_strip);
            // The overlay strip counts as shown only when it sits within 1 px of its resting
            // position, not while slid away.
            if (strip != null && Math.abs(strip.getTranslationY()) < 1f) {
                overlap = getChromeOverlayStripHeightPx();
            }
        }

        // Layout params are reassigned only on change, to avoid a relayout on every call.
        if (wlp.bottomMargin != overlap) {
            wlp.bottomMargin = overlap;
            wrap.setLayoutParams(wlp);
        }
    }

    /**
     * Rebuilds the chip strip from the saved credentials for pageUrl. The strip stays hidden if no
     * entry has a password.
     */
    private void applyNativePasswordSuggestions(GeckoSession session, String pageUrl, String prefer) {
        if (isFinishing()) {
            return;
        }
        // Results for a session that is no longer shown in the view are dropped.
        if ((geckoView != null ? geckoView.getSession() : null) != session) {
            return;
        }
        // While the tabs overview covers the page, the strip is hidden instead of filled.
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
        // 8 dp at density 2.75 gives round(22.0) = 22 px. The floor of 1 keeps a visible gap on
        // very low densities.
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
                // Labels up to 34 chars stay whole. A 40-char username shows its first 32 chars
                // plus "…", 33 in all.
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
                // A radius far above half the chip height gives fully rounded ends.
                bg.setCornerRadius(999f);
                bg.setColor(0x33FFFFFF);
                bg.setStroke(Math.max(1, Math.round(1 * density)), 0x44FFFFFF);
                chip.setBackground(bg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(gap);
                chip.setLayoutParams(lp);
                final String u = user;
                final String p = pw;
                // The click uses the untrimmed username, while the label shows the trimmed one.
                chip.setOnClickListener(v -> {
                    hideNativePasswordSuggestionsNow();
                    injectPmFillIntoFocusedPasswordField(session, u, p);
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
     * Fills the credentials into the page of the given session.
     */
    private void injectPmFillIntoFocusedPasswordField(GeckoSession session, String username, String password) {
        try {
            // The credentials enter the script only as Base64 text inside JSON-quoted literals, so
            // quotes, backslashes or newlines in a username or password cannot change the script.
            // NO_WRAP keeps each literal on one line.
            String userB64 = Base64.encodeToString(username.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            String passB64 = Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // Fills the focused password field, or the first one if none has focus. A username
            // input is filled only when one is found and the username is non-empty. Values go
            // through the prototype's value setter, then input and change events are fired, so
            // scripts tracking the field see the new value.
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
            // The script runs as a javascript: URI, so Uri.encode percent-encodes it and
            // characters such as '%', '#' or spaces reach the page as written. The script's own
            // errors are caught inside it, so only a Java-side failure reaches the log.
            session.loadUri("javascript:" + Uri.encode(js));
        } catch (Exception e) {
            Log.e("GeckoAtlayo", "injectPmFillIntoFocusedPasswordField", e);
        }
    }

}
