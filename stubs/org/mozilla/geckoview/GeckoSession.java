// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// A session keeps its current URI and a back/forward history and reports loads to its
// delegates the way a browser does, but fetches nothing and runs no script: every load
// "succeeds" at once. All delegate calls are posted to the main looper, never made inside
// loadUri/load/reload/goBack.
//
// Order for one load (each step skipped when its delegate is unset or the session closed):
//   [load()/loadUri() only] NavigationDelegate.onLoadRequest -> stop if it completes DENY
//   ProgressDelegate.onPageStart
//   NavigationDelegate.onLocationChange (4-argument form)
//   NavigationDelegate.onCanGoBack, onCanGoForward
//   ProgressDelegate.onSecurityChange
//   ProgressDelegate.onProgressChange(100)
//   ContentDelegate.onTitleChange
//   ProgressDelegate.onPageStop(success = true)
// reload/goBack/goForward are history loads and skip onLoadRequest. A "javascript:" URI is
// page code: it is ignored (no navigation, no delegate call).
package org.mozilla.geckoview;

import android.graphics.Point;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeckoSession {
    public static final int LOAD_FLAGS_NONE = 0;
    public static final int LOAD_FLAGS_BYPASS_CACHE = 1;
    public static final int LOAD_FLAGS_BYPASS_PROXY = 1 << 1;
    public static final int LOAD_FLAGS_EXTERNAL = 1 << 2;
    public static final int LOAD_FLAGS_ALLOW_POPUPS = 1 << 3;
    public static final int LOAD_FLAGS_BYPASS_CLASSIFIER = 1 << 4;
    public static final int LOAD_FLAGS_FORCE_ALLOW_DATA_URI = 1 << 5;
    public static final int LOAD_FLAGS_REPLACE_HISTORY = 1 << 6;
    public static final int LOAD_FLAGS_BYPASS_LOAD_URI_DELEGATE = 1 << 7;

    private static final String BLANK = "about:blank";

    private final GeckoSessionSettings settings;
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
    private final PanZoomController panZoomController = new PanZoomController(this);

    // Touched on the main looper only, except the flags read under the lock.
    private GeckoRuntime runtime;
    private boolean open;
    private boolean active = true;
    private final List<String> history = new ArrayList<>();
    private int historyIndex = -1;
    private final List<Nav> waitingForOpen = new ArrayList<>();
    private int latestRequestedNav;

    private volatile ContentDelegate contentDelegate;
    private volatile NavigationDelegate navigationDelegate;
    private volatile ProgressDelegate progressDelegate;
    private volatile PromptDelegate promptDelegate;
    private volatile ScrollDelegate scrollDelegate;
    private volatile SelectionActionDelegate selectionActionDelegate;

    public GeckoSession() {
        this(null);
    }

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings != null ? settings : new GeckoSessionSettings();
    }

    // ---- lifecycle ----

    /** Opens the session in a runtime; loads asked for before this run now. */
    public void open(GeckoRuntime runtime) {
        if (runtime == null) {
            throw new IllegalArgumentException("runtime must not be null");
        }
        List<Nav> queued;
        synchronized (this) {
            if (open) {
                throw new IllegalStateException("Session is open");
            }
            this.runtime = runtime;
            open = true;
            queued = new ArrayList<>(waitingForOpen);
            waitingForOpen.clear();
        }
        for (Nav n : queued) {
            GeckoResult.postToMain(() -> dispatch(n));
        }
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** Closes the session: loads not yet reported are dropped and no delegate is called again. */
    public void close() {
        synchronized (this) {
            open = false;
            runtime = null;
            waitingForOpen.clear();
            latestRequestedNav++;
        }
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    // ---- delegates ----

    public void setContentDelegate(ContentDelegate d) { contentDelegate = d; }
    public ContentDelegate getContentDelegate() { return contentDelegate; }
    public void setNavigationDelegate(NavigationDelegate d) { navigationDelegate = d; }
    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setProgressDelegate(ProgressDelegate d) { progressDelegate = d; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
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
        int flags = LOAD_FLAGS_NONE;

        public Loader() {}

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

    public void reload() {
        reload(LOAD_FLAGS_NONE);
    }

    public void reload(int flags) {
        request(new Nav(Nav.RELOAD, null, flags));
    }

    public void goBack() {
        request(new Nav(Nav.BACK, null, LOAD_FLAGS_NONE));
    }

    public void goForward() {
        request(new Nav(Nav.FORWARD, null, LOAD_FLAGS_NONE));
    }

    private static final class Nav {
        static final int LOAD = 0, RELOAD = 1, BACK = 2, FORWARD = 3;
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
            if (nav.serial != latestRequestedNav) {
                return; // a later load, or close(), replaced it
            }
            if (!open) {
                waitingForOpen.add(nav); // held until open()
                return;
            }
        }
        NavigationDelegate nd = navigationDelegate;
        if (nav.kind != Nav.LOAD || nd == null || (nav.flags & LOAD_FLAGS_BYPASS_LOAD_URI_DELEGATE) != 0) {
            commit(nav);
            return;
        }
        NavigationDelegate.LoadRequest req = new NavigationDelegate.LoadRequest(
                nav.uri, null, NavigationDelegate.TARGET_WINDOW_CURRENT, false, false, true);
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
        boolean canForward;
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
                        while (history.size() > historyIndex + 1) {
                            history.remove(history.size() - 1);
                        }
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
                case Nav.FORWARD:
                    if (historyIndex >= history.size() - 1) {
                        return;
                    }
                    historyIndex++;
                    break;
                default: // RELOAD: same entry
                    break;
            }
            uri = historyIndex >= 0 ? history.get(historyIndex) : BLANK;
            canBack = historyIndex > 0;
            canForward = historyIndex < history.size() - 1;
        }

        ProgressDelegate pd = progressDelegate;
        if (pd != null && isOpen()) pd.onPageStart(this, uri);

        NavigationDelegate nd = navigationDelegate;
        if (nd != null && isOpen()) {
            nd.onLocationChange(this, uri, Collections.<PermissionDelegate.ContentPermission>emptyList(), Boolean.FALSE);
        }
        nd = navigationDelegate;
        if (nd != null && isOpen()) {
            nd.onCanGoBack(this, canBack);
            nd.onCanGoForward(this, canForward);
        }

        pd = progressDelegate;
        if (pd != null && isOpen()) pd.onSecurityChange(this, ProgressDelegate.SecurityInformation.forUri(uri));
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
            public static final int TYPE_NONE = 0;
            public static final int TYPE_IMAGE = 1;
            public static final int TYPE_VIDEO = 2;
            public static final int TYPE_AUDIO = 3;

            public final String baseUri;
            public final String linkUri;
            public final String title;
            public final String altText;
            public final int type;
            public final String srcUri;
            public final String textContent;

            public ContextElement(String baseUri, String linkUri, String title, String altText,
                                  int type, String srcUri, String textContent) {
                this.baseUri = baseUri;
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
        int TARGET_WINDOW_NONE = 0;
        int TARGET_WINDOW_CURRENT = 1;
        int TARGET_WINDOW_NEW = 2;

        /** Older form; the 4-argument form calls it unless overridden. */
        default void onLocationChange(GeckoSession session, String url) {}

        default void onLocationChange(GeckoSession session, String url,
                                      List<PermissionDelegate.ContentPermission> perms) {
            onLocationChange(session, url);
        }

        default void onLocationChange(GeckoSession session, String url,
                                      List<PermissionDelegate.ContentPermission> perms,
                                      Boolean hasUserGesture) {
            onLocationChange(session, url, perms);
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}

        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}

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
            public final int target;
            public final boolean isRedirect;
            public final boolean hasUserGesture;
            public final boolean isDirectNavigation;

            public LoadRequest(String uri, String triggerUri, int target, boolean isRedirect,
                               boolean hasUserGesture, boolean isDirectNavigation) {
                this.uri = uri;
                this.triggerUri = triggerUri;
                this.target = target;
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

        /** The stand-in has no TLS: certificate is always null, isSecure follows the https scheme. */
        class SecurityInformation {
            public final boolean isSecure;
            public final boolean isException;
            public final String origin;
            public final String host;
            public final X509Certificate certificate;

            public SecurityInformation(boolean isSecure, boolean isException, String origin,
                                       String host, X509Certificate certificate) {
                this.isSecure = isSecure;
                this.isException = isException;
                this.origin = origin;
                this.host = host;
                this.certificate = certificate;
            }

            static SecurityInformation forUri(String uri) {
                String host = null;
                String origin = null;
                boolean secure = false;
                try {
                    URI u = new URI(uri);
                    host = u.getHost();
                    String scheme = u.getScheme();
                    secure = "https".equalsIgnoreCase(scheme);
                    if (scheme != null && host != null) {
                        origin = scheme.toLowerCase(Locale.ROOT) + "://" + host
                                + (u.getPort() >= 0 ? ":" + u.getPort() : "");
                    }
                } catch (Exception ignored) {
                    // Not a hierarchical URI (data:, about:): no host, not secure.
                }
                return new SecurityInformation(secure, false, origin, host, null);
            }
        }
    }

    /** Prompts raised by pages (only the <select> choice prompt here). */
    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {
            return null;
        }

        /** The answer to a prompt, made by its confirm or dismiss methods. */
        class PromptResponse {
            final BasePrompt prompt;
            final Object value; // null when dismissed

            PromptResponse(BasePrompt prompt, Object value) {
                this.prompt = prompt;
                this.value = value;
            }
        }

        /** A prompt is complete once confirmed or dismissed. */
        abstract class BasePrompt {
            public final String id;
            public final String title;
            private boolean complete;

            protected BasePrompt(String id, String title) {
                this.id = id;
                this.title = title;
            }

            public synchronized boolean isComplete() {
                return complete;
            }

            public PromptResponse dismiss() {
                return answer(null);
            }

            synchronized PromptResponse answer(Object value) {
                complete = true;
                return new PromptResponse(this, value);
            }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Type {
                public static final int MENU = 1;
                public static final int SINGLE = 2;
                public static final int MULTIPLE = 3;

                protected Type() {}
            }

            /** One option; a group has items, a separator has neither label nor items. */
            public static class Choice {
                public final String id;
                public final String label;
                public final boolean disabled;
                public final boolean selected;
                public final boolean separator;
                public final Choice[] items;

                public Choice(String id, String label, boolean disabled, boolean selected,
                              boolean separator, Choice[] items) {
                    this.id = id;
                    this.label = label;
                    this.disabled = disabled;
                    this.selected = selected;
                    this.separator = separator;
                    this.items = items;
                }
            }

            public final String message;
            public final int type;
            public final Choice[] choices;

            public ChoicePrompt(String id, String title, String message, int type, Choice[] choices) {
                super(id, title);
                this.message = message;
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(String selectedId) {
                return answer(new String[] {selectedId});
            }

            public PromptResponse confirm(String[] selectedIds) {
                return answer(selectedIds != null ? selectedIds.clone() : new String[0]);
            }

            public PromptResponse confirm(Choice selectedChoice) {
                return confirm(selectedChoice != null ? selectedChoice.id : null);
            }

            public PromptResponse confirm(Choice[] selectedChoices) {
                if (selectedChoices == null) {
                    return confirm((String[]) null);
                }
                String[] ids = new String[selectedChoices.length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = selectedChoices[i] != null ? selectedChoices[i].id : null;
                }
                return confirm(ids);
            }
        }
    }

    /** Page scrolling (the stand-in's pages never scroll, so it is never called). */
    public interface ScrollDelegate {
        default void onScrollChanged(GeckoSession session, int scrollX, int scrollY) {}
    }

    /** Text selection and clipboard access (the stand-in raises none by itself). */
    public interface SelectionActionDelegate {
        default GeckoResult<AllowOrDeny> onShowClipboardPermissionRequest(
                GeckoSession session, ClipboardPermission permission) {
            return null;
        }

        default void onDismissClipboardPermissionRequest(GeckoSession session) {}

        /** A page's request to read the clipboard. */
        class ClipboardPermission {
            public static final int PERMISSION_CLIPBOARD_READ = 1;

            public final String uri;
            public final int type;
            public final Point screenPoint;

            public ClipboardPermission(String uri, int type, Point screenPoint) {
                this.uri = uri;
                this.type = type;
                this.screenPoint = screenPoint;
            }
        }
    }

    /** Site permissions; only the ContentPermission record is used here. */
    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_DESKTOP_NOTIFICATION = 1;

        int VALUE_PROMPT = 3;
        int VALUE_DENY = 2;
        int VALUE_ALLOW = 1;

        class ContentPermission {
            public final String uri;
            public final int permission;
            public final int value;
            public final boolean privateMode;

            public ContentPermission(String uri, int permission, int value, boolean privateMode) {
                this.uri = uri;
                this.permission = permission;
                this.value = value;
                this.privateMode = privateMode;
            }
        }
    }
}
