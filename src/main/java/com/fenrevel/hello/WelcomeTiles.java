/*
 * Builds the six-cell quick-access grid for the welcome page and applies tile edits that arrive as
 * query parameters on welcome URLs. Pins, kept newest first as url/title objects, and the hidden
 * auto-suggestion URLs are each stored as a JSON string in a private SharedPreferences file.
 * maybeApplyMutationsAndGetRedirect applies reset, hide, unpin and pin in that order and returns a
 * canonical welcome URL without those parameters, or null when nothing changed; the href helpers
 * build the links that carry these parameters. buildMergedGrid fills pins first, then history top
 * sites that are neither pinned nor hidden, then placeholders, and the remaining helpers derive
 * labels, avatar letters and hues for tiles.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quick access tiles on the welcome page: up to {@value #SLOT_COUNT} cells mixing user-pinned
 * shortcuts and auto-suggestions from history. Pinned rows are prepended; autos may be hidden,
 * and hidden autos can be reset (local prefs).
 *
 * <p>This type holds prefs APIs, merge logic, and URI helpers.</p>
 */
public final class WelcomeTiles {

    /**
     * Name of the prefs file; changing it would leave existing pins and hidden URLs unread.
     */
    private static final String PREFS = "atlayo_welcome_tiles_v1";

    private static final String KEY_PINS_JSON = "welcome_pins_json";
    private static final String KEY_HIDDEN_JSON = "welcome_hidden_autos_json";

    /** Fixed shortcut slots. */
    public static final int SLOT_COUNT = 6;

    private WelcomeTiles() {}

    static boolean queryTilesEdit(Uri uri) {
        // Edit mode is on when any of the three parameters is truthy, e.g. "?edit=yes".
        return parseTruthy(uri.getQueryParameter("tiles_edit"))
                || parseTruthy(uri.getQueryParameter("tiles_customize"))
                || parseTruthy(uri.getQueryParameter("edit"));
    }

    /**
     * Applies tile tweaks from welcome links (hide/unpin/pin/reset). Returns canonical welcome href when
     * the URI was modified; otherwise null.
     */
    public static String maybeApplyMutationsAndGetRedirect(Context context, String url) {
        if (url == null) {
            return null;
        }
        final Uri uri;
        try {
            uri = Uri.parse(url.trim());
        } catch (Exception ignored) {
            return null;
        }
        // Only the host is compared, case-insensitively; URLs with any other host are left
        // untouched.
        if (!"welcome".equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        final boolean tilesEdit = queryTilesEdit(uri);
        SharedPreferences p = prefs(context);
        boolean changed = false;

        if (parseTruthy(uri.getQueryParameter("tiles_reset_hidden"))) {
            // Reset clears the whole hidden list at once rather than unhiding single URLs.
            p.edit().remove(KEY_HIDDEN_JSON).apply();
            changed = true;
        }

        String hideRaw = uri.getQueryParameter("tiles_hide");
        if (hideRaw != null && !hideRaw.isEmpty()) {
            // Both the hide and unpin values go through the same BrowserHistoryStore normalization
            // as pins, so matching is done on normalized strings.
            String nu = BrowserHistoryStore.normalizeHttpsUrl(BrowserHistoryStore.withHttpsScheme(hideRaw.trim()));
            if (nu != null) {
                JSONArray arr = loadHiddenJSONArray(p);
                // A URL already in the list is not added twice, but changed is still set, so the
                // caller still gets a redirect.
                if (!containsUrl(arr, nu)) {
                    arr.put(nu);
                    p.edit().putString(KEY_HIDDEN_JSON, arr.toString()).apply();
                }
                changed = true;
            }
        }

        String unpinRaw = uri.getQueryParameter("tiles_unpin");
        if (unpinRaw != null && !unpinRaw.isEmpty()) {
            String nu = BrowserHistoryStore.normalizeHttpsUrl(BrowserHistoryStore.withHttpsScheme(unpinRaw.trim()));
            // Unpinning counts as a change only when a stored pin actually matched.
            if (nu != null && removePinWithUrl(p, nu)) {
                changed = true;
            }
        }

        String pinUrl = uri.getQueryParameter("tiles_pin");
        if (pinUrl != null && !pinUrl.trim().isEmpty()) {
            // Pin is applied after unpin, so a link carrying both for the same URL ends with that
            // URL pinned at the front.
            String nu = BrowserHistoryStore.normalizeHttpsUrl(BrowserHistoryStore.withHttpsScheme(pinUrl.trim()));
            if (nu != null) {
                String title = uri.getQueryParameter("tiles_pin_title");
                // A missing title is stored as empty, and the grid then falls back to the host
                // name as the label.
                addOrPromotePin(p, nu, title != null ? title : "");
                changed = true;
            }
        }

        // Null tells the caller to keep the URL as it is; otherwise the caller gets the canonical
        // form, keeping edit mode if it was requested.
        if (!changed) {
            return null;
        }
        return welcomeCanonical(tilesEdit);
    }

    /**
     * Rebuilds the pin array without entries whose stored url equals the argument exactly; entries
     * that are not JSON objects are dropped from the rebuilt array, and prefs are written only
     * when something matched.
     */
    private static boolean removePinWithUrl(SharedPreferences p, String url) {
        JSONArray arr = loadPinsJSONArray(p);
        JSONArray next = new JSONArray();
        boolean removed = false;
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String u = o.optString("url", "");
                if (!u.isEmpty() && u.equals(url)) {
                    removed = true;
                    continue;
                }
                next.put(o);
            }
        } catch (Exception ignored) {
            // stop scanning
        }
        if (!removed) {
            return false;
        }
        p.edit().putString(KEY_PINS_JSON, next.toString()).apply();
        return true;
    }

    /**
     * Puts the new entry first, then copies existing pins in order, skipping one with the same
     * url, capped at SLOT_COUNT. Example: pins [A,B,C,D,E,F] and pinning D gives [D,A,B,C,E,F];
     * pinning a new G gives [G,A,B,C,D,E], so F is dropped.
     */
    private static void addOrPromotePin(SharedPreferences p, String url, String title) {
        JSONArray arr = loadPinsJSONArray(p);
        String t = title == null ? "" : title.trim();
        // Titles are trimmed and capped at 512 characters before storing.
        if (t.length() > 512) {
            t = t.substring(0, 512);
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put("url", url);
            entry.put("title", t);
        } catch (Exception ignored) {
            // ignore
        }
        JSONArray next = new JSONArray();
        try {
            next.put(entry);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String u = o.optString("url", "");
                if (u.equals(url)) {
                    continue;
                }
                next.put(o);
                if (next.length() >= SLOT_COUNT) {
                    break;
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        p.edit().putString(KEY_PINS_JSON, next.toString()).apply();
    }

    /**
     * Up to {@value #SLOT_COUNT} cells for the welcome shortcut grid.
     */
    static ArrayList<MergedShortcut> buildMergedGrid(Context context) {
        SharedPreferences p = prefs(context);
        BrowserHistoryStore store = BrowserHistoryStore.getInstance(context);

        JSONArray hiddenArr = loadHiddenJSONArray(p);
        // Hidden URLs go into a map for quick lookup; blank entries are skipped.
        LinkedHashMap<String, Boolean> hidden = new LinkedHashMap<>();
        for (int i = 0; i < hiddenArr.length(); i++) {
            String s = hiddenArr.optString(i, "").trim();
            if (!s.isEmpty()) {
                hidden.put(s, true);
            }
        }

        JSONArray pins = loadPinsJSONArray(p);
        LinkedHashMap<String, Boolean> taken = new LinkedHashMap<>();
        ArrayList<MergedShortcut> out = new ArrayList<>(SLOT_COUNT);

        try {
            for (int i = 0; i < pins.length() && out.size() < SLOT_COUNT; i++) {
                JSONObject o = pins.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                // Stored pin URLs are normalized again, and a second pin with the same normalized
                // URL is skipped.
                String u = BrowserHistoryStore.normalizeHttpsUrl(o.optString("url"));
                if (u == null || u.isEmpty() || taken.containsKey(u)) {
                    continue;
                }
                taken.put(u, true);
                String t = o.optString("title", "").trim();
                // A stored title is clipped to 48 characters; an empty title falls back to the
                // host name.
                String lbl = !t.isEmpty() ? clipLabel(t, 48) : hostnameShortLabel(u);
                out.add(new MergedShortcut(false, u, lbl, true));
            }
        } catch (Exception ignored) {
            // ignore
        }

        // Candidates are used in the order the store returns them, each compared by its url string
        // against pinned and hidden URLs.
        java.util.List<BrowserHistoryStore.TopSiteCandidate> cand = store.getTopSitesByVisitCount(8000, 64);
        for (BrowserHistoryStore.TopSiteCandidate c : cand) {
            if (out.size() >= SLOT_COUNT) {
                break;
            }
            String u = c.url;
            if (u.isEmpty() || taken.containsKey(u) || hidden.containsKey(u)) {
                continue;
            }
            taken.put(u, true);
            out.add(new MergedShortcut(false, u, c.shortcutLabelFromTitleOrHost(), false));
        }

        // Padding with empty cells makes the grid always exactly SLOT_COUNT long, even with no
        // pins or history.
        while (out.size() < SLOT_COUNT) {
            out.add(MergedShortcut.placeholder());
        }
        while (out.size() > SLOT_COUNT) {
            out.remove(out.size() - 1);
        }

        return out;
    }

    static SharedPreferences prefs(Context context) {
        // The application context ties the prefs to the app rather than to the caller's lifecycle.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing, empty or malformed value all read as an empty array, so corrupt data behaves like
     * having no pins.
     */
    static JSONArray loadPinsJSONArray(SharedPreferences p) {
        try {
            String raw = p.getString(KEY_PINS_JSON, "");
            if (raw == null || raw.isEmpty()) {
                return new JSONArray();
            }
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static JSONArray loadHiddenJSONArray(SharedPreferences p) {
        try {
            String raw = p.getString(KEY_HIDDEN_JSON, "");
            if (raw == null || raw.isEmpty()) {
                return new JSONArray();
            }
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Exact string comparison; non-string entries read as empty and never match a real URL.
     */
    private static boolean containsUrl(JSONArray arr, String url) {
        for (int i = 0; i < arr.length(); i++) {
            if (url.equals(arr.optString(i, ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trimmed and lower-cased first, so " Yes " and "ON" are true; any other value, such as "0" or
     * "false", is false.
     */
    private static boolean parseTruthy(String raw) {
        if (raw == null) {
            return false;
        }
        String l = raw.trim().toLowerCase(Locale.ROOT);
        return "1".equals(l) || "true".equals(l) || "yes".equals(l) || "on".equals(l);
    }

    private static String welcomeCanonical(boolean tilesEdit) {
        return tilesEdit ? "atlayo://welcome?tiles_edit=1" : "atlayo://welcome";
    }

    static String hostnameShortLabel(String httpsUrl) {
        if (httpsUrl == null || httpsUrl.isEmpty()) {
            return "";
        }
        try {
            String h = Uri.parse(httpsUrl).getHost();
            if (h == null || h.isEmpty()) {
                return httpsUrl;
            }
            String hl = h.toLowerCase(Locale.ROOT);
            if (hl.startsWith("www.")) {
                return h.substring(4);
            }
            return h;
        } catch (Exception ignored) {
            return httpsUrl;
        }
    }

    static int hueFromUrl(String url) {
        if (url == null) {
            return 200;
        }
        // hashCode can be negative, so adding 330 and taking the remainder again keeps h in
        // 0..329; e.g. hash -7 gives -7, then 323, so the hue is 333. Results range over 10..339,
        // and null gets 200.
        int h = (url.hashCode() % 330 + 330) % 330;
        return 10 + h;
    }

    static String avatarLetter(String title, String url) {
        String src = url != null && !url.isEmpty() ? hostnameShortLabel(url) : title;
        if (src == null) {
            src = "";
        }
        if (src.isEmpty()) {
            return "?";
        }
        for (int i = 0; i < src.length(); ) {
            int cp = src.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                return src.substring(i, i + Character.charCount(cp)).toUpperCase(Locale.getDefault());
            }
            i += Character.charCount(cp);
        }
        // When no letter or digit exists the first code point is used as is, so "★★" gives "★".
        return src.substring(0, Character.charCount(src.codePointAt(0))).toUpperCase(Locale.getDefault());
    }

    /**
     * Keeps at most max characters including the ellipsis; e.g. a 60-character title with max 48
     * becomes its first 47 characters plus "…", which assumes max is at least 1.
     */
    private static String clipLabel(String s, int max) {
        String t = s.trim();
        if (t.length() <= max) {
            return t;
        }
        return t.substring(0, max - 1) + "\u2026";
    }

    static Uri.Builder welcomeUriBuilder(boolean tilesEdit) {
        Uri.Builder b = Uri.parse("atlayo://welcome").buildUpon();
        if (tilesEdit) {
            b.appendQueryParameter("tiles_edit", "1");
        }
        return b;
    }

    static String hrefTilesHide(boolean tilesEdit, String targetUrl) {
        Uri.Builder b = welcomeUriBuilder(tilesEdit);
        // appendQueryParameter encodes the target URL, so its own query and fragment survive
        // inside the welcome link.
        b.appendQueryParameter("tiles_hide", targetUrl);
        return b.build().toString();
    }

    static String hrefTilesUnpin(boolean tilesEdit, String targetUrl) {
        Uri.Builder b = welcomeUriBuilder(tilesEdit);
        b.appendQueryParameter("tiles_unpin", targetUrl);
        return b.build().toString();
    }

    static String hrefResetHiddenAutos(boolean tilesEdit) {
        Uri.Builder b = welcomeUriBuilder(tilesEdit);
        b.appendQueryParameter("tiles_reset_hidden", "1");
        return b.build().toString();
    }

    /** True when there is at least one hidden auto-suggestion. */
    static boolean hasHiddenAutos(Context context) {
        // Any stored entry counts, including blank ones that buildMergedGrid ignores.
        return loadHiddenJSONArray(prefs(context)).length() > 0;
    }

    /**
     * One grid cell: either an empty placeholder or a real URL with a label, where userPinned
     * separates pins from history suggestions.
     */
    public static final class MergedShortcut {
        public final boolean empty;
        /** Null when [empty]. */
        public final String url;
        public final String label;
        public final boolean userPinned;

        MergedShortcut(boolean empty, String url, String label, boolean userPinned) {
            this.empty = empty;
            this.url = url;
            // A null label is stored as empty so display code never sees null for it.
            this.label = label == null ? "" : label;
            this.userPinned = userPinned;
        }

        static MergedShortcut placeholder() {
            return new MergedShortcut(true, null, "", false);
        }
    }
}
