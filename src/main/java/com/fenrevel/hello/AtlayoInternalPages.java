package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@code atlayo://} internal pages (welcome, history, downloads, settings, keychain), built as
 * plain {@code data:text/html} documents with no page scripts. Their links and GET forms point back
 * at {@code atlayo://} URLs, which the browser intercepts and routes here again.
 *
 * <p>Settings and keychain changes arrive as query parameters and are applied only when the URL
 * carries this process's page token, which only these pages know. A web page that links to
 * {@code atlayo://settings?homepage=...} therefore changes nothing.</p>
 */
public final class AtlayoInternalPages {

    /**
     * Each constant matches one host name in parse; dataUriFor falls back to the welcome page for
     * any kind it does not list.
     */
    public enum Kind { WELCOME, HISTORY, DOWNLOADS, SETTINGS, KEYCHAIN }

    private static final String PROFILE_PREFS = "BrowserProfile";
    /**
     * Generated once, when the class is loaded: a random UUID with its hyphens removed, 32 hex
     * digits. A link built while the class was loaded earlier carries a different token, so its
     * writes are ignored.
     */
    private static final String PAGE_TOKEN = UUID.randomUUID().toString().replace("-", "");
    /**
     * Query parameter that carries the token; applyAndStripKeychainMutations removes it from
     * keychain URLs after use.
     */
    private static final String P_TOKEN = "t";

    /**
     * Field names of the keychain edit form; the same names are removed from the URL once a
     * mutation has been handled.
     */
    private static final String KC_ACTION = "kc_action";
    private static final String KC_DOMAIN = "kc_domain";
    private static final String KC_USERNAME = "kc_username";
    private static final String KC_PASSWORD = "kc_password";

    /** Same ids and order as the browser's resolveUrlOrSearch. */
    private static final String[] SEARCH_ENGINE_IDS = {"duckduckgo", "google", "bing", "yahoo", "yandex"};
    /**
     * Parallel to SEARCH_ENGINE_IDS: one index picks the name, form action and query parameter
     * together. For example, index 3 is Yahoo, submitting to search.yahoo.com/search with
     * parameter p. All four arrays must change in step.
     */
    private static final String[] SEARCH_ENGINE_NAMES = {"DuckDuckGo", "Google", "Bing", "Yahoo", "Yandex"};
    private static final String[] SEARCH_ENGINE_ACTIONS = {
            "https://duckduckgo.com/", "https://www.google.com/search", "https://www.bing.com/search",
            "https://search.yahoo.com/search", "https://yandex.com/search/"};
    private static final String[] SEARCH_ENGINE_PARAMS = {"q", "q", "q", "p", "text"};
    /**
     * Accepted browser_theme values; settingsPage pairs them by index with its themeLabels array,
     * so the order matters.
     */
    private static final String[] THEMES = {"system", "light", "dark"};

    /**
     * Cap passed to getDownloads; the downloads page has no paging, so older entries past this
     * count are not shown.
     */
    private static final int DOWNLOADS_LIMIT = 500;
    /** 8000 stored rows / 50 per page. */
    private static final int HISTORY_MAX_PAGES = 160;

    /**
     * Inlined into every page, because a data URI document has no other place to load a stylesheet
     * from. The .rv rules make the password reveal work without scripts: while the checkbox with
     * class rv is checked, its later siblings .pw and .hide show and .mask and .show hide. This
     * depends on keychainPage emitting the checkbox before those elements.
     */
    private static final String CSS =
            "body{font:16px/1.4 sans-serif;margin:0 auto;padding:16px;max-width:720px}"
                    + "a{color:#1a73e8;text-decoration:none}h1{font-size:22px}h2{font-size:17px;margin:0}"
                    + ".muted{color:#888;font-size:13px}"
                    + ".item{display:block;padding:10px 0;border-bottom:1px solid rgba(128,128,128,.25);color:inherit}"
                    + ".sub{display:block;color:#888;font-size:13px;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}"
                    + ".row{display:flex;justify-content:space-between;align-items:center;margin:16px 0 8px}"
                    + ".tiles{display:grid;grid-template-columns:repeat(3,1fr);gap:12px}"
                    + ".tile{position:relative;text-align:center;min-height:80px}.tile a{color:inherit}"
                    + ".empty{border:1px dashed rgba(128,128,128,.4);border-radius:12px}"
                    + ".av{display:inline-block;width:48px;height:48px;line-height:48px;border-radius:50%;color:#fff;font-weight:bold}"
                    + ".lbl{display:block;font-size:13px;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}"
                    + ".x{position:absolute;top:0;right:8px}"
                    + ".opt{display:inline-block;padding:6px 12px;margin:4px 4px 0 0;border:1px solid rgba(128,128,128,.4);border-radius:16px}"
                    + ".sel{background:#1a73e8;color:#fff;border-color:#1a73e8}"
                    + "input[type=text],input[type=search]{width:100%;box-sizing:border-box;padding:8px;font-size:16px}"
                    + "form,section,.field{margin:16px 0}nav a{margin-right:16px}button{margin:4px 4px 0 0}"
                    + ".pw,.rv,.hide{display:none}.rv:checked~.pw,.rv:checked~.hide{display:inline}"
                    + ".rv:checked~.mask,.rv:checked~.show{display:none}";

    private AtlayoInternalPages() {}

    /** The page kind of an {@code atlayo://} URL, or null for anything else (unknown hosts too). */
    public static Kind parse(String url) {
        // A null URL is not an internal page.
        if (url == null) {
            return null;
        }
        String t = url.trim();
        if (!t.regionMatches(true, 0, "atlayo://", 0, 9)) {
            return null;
        }
        String host;
        try {
            // A parse failure or a missing host means the URL is not treated as an internal page.
            host = Uri.parse(t).getHost();
        } catch (Exception e) {
            return null;
        }
        if (host == null) {
            return null;
        }
        // The host is lowercased with Locale.ROOT, so matching does not change with the device
        // language; any host not listed here gives null.
        switch (host.toLowerCase(Locale.ROOT)) {
            case "welcome":
                return Kind.WELCOME;
            case "history":
                return Kind.HISTORY;
            case "downloads":
                return Kind.DOWNLOADS;
            case "settings":
                return Kind.SETTINGS;
            case "keychain":
                return Kind.KEYCHAIN;
            default:
                return null;
        }
    }

    /** Same test as {@link #parse}, so an unknown {@code atlayo://} URL is never routed here. */
    public static boolean isAnyAtlayoInternal(String url) {
        return parse(url) != null;
    }

    public static boolean isAtlayoKeychainUrl(String url) {
        return parse(url) == Kind.KEYCHAIN;
    }

    public static boolean isAtlayoHistoryUrl(String url) {
        return parse(url) == Kind.HISTORY;
    }

    /**
     * Applies a keychain save or delete given as query parameters ({@code kc_action=save|delete},
     * {@code id}, {@code kc_domain}, {@code kc_username}, {@code kc_password}, {@code t}) and returns
     * the URL without them. A save keeps {@code id}, so the detail view follows; a delete drops it.
     * Nothing is applied without the page token or while the keychain is locked. Other URLs are
     * returned unchanged.
     */
    public static String applyAndStripKeychainMutations(Context context, String url) {
        // Only keychain URLs are handled; every other URL comes back unchanged.
        if (parse(url) != Kind.KEYCHAIN) {
            return url;
        }
        Uri uri = Uri.parse(url.trim());
        String action = uri.getQueryParameter(KC_ACTION);
        // Without kc_action the URL is returned as it came, including any t parameter.
        if (action == null) {
            return url;
        }
        String id = uri.getQueryParameter("id");
        BrowserPasswordStore store = BrowserPasswordStore.getInstance(context);
        // The keychain counts as open when the store needs no prompt or the unlock session is
        // active. keychainPage uses the same condition to choose its locked view.
        boolean open = !store.viewerNeedsKeychainPrompt(context) || KeychainUnlockSession.isUnlocked();
        // A write needs all three: an open keychain, an id and a matching token. If any is
        // missing, nothing is written, but the parameters are still removed below, so the result
        // is just the ordinary keychain view.
        if (open && id != null && PAGE_TOKEN.equals(uri.getQueryParameter(P_TOKEN))) {
            if ("save".equals(action)) {
                String domain = uri.getQueryParameter(KC_DOMAIN);
                // A save with a blank domain writes nothing. Username and password are passed on
                // as given and may be null when their parameters are absent.
                if (domain != null && !domain.trim().isEmpty()) {
                    store.updateCredentialById(context, id, domain,
                            uri.getQueryParameter(KC_USERNAME), uri.getQueryParameter(KC_PASSWORD));
                }
            } else if ("delete".equals(action)) {
                store.deleteCredentialById(context, id);
            }
        }
        Uri.Builder b = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (KC_ACTION.equals(name) || KC_DOMAIN.equals(name) || KC_USERNAME.equals(name)
                    || KC_PASSWORD.equals(name) || P_TOKEN.equals(name)
                    || ("id".equals(name) && "delete".equals(action))) {
                continue;
            }
            for (String v : uri.getQueryParameters(name)) {
                b.appendQueryParameter(name, v);
            }
        }
        return b.build().toString();
    }

    /** The light page shown while the full keychain page is built off the UI thread. */
    public static String keychainLoadingDataUri(Context context) {
        // A minimal page with no nav bar and no body attributes; it only shows the loading text.
        String body = "<p class=\"muted\">" + esc(context.getString(R.string.atlayo_keychain_loading)) + "</p>";
        return toDataUri(page(context.getString(R.string.atlayo_keychain_title), "", body));
    }

    /**
     * Builds the page for this kind and URL as a data URI. Welcome tile changes and (with the page
     * token) settings changes in the URL are applied first.
     */
    public static String dataUriFor(Context context, Kind kind, String url) {
        // A null URL is parsed as an empty string, so every builder below gets a non-null Uri.
        Uri uri = Uri.parse(url != null ? url.trim() : "");
        String html;
        switch (kind) {
            case HISTORY:
                html = historyPage(context, uri);
                break;
            case DOWNLOADS:
                html = downloadsPage(context);
                break;
            case SETTINGS:
                // Settings are written before the page is built, so the page already shows the new
                // values. SharedPreferences apply updates the in-memory values at once, even
                // though the disk write happens later.
                applySettings(context, uri);
                html = settingsPage(context);
                break;
            case KEYCHAIN:
                html = keychainPage(context, uri);
                break;
            case WELCOME:
            default:
                // The welcome builder takes the raw URL string, because WelcomeTiles works on
                // strings.
                html = welcomePage(context, url);
                break;
        }
        return toDataUri(html);
    }

    // ----- Welcome -----

    private static String welcomePage(Context c, String url) {
        // WelcomeTiles applies any tile changes in the URL and may return a redirect. Edit mode is
        // read from that redirect when there is one, otherwise from the original URL.
        String redirect = WelcomeTiles.maybeApplyMutationsAndGetRedirect(c, url);
        boolean edit = WelcomeTiles.queryTilesEdit(Uri.parse(redirect != null ? redirect : (url != null ? url : "")));
        // A stored engine id that is not in the list gives -1 and falls back to index 0,
        // DuckDuckGo, so the parallel arrays are never indexed with -1.
        int engine = indexOf(SEARCH_ENGINE_IDS, profile(c).getString("search_engine", "duckduckgo"));
        if (engine < 0) {
            engine = 0;
        }
        StringBuilder b = new StringBuilder();
        // The search form submits straight to the engine's site by GET, using that engine's
        // parameter name; for Yandex the query goes to yandex.com/search/ as text=….
        b.append("<form action=\"").append(SEARCH_ENGINE_ACTIONS[engine]).append("\" method=\"get\">")
                .append("<input type=\"search\" name=\"").append(SEARCH_ENGINE_PARAMS[engine])
                .append("\" placeholder=\"").append(esc(c.getString(R.string.atlayo_search_placeholder))).append("\">")
                .append("<button>").append(esc(c.getString(R.string.atlayo_search_button))).append("</button></form>");
        b.append("<p class=\"muted\">").append(esc(c.getString(R.string.atlayo_welcome_subtitle))).append("</p>");
        b.append("<div class=\"row\"><h2>").append(esc(c.getString(R.string.atlayo_welcome_top_sites))).append("</h2>");
        // The link asks for the opposite edit state: in normal view it opens edit mode, and in
        // edit mode it closes it.
        link(b, WelcomeTiles.welcomeUriBuilder(!edit).build().toString(),
                c.getString(edit ? R.string.atlayo_welcome_customize_done : R.string.atlayo_welcome_customize));
        b.append("</div><div class=\"tiles\">");
        for (WelcomeTiles.MergedShortcut t : WelcomeTiles.buildMergedGrid(c)) {
            // Empty slots and tiles whose URL is not http or https become blank dashed boxes. The
            // grid keeps its shape, and no other scheme is ever made into a link.
            if (t.empty || !isHttpUrl(t.url)) {
                b.append("<div class=\"tile empty\"></div>");
                continue;
            }
            // The avatar's hue comes from WelcomeTiles per URL; saturation and lightness are fixed
            // at 45%.
            b.append("<div class=\"tile\"><a href=\"").append(esc(t.url)).append("\">")
                    .append("<span class=\"av\" style=\"background:hsl(").append(WelcomeTiles.hueFromUrl(t.url))
                    .append(",45%,45%)\">").append(esc(WelcomeTiles.avatarLetter(t.label, t.url))).append("</span>")
                    .append("<span class=\"lbl\">").append(esc(t.label)).append("</span></a>");
            if (edit) {
                // A tile the user pinned gets an unpin link, any other tile a hide link; both
                // links carry the tile's URL.
                String href = t.userPinned ? WelcomeTiles.hrefTilesUnpin(true, t.url) : WelcomeTiles.hrefTilesHide(true, t.url);
                String hint = c.getString(t.userPinned ? R.string.atlayo_welcome_unpin_hint : R.string.atlayo_welcome_hide_hint);
                b.append("<a class=\"x\" href=\"").append(esc(href)).append("\" title=\"").append(esc(hint))
                        .append("\" aria-label=\"").append(esc(hint)).append("\">\u00d7</a>");
            }
            b.append("</div>");
        }
        b.append("</div>");
        if (edit) {
            b.append("<form action=\"atlayo://welcome\" method=\"get\"><input type=\"hidden\" name=\"tiles_edit\" value=\"1\">")
                    .append("<label>").append(esc(c.getString(R.string.atlayo_welcome_add_prompt)))
                    .append("<input type=\"text\" name=\"tiles_pin\" placeholder=\"")
                    .append(esc(c.getString(R.string.atlayo_welcome_tile_add_hint))).append("\"></label>")
                    .append("<button>").append(esc(c.getString(R.string.atlayo_welcome_tile_add))).append("</button></form>");
            if (WelcomeTiles.hasHiddenAutos(c)) {
                b.append("<p>");
                link(b, WelcomeTiles.hrefResetHiddenAutos(true), c.getString(R.string.atlayo_welcome_reset_hidden));
                b.append("</p>");
            }
        }
        nav(c, b);
        return page(c.getString(R.string.app_name), "", b.toString());
    }

    // ----- History -----

    private static String historyPage(Context c, Uri uri) {
        // The page number is clamped to 1..HISTORY_MAX_PAGES, and text that is not a number falls
        // back to 1. For example, page=0 gives 1, page=999 gives 160, and page=abc or a number too
        // large for an int gives 1.
        int pageNo = 1;
        try {
            String p = uri.getQueryParameter("page");
            if (p != null) {
                pageNo = Math.max(1, Math.min(HISTORY_MAX_PAGES, Integer.parseInt(p.trim())));
            }
        } catch (NumberFormatException ignored) {
            // first page
        }
        // Pages add up rather than being slices: page n lists the first n × HISTORY_PAGE_SIZE
        // rows. With the 50 per page that HISTORY_MAX_PAGES assumes, page 3 lists rows 0 to 149.
        int limit = pageNo * BrowserHistoryStore.HISTORY_PAGE_SIZE;
        JSONArray rows = BrowserHistoryStore.getInstance(c).getRowsRecentFirst();
        int total = rows.length();
        StringBuilder b = new StringBuilder();
        b.append("<h1>").append(esc(c.getString(R.string.atlayo_history_title))).append("</h1>");
        if (total == 0) {
            b.append("<p class=\"muted\">").append(esc(c.getString(R.string.atlayo_history_empty))).append("</p>");
        }
        for (int i = 0; i < total && i < limit; i++) {
            JSONObject row = rows.optJSONObject(i);
            // Entries that are not JSON objects are skipped, but they still count toward total and
            // limit.
            if (row == null) {
                continue;
            }
            String url = row.optString("url", "");
            String title = row.optString("title", "").trim();
            // The time is read from "t", else from "visited_at_ms", else it is 0; formatTime turns
            // 0 into an empty string.
            long t = row.optLong("t", row.optLong("visited_at_ms", 0L));
            String host = hostOf(url);
            String when = formatTime(c, t);
            // A row without a title shows its URL. The second line joins host and time with a
            // middle dot and drops whichever of the two is empty.
            item(b, url, title.isEmpty() ? url : title,
                    host.isEmpty() ? when : (when.isEmpty() ? host : host + " \u00b7 " + when));
        }
        // The load-more link asks for the next page number; because pages add up, that page shows
        // every earlier row plus the next batch.
        if (total > limit) {
            b.append("<p class=\"muted\">")
                    .append(esc(c.getString(R.string.atlayo_history_truncated_notice, limit, total))).append("</p><p>");
            link(b, "atlayo://history?page=" + (pageNo + 1), c.getString(R.string.atlayo_load_more));
            b.append("</p>");
        }
        nav(c, b);
        return page(c.getString(R.string.atlayo_history_title), "", b.toString());
    }

    // ----- Downloads -----

    private static String downloadsPage(Context c) {
        List<BrowserDownloadStore.DownloadItem> items = BrowserDownloadStore.getInstance(c).getDownloads(DOWNLOADS_LIMIT);
        StringBuilder b = new StringBuilder();
        b.append("<h1>").append(esc(c.getString(R.string.atlayo_downloads_title))).append("</h1>");
        if (items.isEmpty()) {
            b.append("<p class=\"muted\">").append(esc(c.getString(R.string.atlayo_downloads_empty))).append("</p>");
        }
        for (BrowserDownloadStore.DownloadItem d : items) {
            // A download without a filename is listed by its URL. item shows rows whose URL is not
            // http or https as plain text.
            String name = d.filename != null && !d.filename.isEmpty() ? d.filename : d.url;
            String when = formatTime(c, d.timestamp);
            String url = d.url != null ? d.url : "";
            item(b, url, name, when.isEmpty() ? url : url + " \u00b7 " + when);
        }
        nav(c, b);
        return page(c.getString(R.string.atlayo_downloads_title), "", b.toString());
    }

    // ----- Settings -----

    /** Writes the BrowserProfile keys given in the URL; needs the page token. Bad values are ignored. */
    private static void applySettings(Context c, Uri uri) {
        // Without a matching t, nothing is written and the page just shows the current values.
        if (!PAGE_TOKEN.equals(uri.getQueryParameter(P_TOKEN))) {
            return;
        }
        SharedPreferences.Editor e = profile(c).edit();
        String v = uri.getQueryParameter("homepage");
        if (v != null) {
            String h = v.trim();
            if (h.isEmpty()) {
                e.remove("homepage");
            } else {
                boolean known = h.regionMatches(true, 0, "http://", 0, 7)
                        || h.regionMatches(true, 0, "https://", 0, 8)
                        || h.regionMatches(true, 0, "atlayo://", 0, 9)
                        || "about:blank".equalsIgnoreCase(h);
                e.putString("homepage", known ? h : "https://" + h);
            }
        }
        v = uri.getQueryParameter("search_engine");
        // Engine and theme are stored only if they exactly match a known id, case included;
        // anything else is ignored.
        if (v != null && indexOf(SEARCH_ENGINE_IDS, v) >= 0) {
            e.putString("search_engine", v);
        }
        v = uri.getQueryParameter("address_bar_bottom");
        // For the two on/off keys, "1" means true and any other value that is present means false;
        // a missing parameter leaves the setting as it is.
        if (v != null) {
            e.putBoolean("address_bar_bottom", "1".equals(v));
        }
        v = uri.getQueryParameter("browser_theme");
        if (v != null && indexOf(THEMES, v) >= 0) {
            e.putString("browser_theme", v);
        }
        v = uri.getQueryParameter("remember_open_tabs");
        if (v != null) {
            e.putBoolean("remember_open_tabs", "1".equals(v));
        }
        v = uri.getQueryParameter("download_path");
        if (v != null) {
            String p = v.trim();
            // An empty download_path removes the key; a non-empty value that does not start with
            // "/" is ignored.
            if (p.isEmpty()) {
                e.remove("download_path");
            } else if (p.startsWith("/")) {
                e.putString("download_path", p);
            }
        }
        // Every change above is committed in one apply.
        e.apply();
    }

    private static String settingsPage(Context c) {
        SharedPreferences p = profile(c);
        StringBuilder b = new StringBuilder();
        b.append("<h1>").append(esc(c.getString(R.string.atlayo_settings_title))).append("</h1>");

        b.append("<section><h2>").append(esc(c.getString(R.string.atlayo_homepage_label))).append("</h2>");
        textForm(b, "atlayo://settings", "homepage", p.getString("homepage", "atlayo://welcome"),
                c.getString(R.string.atlayo_homepage_field_placeholder), c.getString(R.string.atlayo_save));
        b.append("</section>");

        b.append("<section><h2>").append(esc(c.getString(R.string.atlayo_search_engine_label))).append("</h2>")
                .append("<div class=\"muted\">").append(esc(c.getString(R.string.atlayo_search_engine_hint))).append("</div>");
        String engine = p.getString("search_engine", "duckduckgo");
        for (int i = 0; i < SEARCH_ENGINE_IDS.length; i++) {
            // Each option is a link that sets this one key, with the token attached; the current
            // value gets the sel class.
            option(b, settingsHref("search_engine", SEARCH_ENGINE_IDS[i]), SEARCH_ENGINE_NAMES[i],
                    SEARCH_ENGINE_IDS[i].equals(engine));
        }
        b.append("</section>");

        boolean bottom = p.getBoolean("address_bar_bottom", false);
        b.append("<section><h2>").append(esc(c.getString(R.string.atlayo_address_bar_label))).append("</h2>")
                .append("<div class=\"muted\">").append(esc(c.getString(R.string.atlayo_address_bar_hint))).append("</div>");
        option(b, settingsHref("address_bar_bottom", "0"), c.getString(R.string.atlayo_address_top), !bottom);
        option(b, settingsHref("address_bar_bottom", "1"), c.getString(R.string.atlayo_address_bottom), bottom);
        b.append("</section>");

        String theme = p.getString("browser_theme", "system");
        // A stored theme that is not in THEMES is shown as system.
        if (indexOf(THEMES, theme) < 0) {
            theme = "system";
        }
        int[] themeLabels = {R.string.atlayo_theme_system, R.string.atlayo_theme_light, R.string.atlayo_theme_dark};
        b.append("<section><h2>").append(esc(c.getString(R.string.atlayo_theme_label))).append("</h2>")
                .append("<div class=\"muted\">").append(esc(c.getString(R.string.atlayo_theme_hint))).append("</div>");
        for (int i = 0; i < THEMES.length; i++) {
            option(b, settingsHref("browser_theme", THEMES[i]), c.getString(themeLabels[i]), THEMES[i].equals(theme));
        }
        b.append("</section>");

        boolean remember = p.getBoolean("remember_open_tabs", true);
        b.append("<section><h2>").append(esc(c.getString(R.string.atlayo_remember_tabs_label))).append("</h2>")
                .append("<div class=\"muted\">").append(esc(c.getString(R.string.atlayo_remember_tabs_hint))).append("</div>");
        option(b, settingsHref("remember_open_tabs", "1"), c.getString(R.string.atlayo_on), remember);
        option(b, settingsHref("remember_open_tabs", "0"), c.getString(R.string.atlayo_off), !remember);
        b.append("</section>");

        b.append("<section><h2>").append(esc(c.getString(R.string.atlayo_download_path_label))).append("</h2>");
        textForm(b, "atlayo://settings", "download_path", p.getString("download_path", ""),
                c.getString(R.string.atlayo_download_path_hint), c.getString(R.string.atlayo_save));
        link(b, settingsHref("download_path", ""), c.getString(R.string.atlayo_download_path_default));
        b.append("</section>");

        // Turning fingerprint unlock off is verified by the browser, which intercepts this URL.
        boolean fp = KeychainFingerprintCache.isFeatureEnabled(c) && KeychainFingerprintCache.hasStoredMaster(c);
        b.append("<section><h2>").append(esc(c.getString(R.string.atlayo_settings_keychain_fp_label))).append("</h2>")
                .append("<p>").append(esc(c.getString(fp ? R.string.atlayo_settings_keychain_fp_on
                        : R.string.atlayo_settings_keychain_fp_off))).append("</p>");
        if (fp) {
            option(b, "atlayo://settings?save_keychain_fingerprint=0",
                    c.getString(R.string.atlayo_settings_keychain_fp_turn_off), false);
        }
        b.append("</section>");

        nav(c, b);
        return page(c.getString(R.string.atlayo_settings_title), "", b.toString());
    }

    private static String settingsHref(String key, String value) {
        return Uri.parse("atlayo://settings").buildUpon()
                .appendQueryParameter(key, value)
                .appendQueryParameter(P_TOKEN, PAGE_TOKEN)
                .build().toString();
    }

    // ----- Keychain -----

    /**
     * List ({@code ?q=} filters it), detail ({@code ?id=}) or edit ({@code ?id=&edit=1}). The body
     * carries {@code data-kc-view} and the exit/discard targets the extension's back hooks use.
     */
    private static String keychainPage(Context c, Uri uri) {
        String title = c.getString(R.string.atlayo_keychain_title);
        BrowserPasswordStore store = BrowserPasswordStore.getInstance(c);
        StringBuilder b = new StringBuilder();
        if (store.viewerNeedsKeychainPrompt(c) && !KeychainUnlockSession.isUnlocked()) {
            b.append("<h1>").append(esc(title)).append("</h1><p>")
                    .append(esc(c.getString(R.string.atlayo_keychain_locked_copy))).append("</p>");
            option(b, "atlayo://keychain", c.getString(R.string.atlayo_unlock_to_view), false);
            return page(title, " data-kc-view=\"list\"", b.toString());
        }
        JSONArray rows = store.getRowsForInternalSavedPasswordViewer(c);
        String id = uri.getQueryParameter("id");
        JSONObject row = null;
        // A linear search for the row whose id matches; it is skipped when there is no id. An id
        // that matches no row falls through to the list view.
        for (int i = 0; id != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r != null && id.equals(r.optString("id"))) {
                row = r;
                break;
            }
        }
        if (row != null) {
            String detailHref = Uri.parse("atlayo://keychain").buildUpon()
                    .appendQueryParameter("id", id).build().toString();
            String back = c.getString(R.string.atlayo_keychain_back_a11y);
            // The edit form sends kc_action=save, the id and the token as hidden fields.
            // applyAndStripKeychainMutations saves it and strips the URL down to ?id=…, which
            // lands on the detail view.
            if ("1".equals(uri.getQueryParameter("edit"))) {
                b.append("<h1>").append(esc(row.optString("domain"))).append("</h1>")
                        .append("<form action=\"atlayo://keychain\" method=\"get\">")
                        .append("<input type=\"hidden\" name=\"id\" value=\"").append(esc(id)).append("\">")
                        .append("<input type=\"hidden\" name=\"").append(KC_ACTION).append("\" value=\"save\">")
                        .append("<input type=\"hidden\" name=\"").append(P_TOKEN).append("\" value=\"").append(PAGE_TOKEN).append("\">");
                editField(b, c.getString(R.string.atlayo_keychain_domain_label), KC_DOMAIN, row.optString("domain"));
                editField(b, c.getString(R.string.atlayo_keychain_login_label), KC_USERNAME, row.optString("username"));
                editField(b, c.getString(R.string.atlayo_keychain_password_label), KC_PASSWORD, row.optString("password"));
                b.append("<button>").append(esc(c.getString(R.string.atlayo_keychain_save))).append("</button> ");
                link(b, detailHref, c.getString(R.string.atlayo_keychain_discard));
                b.append("</form>");
                // The body attributes give the list as the exit target and the detail view as the
                // discard target; the value is escaped here because page inserts bodyAttrs as
                // given.
                return page(title, " data-kc-view=\"edit\" data-kc-exit=\"atlayo://keychain\" data-kc-discard=\""
                        + esc(detailHref) + "\"", b.toString());
            }
            String domain = row.optString("domain");
            String user = row.optString("username");
            String pw = row.optString("password");
            b.append("<div class=\"row\"><a href=\"atlayo://keychain\" aria-label=\"").append(esc(back)).append("\">\u2039 ")
                    .append(esc(back)).append("</a>");
            // detailHref already holds ?id=…, so edit=1 is appended with an ampersand.
            link(b, detailHref + "&edit=1", c.getString(R.string.atlayo_keychain_edit_a11y));
            b.append("</div><h1>").append(esc(domain)).append("</h1>");

            b.append("<div class=\"field\"><div class=\"muted\">").append(esc(c.getString(R.string.atlayo_keychain_domain_label)))
                    .append("</div>").append(esc(domain)).append("<br>");
            copyButton(b, domain, c.getString(R.string.atlayo_keychain_copy_domain));
            b.append(" <a href=\"").append(esc("https://" + domain)).append("\">")
                    .append(esc(c.getString(R.string.atlayo_open_web))).append("</a></div>");

            b.append("<div class=\"field\"><div class=\"muted\">").append(esc(c.getString(R.string.atlayo_keychain_login_label)))
                    .append("</div>").append(esc(user)).append("<br>");
            copyButton(b, user, c.getString(R.string.atlayo_copy_username));
            b.append("</div>");

            b.append("<div class=\"field\"><div class=\"muted\">").append(esc(c.getString(R.string.atlayo_keychain_password_label)))
                    .append("</div>");
            // An empty password shows a dash, with no reveal or copy controls.
            if (pw.isEmpty()) {
                b.append("\u2014");
            } else {
                // CSS-only reveal: the checkbox state swaps the mask for the password.
                b.append("<input type=\"checkbox\" id=\"rv\" class=\"rv\"><span class=\"mask\">\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022</span>")
                        .append("<span class=\"pw\">").append(esc(pw)).append("</span><br>")
                        .append("<label for=\"rv\" class=\"opt show\">").append(esc(c.getString(R.string.atlayo_keychain_show_password)))
                        .append("</label><label for=\"rv\" class=\"opt hide\">").append(esc(c.getString(R.string.atlayo_keychain_hide_password)))
                        .append("</label> ");
                copyButton(b, pw, c.getString(R.string.atlayo_copy_password));
            }
            b.append("</div>");

            // The delete link carries the token. Once it is applied, the stripping also drops the
            // id, so the browser lands on the list.
            String deleteHref = Uri.parse("atlayo://keychain").buildUpon()
                    .appendQueryParameter(KC_ACTION, "delete")
                    .appendQueryParameter("id", id)
                    .appendQueryParameter(P_TOKEN, PAGE_TOKEN)
                    .build().toString();
            // Removal sits inside a details element: tapping the summary only opens the
            // confirmation text and the real delete link.
            b.append("<details><summary>").append(esc(c.getString(R.string.atlayo_keychain_remove))).append("</summary><p>")
                    .append(esc(c.getString(R.string.atlayo_keychain_confirm_delete))).append("</p>");
            option(b, deleteHref, c.getString(R.string.atlayo_keychain_remove), false);
            b.append("</details>");
            return page(title, " data-kc-view=\"detail\" data-kc-exit=\"atlayo://keychain\"", b.toString());
        }

        String q = uri.getQueryParameter("q");
        // Filtering is a case-insensitive substring match on domain or username, with Locale.ROOT;
        // a blank query shows every row. For example, q=Mail matches the domain gmail.com.
        String needle = q != null ? q.trim().toLowerCase(Locale.ROOT) : "";
        b.append("<h1>").append(esc(title)).append("</h1>")
                .append("<form action=\"atlayo://keychain\" method=\"get\"><input type=\"search\" name=\"q\" value=\"")
                .append(esc(q != null ? q : "")).append("\" placeholder=\"")
                .append(esc(c.getString(R.string.atlayo_keychain_search_hint))).append("\"></form>");
        int shown = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) {
                continue;
            }
            String domain = r.optString("domain");
            String user = r.optString("username");
            if (!needle.isEmpty() && !domain.toLowerCase(Locale.ROOT).contains(needle)
                    && !user.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            String href = Uri.parse("atlayo://keychain").buildUpon()
                    .appendQueryParameter("id", r.optString("id")).build().toString();
            b.append("<a class=\"item\" href=\"").append(esc(href)).append("\">").append(esc(domain))
                    .append("<span class=\"sub\">").append(esc(user)).append("</span></a>");
            shown++;
        }
        // The same message covers an empty store and a filter that matches nothing.
        if (shown == 0) {
            b.append("<p class=\"muted\">").append(esc(c.getString(R.string.atlayo_keychain_empty))).append("</p>");
        }
        b.append("<p class=\"muted\">").append(esc(c.getString(R.string.atlayo_keychain_footer))).append("</p>");
        return page(title, " data-kc-view=\"list\"", b.toString());
    }

    private static void editField(StringBuilder b, String label, String name, String value) {
        b.append("<div class=\"field\"><label><span class=\"muted\">").append(esc(label)).append("</span>")
                .append("<input type=\"text\" autocomplete=\"off\" name=\"").append(name).append("\" value=\"")
                .append(esc(value)).append("\"></label></div>");
    }

    /** Without the extension this button does nothing; with it, the text goes to the clipboard. */
    private static void copyButton(StringBuilder b, String text, String label) {
        // The text to copy goes into the data-kc-copy attribute, escaped like every other
        // attribute value.
        b.append("<button type=\"button\" data-kc-copy=\"").append(esc(text)).append("\">").append(esc(label)).append("</button>");
    }

    // ----- Shared pieces -----

    private static SharedPreferences profile(Context c) {
        return c.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * bodyAttrs is inserted right after "<body" as given, so callers start it with a space and
     * escape its values themselves.
     */
    private static String page(String title, String bodyAttrs, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta name=\"color-scheme\" content=\"light dark\">"
                + "<title>" + esc(title) + "</title><style>" + CSS + "</style></head><body" + bodyAttrs + ">"
                + body + "</body></html>";
    }

    private static String toDataUri(String html) {
        // Uri.encode percent-encodes every character other than letters, digits and a few
        // unreserved marks, so #, % or spaces in the HTML cannot end or corrupt the data URI.
        return "data:text/html;charset=utf-8," + Uri.encode(html);
    }

    private static void nav(Context c, StringBuilder b) {
        // The same four links appear on welcome, history, downloads and settings; the keychain and
        // loading pages have no nav bar.
        b.append("<nav>");
        link(b, "atlayo://history", c.getString(R.string.atlayo_nav_history));
        link(b, "atlayo://downloads", c.getString(R.string.atlayo_nav_downloads));
        link(b, "atlayo://keychain", c.getString(R.string.atlayo_nav_passwords));
        link(b, "atlayo://settings", c.getString(R.string.atlayo_nav_settings));
        b.append("</nav>");
    }

    private static void link(StringBuilder b, String href, String text) {
        b.append("<a href=\"").append(esc(href)).append("\">").append(esc(text)).append("</a>");
    }

    private static void option(StringBuilder b, String href, String text, boolean selected) {
        b.append("<a class=\"opt").append(selected ? " sel" : "").append("\" href=\"").append(esc(href)).append("\">")
                .append(esc(text)).append("</a>");
    }

    private static void textForm(StringBuilder b, String action, String name, String value, String placeholder, String button) {
        // The hidden token field is always included, so a save through this form passes the token
        // check in applySettings.
        b.append("<form action=\"").append(esc(action)).append("\" method=\"get\">")
                .append("<input type=\"hidden\" name=\"").append(P_TOKEN).append("\" value=\"").append(PAGE_TOKEN).append("\">")
                .append("<input type=\"text\" name=\"").append(name).append("\" value=\"").append(esc(value))
                .append("\" placeholder=\"").append(esc(placeholder)).append("\">")
                .append("<button>").append(esc(button)).append("</button></form>");
    }

    /** A list row; only http(s) URLs become links, anything else is shown as text. */
    private static void item(StringBuilder b, String url, String title, String sub) {
        // isHttpUrl is checked again when closing the row, so the end tag always matches the start
        // tag chosen here.
        if (isHttpUrl(url)) {
            b.append("<a class=\"item\" href=\"").append(esc(url)).append("\">");
        } else {
            b.append("<div class=\"item\">");
        }
        b.append(esc(title)).append("<span class=\"sub\">").append(esc(sub)).append("</span>")
                .append(isHttpUrl(url) ? "</a>" : "</div>");
    }

    private static boolean isHttpUrl(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Gives an empty string for URLs that fail to parse or have no host, so callers can test with
     * isEmpty.
     */
    private static String hostOf(String url) {
        try {
            String h = Uri.parse(url).getHost();
            return h != null ? h : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String formatTime(Context c, long ms) {
        // Timestamps of zero or less give an empty string, which callers treat as "no time".
        if (ms <= 0) {
            return "";
        }
        // Uses the first locale of the current resources configuration, with a medium date and a
        // short time.
        Locale locale = c.getResources().getConfiguration().getLocales().get(0);
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, locale)
                .format(new Date(ms));
    }

    /**
     * Exact, case-sensitive match; -1 when the value is absent, and also for null, since
     * equals(null) is false.
     */
    private static int indexOf(String[] values, String v) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(v)) {
                return i;
            }
        }
        return -1;
    }

    /** HTML escaping for text and double-quoted attribute values. */
    private static String esc(String s) {
        // Null becomes an empty string. The five characters that matter in text and double-quoted
        // attributes are replaced, the single quote as &#39;.
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '\'':
                    b.append("&#39;");
                    break;
                default:
                    b.append(ch);
            }
        }
        return b.toString();
    }
}
