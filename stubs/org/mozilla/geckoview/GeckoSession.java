// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// A session keeps its current URI and a back history and reports loads to its
// delegates the way a browser does, but fetches nothing and runs no script: every load
// "succeeds" at once. All delegate calls are posted to the main looper, never made inside
// loadUri/load/reload/goBack.
//
// Order for one load (each step skipped when its delegate is unset or the session closed):
//   [load()/loadUri() only] NavigationDelegate.onLoadRequest -> stop if it completes DENY
//   ProgressDelegate.onPageStart
//   NavigationDelegate.onLocationChange, then onCanGoBack
//   ProgressDelegate.onProgressChange(100)
//   ContentDelegate.onTitleChange
//   ProgressDelegate.onPageStop(success = true)
// reload/goBack are history loads and skip onLoadRequest. A "javascript:" URI is page code: it
// is ignored (no navigation, no delegate call). Loads asked for while the session is not open
// are dropped. The prompt, scroll and selection delegates are kept but never called here: the host
// (AppRunner, tests) delivers such page events through their getters, as Gecko would.
package org.mozilla.geckoview;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeckoSession {
    public static final int LOAD_FLAGS_BYPASS_CACHE = 1;
    /** The load replaces the current history entry. */
    public static final int LOAD_FLAGS_REPLACE_HISTORY = 1 << 6;

    private static final String BLANK = "about:blank";

    private final GeckoSessionSettings settings = new GeckoSessionSettings();
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();

    // Touched on the main looper only, except the flags read under the lock.
    private boolean open;
    private final List<String> history = new ArrayList<>();
    private int historyIndex = -1;
    private int latestRequestedNav;

    private volatile ContentDelegate contentDelegate;
    private volatile NavigationDelegate navigationDelegate;
    private volatile ProgressDelegate progressDelegate;
    private volatile PromptDelegate promptDelegate;
    private volatile ScrollDelegate scrollDelegate;
    private volatile SelectionActionDelegate selectionActionDelegate;

    // ---- lifecycle ----

    public synchronized void open(GeckoRuntime runtime) {
        if (open) {
            throw new IllegalStateException("Session is open");
        }
        open = true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** Closes the session: loads not yet reported are dropped and no delegate is called again. */
    public void close() {
        synchronized (this) {
            open = false;
            latestRequestedNav++;
        }
    }

    /** Nothing renders, so there is nothing to pause. */
    public void setActive(boolean active) {}

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    // ---- delegates ----

    public void setContentDelegate(ContentDelegate d) { contentDelegate = d; }
    public void setNavigationDelegate(NavigationDelegate d) { navigationDelegate = d; }
    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setProgressDelegate(ProgressDelegate d) { progressDelegate = d; }
    public void setPromptDelegate(PromptDelegate d) { promptDelegate = d; }
    public PromptDelegate getPromptDelegate() { return promptDelegate; }
    public void setScrollDelegate(ScrollDelegate d) { scrollDelegate = d; }
    public ScrollDelegate getScrollDelegate() { return scrollDelegate; }
    public void setSelectionActionDelegate(SelectionActionDelegate d) { selectionActionDelegate = d; }
    public SelectionActionDelegate getSelectionActionDelegate() { return selectionActionDelegate; }

    // ---- navigation ----

    /** What to load: a URI and LOAD_FLAGS_* bits. */
    public static class Loader {
        String uri;
        int flags;

        public Loader uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Loader flags(int flags) {
            this.flags = flags;
            return this;
        }
    }

    public void loadUri(String uri) {
        load(new Loader().uri(uri));
    }

    public void load(Loader loader) {
        if (loader == null || loader.uri == null) {
            throw new IllegalArgumentException("a URI is required");
        }
        if (loader.uri.regionMatches(true, 0, "javascript:", 0, 11)) {
            return; // page code: not run by the stand-in
        }
        request(new Nav(Nav.LOAD, loader.uri, loader.flags));
    }

    public void reload(int flags) {
        request(new Nav(Nav.RELOAD, null, flags));
    }

    public void goBack() {
        request(new Nav(Nav.BACK, null, 0));
    }

    private static final class Nav {
        static final int LOAD = 0, RELOAD = 1, BACK = 2;
        final int kind;
        final String uri;
        final int flags;
        int serial;

        Nav(int kind, String uri, int flags) {
            this.kind = kind;
            this.uri = uri;
            this.flags = flags;
        }
    }

    private void request(Nav nav) {
        synchronized (this) {
            nav.serial = ++latestRequestedNav;
        }
        GeckoResult.postToMain(() -> dispatch(nav));
    }

    /** On the main looper: ask onLoadRequest (plain loads only), then commit. */
    private void dispatch(Nav nav) {
        synchronized (this) {
            if (nav.serial != latestRequestedNav || !open) {
                return; // a later load or close() replaced it, or the session is not open
            }
        }
        NavigationDelegate nd = navigationDelegate;
        if (nav.kind != Nav.LOAD || nd == null) {
            commit(nav);
            return;
        }
        NavigationDelegate.LoadRequest req = new NavigationDelegate.LoadRequest(nav.uri, null, false, false, true);
        GeckoResult<AllowOrDeny> decision = nd.onLoadRequest(this, req);
        if (decision == null) {
            commit(nav);
            return;
        }
        decision.accept(
                answer -> {
                    if (answer != AllowOrDeny.DENY) {
                        commit(nav);
                    }
                },
                // A delegate that fails to decide does not block the load.
                error -> commit(nav));
    }

    /** On the main looper: move in history and report the load. */
    private void commit(Nav nav) {
        String uri;
        boolean canBack;
        synchronized (this) {
            // A load asked for later wins over one still waiting; a closed session reports nothing.
            if (!open || nav.serial != latestRequestedNav) {
                return;
            }
            switch (nav.kind) {
                case Nav.LOAD:
                    if ((nav.flags & LOAD_FLAGS_REPLACE_HISTORY) != 0 && historyIndex >= 0) {
                        history.set(historyIndex, nav.uri);
                    } else {
                        history.subList(historyIndex + 1, history.size()).clear();
                        history.add(nav.uri);
                        historyIndex = history.size() - 1;
                    }
                    break;
                case Nav.BACK:
                    if (historyIndex <= 0) {
                        return;
                    }
                    historyIndex--;
                    break;
                default: // RELOAD: same entry
                    break;
            }
            uri = historyIndex >= 0 ? history.get(historyIndex) : BLANK;
            canBack = historyIndex > 0;
        }

        ProgressDelegate pd = progressDelegate;
        if (pd != null && isOpen()) pd.onPageStart(this, uri);

        NavigationDelegate nd = navigationDelegate;
        if (nd != null && isOpen()) {
            nd.onLocationChange(this, uri, Collections.<PermissionDelegate.ContentPermission>emptyList(), Boolean.FALSE);
        }
        nd = navigationDelegate;
        if (nd != null && isOpen()) nd.onCanGoBack(this, canBack);

        pd = progressDelegate;
        if (pd != null && isOpen()) pd.onProgressChange(this, 100);

        ContentDelegate cd = contentDelegate;
        if (cd != null && isOpen()) cd.onTitleChange(this, titleFor(uri));

        pd = progressDelegate;
        if (pd != null && isOpen()) pd.onPageStop(this, true);
    }

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The URI itself, except for a data:text/html document: its <title> text ("" without one). */
    static String titleFor(String uri) {
        if (uri == null || !uri.regionMatches(true, 0, "data:text/html", 0, 14)) {
            return uri;
        }
        int comma = uri.indexOf(',');
        if (comma < 0) {
            return "";
        }
        String header = uri.substring(0, comma).toLowerCase(Locale.ROOT);
        String payload = uri.substring(comma + 1);
        String html;
        try {
            if (header.endsWith(";base64")) {
                html = new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8);
            } else {
                html = percentDecode(payload);
            }
        } catch (RuntimeException e) {
            return "";
        }
        Matcher m = TITLE.matcher(html);
        if (!m.find()) {
            return "";
        }
        return m.group(1).trim().replaceAll("\\s+", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    /** %XX to bytes, read as UTF-8; '+' stays '+', a stray '%' stays as it is. */
    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(s.length());
        int runStart = 0;
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                byte[] run = s.substring(runStart, i).getBytes(StandardCharsets.UTF_8);
                out.write(run, 0, run.length);
                out.write((Character.digit(s.charAt(i + 1), 16) << 4) | Character.digit(s.charAt(i + 2), 16));
                i += 3;
                runStart = i;
            } else {
                i++;
            }
        }
        byte[] run = s.substring(runStart).getBytes(StandardCharsets.UTF_8);
        out.write(run, 0, run.length);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- delegate interfaces ----

    /** Page-level events: title, crashes, downloads handed to the app, context menus. */
    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}

        default void onExternalResponse(GeckoSession session, WebResponse response) {}

        default void onCrash(GeckoSession session) {}

        default void onKill(GeckoSession session) {}

        default void onContextMenu(GeckoSession session, int screenX, int screenY, ContextElement element) {}

        /** What was long-pressed. */
        class ContextElement {
            public static final int TYPE_IMAGE = 1;

            public final String linkUri;
            public final String title;
            public final String altText;
            public final int type;
            public final String srcUri;
            public final String textContent;

            ContextElement(String linkUri, String title, String altText, int type, String srcUri,
                           String textContent) {
                this.linkUri = linkUri;
                this.title = title;
                this.altText = altText;
                this.type = type;
                this.srcUri = srcUri;
                this.textContent = textContent;
            }
        }
    }

    /** Where the session goes. */
    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                                      List<PermissionDelegate.ContentPermission> perms,
                                      Boolean hasUserGesture) {}

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}

        /** Null (the default) lets the load go ahead; a result completing DENY stops it. */
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        /** A page asks for a new window; the result is the (unopened) session to use. */
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        /** The result is a URI of an error page to show instead, or null for none. */
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        /** A load about to start. */
        class LoadRequest {
            public final String uri;
            public final String triggerUri;
            public final boolean isRedirect;
            public final boolean hasUserGesture;
            public final boolean isDirectNavigation;

            LoadRequest(String uri, String triggerUri, boolean isRedirect, boolean hasUserGesture,
                        boolean isDirectNavigation) {
                this.uri = uri;
                this.triggerUri = triggerUri;
                this.isRedirect = isRedirect;
                this.hasUserGesture = hasUserGesture;
                this.isDirectNavigation = isDirectNavigation;
            }
        }
    }

    /** Load progress and the page's security state. */
    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}

        default void onPageStop(GeckoSession session, boolean success) {}

        default void onProgressChange(GeckoSession session, int progress) {}

        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {}

        /** The stand-in has no TLS, so it never reports one (onSecurityChange is not called). */
        class SecurityInformation {
            public final X509Certificate certificate;

            SecurityInformation(X509Certificate certificate) {
                this.certificate = certificate;
            }
        }
    }

    /** Prompts raised by pages (only the <select> choice prompt here; the host delivers it). */
    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {
            return null;
        }

        /** The answer to a prompt, made by confirm or dismiss: the choices confirmed (none on dismiss). */
        class PromptResponse {
            final ChoicePrompt.Choice[] confirmed;

            PromptResponse(ChoicePrompt.Choice[] confirmed) {
                this.confirmed = confirmed;
            }
        }

        /** Complete once confirmed or dismissed. */
        class ChoicePrompt {
            public static class Type {
                public static final int MULTIPLE = 3;
            }

            /** One option; a group has items, a separator has neither label nor items. */
            public static class Choice {
                public final String label;
                public final boolean disabled;
                public final boolean selected;
                public final boolean separator;
                public final Choice[] items;

                Choice(String label, boolean disabled, boolean selected, boolean separator, Choice[] items) {
                    this.label = label;
                    this.disabled = disabled;
                    this.selected = selected;
                    this.separator = separator;
                    this.items = items;
                }
            }

            public final String title;
            public final String message;
            public final int type;
            public final Choice[] choices;
            private boolean complete;

            ChoicePrompt(String title, String message, int type, Choice[] choices) {
                this.title = title;
                this.message = message;
                this.type = type;
                this.choices = choices;
            }

            public synchronized boolean isComplete() {
                return complete;
            }

            public PromptResponse dismiss() {
                return answer(new Choice[0]);
            }

            public PromptResponse confirm(Choice selectedChoice) {
                return answer(new Choice[] {selectedChoice});
            }

            public PromptResponse confirm(Choice[] selectedChoices) {
                return answer(selectedChoices);
            }

            private synchronized PromptResponse answer(Choice[] confirmed) {
                complete = true;
                return new PromptResponse(confirmed);
            }
        }
    }

    /** Page scrolling (the stand-in's pages never scroll; the host delivers it). */
    public interface ScrollDelegate {
        default void onScrollChanged(GeckoSession session, int scrollX, int scrollY) {}
    }

    /** Text selection and clipboard access (the host delivers these; the stand-in raises none). */
    public interface SelectionActionDelegate {
        default GeckoResult<AllowOrDeny> onShowClipboardPermissionRequest(
                GeckoSession session, ClipboardPermission permission) {
            return null;
        }

        default void onDismissClipboardPermissionRequest(GeckoSession session) {}

        /** A page's request to read the clipboard. */
        class ClipboardPermission {
            public final String uri;

            ClipboardPermission(String uri) {
                this.uri = uri;
            }
        }
    }

    /** Site permissions; only the ContentPermission type is used here (always an empty list). */
    public interface PermissionDelegate {
        class ContentPermission {
            ContentPermission() {}
        }
    }
}
