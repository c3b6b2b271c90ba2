package com.fenrevel.hello;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.PanZoomController;

public class GeckoBrowserActivity extends AppCompatActivity
        implements BrowserSocketCoordinator.Listener {

    private AtlayoGeckoView geckoView;
    private RecyclerView recyclerTabs;
    private FrameLayout tabsOverviewLayout;
    private AppCompatAutoCompleteTextView urlEditText;
    private TabsAdapter tabsAdapter;
    private SwipeRefreshLayout browserSwipeRefresh;
    private boolean browserSwipeRefreshPendingStop;
    private GeckoSession browserSwipeRefreshTargetSession;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one field instance so removeCallbacks can cancel exactly the runnable that was
     * posted.
     */
    private final Runnable browserSwipeRefreshTimeoutRunnable = this::cancelBrowserSwipeRefreshUi;
    /** Gecko pinch (two-finger) — blocks pull-to-refresh; {@link ScaleGestureDetector} + N pointers. */
    private boolean browserPullRefreshPinchOrZoomEngaged;
    private long browserPullRefreshMultiPointerSuppressUntilElapsed;
    /** Gecko content scroll position. */
    private int browserPullRefreshScrollY;
    /**
     * Written by the pan/zoom callback and read in geckoPullRefreshChildCanScrollUp. Volatile
     * makes the latest write visible whatever thread stores it.
     */
    private volatile PanZoomController.InputResultDetail browserPullRefreshLastPanZoomDetail;
    /**
     * Reads the target session when it runs, not when it is posted, so it always acts on the
     * latest refresh.
     */
    private final Runnable browserSwipeRefreshFinishBackupRunnable = () -> {
        GeckoSession t = browserSwipeRefreshTargetSession;
        if (t != null) {
            finishBrowserSwipeRefreshIfPending(t);
        }
    };
    private View browserMenuScrim;
    private ScrollView browserMenuSheetScroll;
    private FrameLayout browserMenuOverlay;
    private boolean browserMenuSheetShowing;
    private ExecutorService keychainHtmlIo;
    private GeckoSession pendingKeychainUnlockSession;
    private String pendingKeychainUnlockCanon;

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
        // Without the view no touch listener is installed, and only the scroll and pan/zoom checks
        // can block a refresh.
        if (geckoView == null) {
            return;
        }
        final ScaleGestureDetector scaleDetector =
                new ScaleGestureDetector(
                        this,
                        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                            @Override
                            public boolean onScaleBegin(ScaleGestureDetector d) {
                                // Stays true from scale begin until scale end, blocking refresh
                                // for the whole gesture.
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
        // Quick scale (double-tap then drag) zooms with one finger, so the pointer-count check
        // cannot catch it. Only onScaleBegin flags it.
        scaleDetector.setQuickScaleEnabled(true);
        geckoView.setOnTouchListener(
                (View v, MotionEvent ev) -> {
                    final int n = ev.getPointerCount();
                    final int masked = ev.getActionMasked();
                    // Two or more pointers suppress pull-to-refresh for 2600 ms; a pointer-down
                    // seen with fewer than two pointers suppresses it for 750 ms. This catches a
                    // pinch before the scale detector has called onScaleBegin.
                    if (n >= 2 || masked == MotionEvent.ACTION_POINTER_DOWN) {
                        final long now = SystemClock.uptimeMillis();
                        final long until = now + (n >= 2 ? 2600L : 750L);
                        // Math.max only ever extends the window. A pinch at t=1000 sets 3600, and
                        // a later short event at t=2000 (2750) leaves it at 3600.
                        browserPullRefreshMultiPointerSuppressUntilElapsed =
                                Math.max(browserPullRefreshMultiPointerSuppressUntilElapsed, until);
                    }
                    // Every event goes to the detector, single-pointer ones included, so it sees
                    // the whole gesture and can report both begin and end.
                    scaleDetector.onTouchEvent(ev);
                    // Returning false keeps the listener a pure observer, so Gecko still receives
                    // every touch for its own pan and zoom.
                    return false;
                });
    }

    /**
     * Before SwipeRefreshLayout starts pull-to-refresh: if the page is zoomed (or gestures look like pinch/zoom),
     * child can scroll and we must not steal vertical drag.
     */
    private boolean geckoPullRefreshChildCanScrollUp() {
        // Any true result means the page can still move upward, so SwipeRefreshLayout must not
        // start a refresh. The checks run cheapest first, and the first match wins.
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
        // Still inside a multi-pointer suppression window set by the touch listener.
        if (SystemClock.uptimeMillis() < browserPullRefreshMultiPointerSuppressUntilElapsed) {
            return true;
        }
        if (browserPullRefreshPinchOrZoomEngaged) {
            return true;
        }
        return false;
    }

    private void onBrowserPullRefresh() {
        GeckoSession session = BrowserSessionManager.getInstance().getCurrentSession();
        if (session == null || browserSwipeRefresh == null) {
            // With no current session the spinner is stopped immediately, and no timers are
            // posted.
            if (browserSwipeRefresh != null) {
                browserSwipeRefresh.setRefreshing(false);
            }
            return;
        }
        // The pending flag and target session are set before reload, so the finish path can tell
        // which session's load ends this refresh.
        browserSwipeRefreshPendingStop = true;
        browserSwipeRefreshTargetSession = session;
        // Clears timers left by an earlier refresh so they cannot stop the spinner for this one.
        mainHandler.removeCallbacks(browserSwipeRefreshTimeoutRunnable);
        mainHandler.removeCallbacks(browserSwipeRefreshFinishBackupRunnable);
        // If the load never reports completion, the spinner is cancelled after 15 s.
        mainHandler.postDelayed(browserSwipeRefreshTimeoutRunnable, 15_000L);
        String u = BrowserSessionManager.getInstance().getUrl(session);
        // Internal pages are re-navigated to their canonical form instead of reloaded. The spinner
        // is not stopped here; the load path or the timeout ends it.
        if (AtlayoInternalPages.isAnyAtlayoInternal(u)) {
            navigateToAtlayoCanonical(session, u);
            return;
        }
        if (!isBlankOrSrcdocChromeUrl(u)) {
            session.reload(GeckoSession.LOAD_FLAGS_BYPASS_CACHE);
        } else {
            // A blank or srcdoc page has nothing to reload, so the spinner stops at once.
            finishBrowserSwipeRefreshIfPending(session);
        }
    }

    private ExecutorService keychainHtmlExecutor() {
        // Created on first use. It has a single thread, so keychain HTML tasks run in submission
        // order.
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
        // AlertDialog's buttons exist only after show, so the positive handler is swapped in from
        // the show listener.
        dialog.setOnShowListener(
                d -> dialog
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(
                                v -> {
                                    // Missing text is passed to unlock as an empty password.
                                    String pw = input.getText() != null ? input.getText().toString() : "";
                                    if (KeychainUnlockSession.unlock(this, pw)) {
                                        dialog.dismiss();
                                        // Only a successful unlock dismisses the dialog.
                                        // Navigation then goes through the fingerprint offer,
                                        // which always ends by navigating to canon.
                                        offerFingerprintEnrollmentAfterPasswordUnlock(session, canon);
                                    } else {
                                        Toast.makeText(this, R.string.incorrect_keychain_password, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }));
        dialog.show();
    }

    private boolean canUseFingerprintUnlock() {
        // Only strong biometrics count, so weaker sensors always fall back to the password dialog.
        return BiometricManager.from(this)
                        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private static boolean isUriDisablingKeychainFingerprint(@NonNull String canon) {
        try {
            // Only the exact value "0" disables. A missing parameter, any other value, or a parse
            // failure returns false.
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
        // With the feature off or no stored master there is nothing to turn off, so the user goes
        // straight to settings.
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
                                // Cancel and the negative button end the disable flow silently,
                                // with no password fallback. Other errors show a message and then
                                // fall back to the password dialog.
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
                                    // The cache is cleared only after the password is accepted,
                                    // and before the dialog closes.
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

    private void showBiometricKeychainUnlock(@NonNull GeckoSession session, @NonNull String canon) {
        // The target is parked in fields for the callbacks. A second call before the first
        // finishes overwrites it.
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
                                // The target is taken and cleared before any early return, so no
                                // later prompt acts on a stale session.
                                GeckoSession s = pendingKeychainUnlockSession;
                                String c = pendingKeychainUnlockCanon;
                                clearPendingKeychainUnlock();
                                if (isFinishing()) {
                                    return;
                                }
                                // Even a silent cancel still opens the password dialog, because
                                // the negative button here means "use password instead".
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

    private void finishBiometricKeychainUnlockSuccess() {
        String master = KeychainFingerprintCache.readStoredMaster(this);
        // With no cached master the biometric success cannot unlock, so the user falls back to the
        // password dialog.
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
            // The cached master no longer unlocks the keychain, so the cache is cleared. Biometric
            // unlock is not offered again with it.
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
        // Navigation is skipped when the activity is finishing or the target was already cleared.
        if (!isFinishing() && s != null && c != null) {
            navigateToAtlayoCanonical(s, c);
        }
    }

    private void offerFingerprintEnrollmentAfterPasswordUnlock(@Nullable GeckoSession session, String canon) {
        BrowserPasswordStore st = BrowserPasswordStore.getInstance(this);
        // Every early exit still navigates, so each path ends at canon. Enrollment is offered only
        // when the viewer needs a keychain prompt, the feature is still off, strong biometrics are
        // available and an unlocked master is held in memory.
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


    private void showTabsOverview() {
        // The keyboard is hidden twice: once for the URL field before its focus is cleared, then
        // for whatever view holds focus afterward.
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
        // The data is refreshed before scrolling, so the index of the current session matches the
        // displayed list.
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
        // Falls back to the view's attached session when the manager has no current one.
        if (current == null && geckoView != null) {
            current = geckoView.getSession();
        }
        if (current == null) {
            return;
        }
        int pos = BrowserSessionManager.getInstance().getSessions().indexOf(current);
        // A session not in the list cannot be scrolled to.
        if (pos < 0) {
            return;
        }
        // Posted so the scroll runs after the newly visible overview has been laid out.
        recyclerTabs.post(() -> recyclerTabs.smoothScrollToPosition(pos));
    }

    private void hideTabsOverview() {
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
        // The showing flag clears at once, unlike the animated path, which clears it in the end
        // action.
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
        // In both early exits afterHidden runs synchronously, so callers can rely on it running
        // once either way.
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
        // Running animations are cancelled first, so an earlier end action cannot fire against
        // this hide.
        browserMenuSheetScroll.animate().cancel();
        browserMenuScrim.animate().cancel();
        final float h = browserMenuSheetScroll.getHeight();
        // Before layout the height is 0, so the sheet slides a fixed 800 px instead.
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
                            // The translation is reset once hidden, so the next show starts from
                            // the resting position.
                            browserMenuSheetScroll.setTranslationY(0f);
                            if (afterHidden != null) {
                                afterHidden.run();
                            }
                        })
                .start();
        // The scrim fades over the same 240 ms. The overlay itself is hidden only by the sheet's
        // end action.
        browserMenuScrim.animate().alpha(0f).setDuration(240).start();
    }

    private void populateBrowserMenuProfile() {
        TextView name = findViewById(R.id.menu_profile_name);
        ImageView avatar = findViewById(R.id.menu_profile_avatar);
        if (name == null || avatar == null) {
            return;
        }
        // The launcher icon is set first and stays if no avatar is stored or loading fails.
        avatar.setImageResource(R.mipmap.ic_launcher_round);
        SharedPreferences prefs =
                getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        String userName = prefs.getString("name", "Guest");
        String avatarUrl = prefs.getString("avatar", "");
        // A stored empty name shows the localized guest string. When the key is missing, the
        // literal "Guest" default shows instead.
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
                                    conn.setDoInput(true);
                                    conn.connect();
                                    Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());
                                    // The bitmap is applied on the UI thread, because views must
                                    // not be touched from this worker.
                                    runOnUiThread(() -> avatar.setImageBitmap(bmp));
                                } catch (Exception e) {
                                    Log.w("GeckoAtlayo", "menu avatar http load failed", e);
                                }
                            })
                    .start();
        }
    }
}
