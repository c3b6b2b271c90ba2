package com.fenrevel.hello;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import java.net.URI;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    private static final long THUMBNAIL_CAPTURE_DELAY_MS = 450L;

    private static GeckoRuntime sRuntime;

    private AppCompatAutoCompleteTextView urlEditText;
    private TabsAdapter tabsAdapter;
    private FrameLayout tabsOverviewLayout;
    private GeckoSession thumbnailDeferredSession;
    private boolean browserSwipeRefreshPendingStop;
    private GeckoSession browserSwipeRefreshTargetSession;
    private boolean chromeHiddenForPageIme;

    /** Backup for finishing a pending swipe refresh on the target session. */
    private final Runnable browserSwipeRefreshFinishBackupRunnable = () -> {
        GeckoSession t = browserSwipeRefreshTargetSession;
        if (t != null) {
            finishBrowserSwipeRefreshIfPending(t);
        }
    };
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler tabThumbCaptureHandler = new Handler(Looper.getMainLooper());
    private final Runnable deferredThumbnailRunnable = this::runDeferredThumbnailCapture;
    private final Map<GeckoSession, String> pendingAtlayoCanonicalUri = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, String> pendingChromeNavigateUrl = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, Boolean> sessionCanGoBack = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, KeychainViewerBackUi> keychainViewerBackUi = new IdentityHashMap<>();
    private final IdentityHashMap<GeckoSession, Integer> sessionThemeStatusArgb = new IdentityHashMap<>();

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
        updateNativePasswordSuggestionStripBottomInset();
    }

    /**
     * Posts the keyboard chrome sync to the decor view so it runs on a later pass
     * than the omnibar focus change.
     */
    private void scheduleKeyboardChromeSyncFromOmnibarFocus() {
        Window w = getWindow();
        if (w == null) return;
        w.getDecorView().post(this::onDecorGlobalLayoutForKeyboardChrome);
    }

    private String displayTabTitle(String rawTitle) {
        if (rawTitle == null || rawTitle.trim().isEmpty()) {
            return getString(R.string.browser_tab_default_title);
        }
        return rawTitle;
    }

    private void bindChromeUrlToOmnibar(String url) {
        if (urlEditText != null) {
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
        if (geckoUrl == null) return "about:blank";
        String g = geckoUrl.trim();
        return g.isEmpty() ? "about:blank" : g;
    }

    private void recoverDeadSession(GeckoSession dead) {
        if (sRuntime == null) return;
        dead.open(sRuntime);
        String rememberedUrl = BrowserSessionManager.getInstance().getUrl(dead);
        if (rememberedUrl != null && !rememberedUrl.isEmpty() && !"about:blank".equals(rememberedUrl)) {
            navigateIntoSession(dead, rememberedUrl);
        }
    }

    private GeckoSession createNewTab(String url) {
        return createNewTab(url, -1, true, false);
    }

    private GeckoSession createNewTab(String url, int insertAt) {
        return createNewTab(url, insertAt, true, false);
    }

    private GeckoSession createNewTab(String url, int insertAt, boolean selectNewTab) {
        return createNewTab(url, insertAt, selectNewTab, false);
    }

    private GeckoSession createNewTab(String url, int insertAt, boolean selectNewTab, boolean isAutoPopup) {
        GeckoSession session = new GeckoSession();
        sessionCanGoBack.put(session, false);

        session.getSettings().setUseTrackingProtection(true);

        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            /** Offers a download for responses Gecko hands off instead of rendering. */
            @Override
            public void onExternalResponse(@NonNull GeckoSession session, @NonNull WebResponse response) {
                Log.i("GeckoAtlayo", "onExternalResponse called for url: " + response.uri);
                String url = response.uri;
                if (url == null) return;
                try {
                    String disposition = null;
                    String mime = "application/octet-stream";
                    if (response.headers != null) {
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
                return GeckoResult.fromValue(createNewTab(uri, insertIndexAfterSession(sourceSession), true, true));
            }

            @Nullable
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(@NonNull GeckoSession session, @NonNull LoadRequest request) {
                String uri = request.uri;

                if (uri != null && AtlayoInternalPages.isAnyAtlayoInternal(uri)) {
                    navigateToAtlayoCanonical(session, uri);
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }

                // Link taps to downloadable files are offered as downloads instead of loading.
                if (uri != null && shouldInterceptLinkNavigationAsFileDownload(request)) {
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
                String canon = pendingAtlayoCanonicalUri.get(session);
                String displayed;
                if (isEmbeddedAtlayoDataDocument(geckoUrl)) {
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

                BrowserSessionManager.getInstance().setUrl(session, displayed);
                if (!AtlayoInternalPages.isAtlayoKeychainUrl(displayed)) {
                    keychainViewerBackUi.remove(session);
                }
                maybeRecordChromeHistory(session, displayed);
                sessionThemeStatusArgb.remove(session);

                GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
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
                
                if (shouldAutoCertException(uri, error)) {
                    // Error page that adds a certificate exception and reloads:
                    // document.addCertException(true).then(() => location.reload())
                    String js = "data:text/html;charset=utf-8,<html><body><script>" +
                            "document.addCertException(true).then(function(){ location.reload(); }).catch(function(e){ console.error(e); });" +
                            "</script></body></html>";
                    return GeckoResult.fromValue(js);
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
                    finishBrowserSwipeRefreshIfPending(session);
                }
                if (!success) {
                    return;
                }
                thumbnailDeferredSession = session;
                tabThumbCaptureHandler.removeCallbacks(deferredThumbnailRunnable);
                tabThumbCaptureHandler.postDelayed(deferredThumbnailRunnable, THUMBNAIL_CAPTURE_DELAY_MS);
            }

            @Override
            public void onSecurityChange(GeckoSession session, GeckoSession.ProgressDelegate.SecurityInformation securityInfo) {
                BrowserSessionManager.getInstance().setSecurityInfo(session, securityInfo);
                if (BrowserSessionManager.getInstance().getCurrentSession() == session) {
                    updateSecurityIcon(session);
                }
            }
        });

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

        setupKeychainExtension(session);
        session.setScrollDelegate(chromeAutoHideScrollDelegate);

        session.open(sRuntime);
        session.setSelectionActionDelegate(getOrCreateAtlayoSelectionActionDelegate());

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
        tabsAdapter.notifyDataSetChanged();
        updateTabCountBadge();
        if (selectNewTab) {
            switchTab(session, isAutoPopup ? null : url);
        } else if (!isAutoPopup) {
            navigateIntoSession(session, url);
        }
        scheduleMobileWorkspaceCloudSave();
        return session;
    }

    /** Whether a link navigation should be offered as a file download instead of loading. */
    private static boolean shouldInterceptLinkNavigationAsFileDownload(@NonNull GeckoSession.NavigationDelegate.LoadRequest request) {
        if (request.isDirectNavigation || request.isRedirect) {
            return false;
        }
        String raw = request.uri;
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        String lower = raw.trim();
        if (lower.startsWith("#")
                || lower.startsWith("javascript:")
                || lower.startsWith("mailto:")
                || lower.startsWith("tel:")
                || lower.startsWith("blob:")
                || lower.startsWith("data:")) {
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
        return ext.length() >= 2 && ext.length() <= 16 && ext.matches("[a-z0-9]+");
    }

}
