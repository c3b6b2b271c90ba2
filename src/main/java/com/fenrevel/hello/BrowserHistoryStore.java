/*
 * Keeps browsing history on the device as one JSON array string in private SharedPreferences,
 * newest row first and capped at MAX_ROWS rows. Every public instance method is synchronized on
 * the single instance, and each one except clear re-reads the array through loadRowsJson; the
 * writing methods build a new array and store it back, so no parsed copy is kept between calls.
 * Incoming URLs pass through normalizeUrl, and rows are keyed by url plus visit time; that key
 * drives deduplication both when recording a visit and when merging cloud rows. The read methods
 * derive omnibar suggestions, the head of the list, and top sites ranked by visit count.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-device browser history kept as a JSON array (newest first) in SharedPreferences.
 * Each row holds url, title and t (visit time in ms).
 */
public final class BrowserHistoryStore {

    /** Page size for history listings. */
    public static final int HISTORY_PAGE_SIZE = 50;

    private static final String PREF = "atlayo_browser_history_v1";
    private static final String KEY_ROWS = "rows";
    /**
     * Upper bound on stored rows: recordVisitAt stops copying older rows once the new array
     * reaches it, mergeCloudHistory keeps only the newest this many, and getTopSitesByVisitCount
     * clamps its scan to it.
     */
    private static final int MAX_ROWS = 8000;

    /**
     * Created lazily by getInstance and held in a static field from then on.
     */
    private static BrowserHistoryStore sInstance;

    private final SharedPreferences prefs;

    private BrowserHistoryStore(Context ctx) {
        // The application context is used so the singleton never keeps the passed Activity or
        // other short-lived context alive.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance; on later
     * calls ctx is ignored.
     */
    public static synchronized BrowserHistoryStore getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new BrowserHistoryStore(ctx);
        }
        return sInstance;
    }

    /** Records a visit at the current time. */
    public synchronized void recordVisit(String rawUrl, @Nullable String title) {
        recordVisitAt(rawUrl, title, System.currentTimeMillis());
    }

    /**
     * Prepends a row (url, title, t). Existing rows with the same normalized url and visit time are
     * dropped, as are any further duplicates of url+time.
     */
    public synchronized void recordVisitAt(String rawUrl, @Nullable String title, long visitedAtMs) {
        // Non-http(s) or host-less input comes back null and nothing is recorded, e.g. about:blank
        // or a bare search term.
        String normalized = normalizeUrl(rawUrl);
        if (normalized == null) {
            return;
        }
        // A null title is stored as an empty string, so every written row has a title key.
        String safeTitle = title == null || title.isEmpty() ? "" : title;
        JSONArray arr = loadRowsJson();
        JSONArray out = new JSONArray();
        JSONObject row = new JSONObject();
        try {
            row.put("url", normalized);
            row.put("title", safeTitle);
            row.put("t", visitedAtMs);
        } catch (Exception ignored) {
        }
        // The new row goes first so the array stays newest first; older rows follow in their
        // stored order.
        out.put(row);
        Set<String> seen = new HashSet<>();
        seen.add(normalized + "|" + visitedAtMs);
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String u = o.optString("url");
                // Rows without t fall back to visited_at_ms and then to 0, matching how
                // putRowDedup builds its key.
                long at = o.optLong("t", o.optLong("visited_at_ms", 0L));
                String key = u + "|" + at;
                if (seen.contains(key)) {
                    continue;
                }
                if (u.equals(normalized) && at == visitedAtMs) {
                    continue;
                }
                seen.add(key);
                out.put(o);
                // The count includes the new row, so at most MAX_ROWS rows are written and the
                // oldest overflow is discarded.
                if (out.length() >= MAX_ROWS) {
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next loadRowsJson already sees this array.
        prefs.edit().putString(KEY_ROWS, out.toString()).apply();
    }

    /**
     * Merges remote rows ({ url, title, visited_at_ms }) with on-device history. Deduped by url+time;
     * the non-empty or longer title wins.
     */
    public synchronized void mergeCloudHistory(@Nullable JSONArray items) {
        // A null or empty remote list leaves local history untouched and skips the rewrite.
        if (items == null || items.length() == 0) {
            return;
        }
        JSONArray local = loadRowsJson();
        // Maps each url|time key to its chosen row; local rows go in before remote ones, so on a
        // title tie the local row stays, because putRowDedup replaces only on an empty or strictly
        // longer title.
        HashMap<String, JSONObject> best = new HashMap<>();
        try {
            for (int i = 0; i < local.length(); i++) {
                JSONObject row = local.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                putRowDedup(row, best);
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject raw = items.optJSONObject(i);
                if (raw == null) {
                    continue;
                }
                // Remote urls are normalized like local visits so the same page collides on the
                // same key; urls that cannot be normalized are dropped.
                String u = normalizeUrl(raw.optString("url"));
                if (u == null) {
                    continue;
                }
                // Remote rows prefer visited_at_ms and fall back to t; a missing or non-positive
                // time is replaced with the current time, so such a row is kept as a fresh visit.
                long at = raw.optLong("visited_at_ms", raw.optLong("t", 0L));
                if (at <= 0L) {
                    at = System.currentTimeMillis();
                }
                JSONObject row = new JSONObject();
                row.put("url", u);
                String ti = raw.optString("title", "");
                // Remote titles are cut to 512 characters before they are stored.
                if (ti.length() > 512) {
                    ti = ti.substring(0, 512);
                }
                row.put("title", ti);
                row.put("t", at);
                putRowDedup(row, best);
            }
            List<JSONObject> values = new ArrayList<>(best.values());
            // HashMap order is arbitrary, so rows are sorted by t descending to restore newest
            // first before the MAX_ROWS cut.
            values.sort((o1, o2) -> Long.compare(o2.optLong("t", 0L), o1.optLong("t", 0L)));
            JSONArray out = new JSONArray();
            for (int i = 0; i < values.size() && i < MAX_ROWS; i++) {
                out.put(values.get(i));
            }
            // The write sits inside the try, so if any earlier step throws, the stored history is
            // left as it was.
            prefs.edit().putString(KEY_ROWS, out.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps one row per url|time key; a candidate replaces the existing row only when the existing
     * title is empty and the candidate's is not, or when the candidate's title is strictly longer.
     * Example: "News" against "News today" is replaced, while "News" against "Tech" keeps the
     * existing row.
     */
    private static void putRowDedup(JSONObject candidate, HashMap<String, JSONObject> map) throws JSONException {
        String u = candidate.optString("url");
        long t = candidate.optLong("t", candidate.optLong("visited_at_ms", 0L));
        String key = u + "|" + t;
        JSONObject ex = map.get(key);
        if (ex == null) {
            map.put(key, candidate);
            return;
        }
        String et = ex.optString("title", "");
        String ct = candidate.optString("title", "");
        if ((et.isEmpty() && !ct.isEmpty()) || (!ct.isEmpty() && ct.length() > et.length())) {
            map.put(key, candidate);
        }
    }

    /** Replaces the title of every row with this normalized URL. */
    public synchronized void updateTitleForUrl(String rawUrl, @Nullable String newTitle) {
        String normalized = normalizeUrl(rawUrl);
        // A null or empty title is ignored, so a page without a title never blanks a stored one.
        if (normalized == null || newTitle == null || newTitle.isEmpty()) {
            return;
        }
        JSONArray arr = loadRowsJson();
        JSONArray out = new JSONArray();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                if (normalized.equals(o.optString("url"))) {
                    // Every matching row, not only the newest, is rebuilt with just url, title and
                    // t, so any other keys on it are dropped; order and visit times are kept, and
                    // a row without t gets the current time.
                    JSONObject n = new JSONObject();
                    n.put("url", o.optString("url"));
                    n.put("title", newTitle);
                    n.put("t", o.optLong("t", System.currentTimeMillis()));
                    out.put(n);
                } else {
                    out.put(o);
                }
            }
        } catch (Exception ignored) {
        }
        prefs.edit().putString(KEY_ROWS, out.toString()).apply();
    }

    /** Newest first; columns: url, title, t (ms since epoch). */
    public synchronized JSONArray getRowsRecentFirst() {
        // Each call parses the stored string again, so callers get their own array and changing it
        // does not alter the stored history.
        return loadRowsJson();
    }

    public synchronized int getRecentRowCount() {
        return loadRowsJson().length();
    }

    /** Substring match on url or title; newest first; distinct URLs; the URL is the fallback title. */
    public synchronized List<OmnibarSuggestion> suggestOmnibar(String query, int maxResults) {
        // The result size is clamped to 1..20 whatever maxResults is, e.g. 0 gives 1 and 50 gives
        // 20.
        int cap = Math.max(1, Math.min(20, maxResults));
        // Matching ignores case through ROOT lowercasing; a null or blank query matches every row,
        // so the result is then simply the newest distinct urls.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        JSONArray arr = loadRowsJson();
        Set<String> dup = new HashSet<>();
        List<OmnibarSuggestion> out = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length() && out.size() < cap; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String u = o.optString("url");
                if (u.isEmpty()) {
                    continue;
                }
                String t = o.optString("title", "").trim();
                String uLow = u.toLowerCase(Locale.ROOT);
                String tLow = t.toLowerCase(Locale.ROOT);
                if (!q.isEmpty() && uLow.contains(q) || (!q.isEmpty() && tLow.contains(q)) || (q.isEmpty())) {
                    // Rows are newest first, so the first hit for a url supplies its title, and
                    // older visits to the same url are skipped.
                    if (dup.contains(u)) {
                        continue;
                    }
                    dup.add(u);
                    String label = t.isEmpty() ? u : t;
                    out.add(new OmnibarSuggestion(u, label));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** At most {@code max} newest rows. */
    public synchronized JSONArray getRowsRecentFirstHead(int max) {
        JSONArray arr = loadRowsJson();
        // A non-positive max returns an empty array.
        if (max <= 0) {
            return new JSONArray();
        }
        if (arr.length() <= max) {
            // When everything fits, the whole parsed array is returned as it is.
            return arr;
        }
        JSONArray out = new JSONArray();
        try {
            // Entries that are not JSON objects are skipped, so the result can be shorter than
            // max.
            for (int i = 0; i < max; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.put(o);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Clears local history. */
    public synchronized void clear() {
        // With the key removed, loadRowsJson returns an empty array until the next write.
        prefs.edit().remove(KEY_ROWS).apply();
    }

    /**
     * Immutable omnibar hit whose fields are never null; toString shows the label, or the url when
     * the label is empty.
     */
    public static final class OmnibarSuggestion {
        public final String url;
        public final String displayTitle;

        OmnibarSuggestion(String url, String displayTitle) {
            this.url = url == null ? "" : url;
            this.displayTitle = displayTitle == null ? "" : displayTitle;
        }

        @Override
        public String toString() {
            return displayTitle.isEmpty() ? url : displayTitle;
        }
    }

    private static String hostLikeLabelFromUrl(@Nullable String u) {
        if (u == null || u.isEmpty()) {
            return "";
        }
        try {
            String h = URI.create(u).getHost();
            if (h != null && !h.isEmpty()) {
                if (h.toLowerCase(Locale.ROOT).startsWith("www.")) {
                    return h.substring(4);
                }
                return h;
            }
        } catch (Exception ignored) {
        }
        return u;
    }

    /**
     * Aggregated result for one url from getTopSitesByVisitCount; a null url or title becomes an
     * empty string.
     */
    public static final class TopSiteCandidate {
        public final String url;
        public final int visits;
        public final long lastVisitMs;
        public final String bestTitle;

        TopSiteCandidate(String url, int visits, long lastVisitMs, String bestTitle) {
            this.url = url == null ? "" : url;
            this.visits = visits;
            this.lastVisitMs = lastVisitMs;
            this.bestTitle = bestTitle == null ? "" : bestTitle;
        }

        /** Short label: page title, else host from URL (no trailing paths). */
        public String shortcutLabelFromTitleOrHost() {
            // Titles over 48 characters become their first 45 characters plus an ellipsis, 46
            // characters in all; without a title, the host label is used.
            if (!bestTitle.isEmpty()) {
                String t = bestTitle.trim();
                if (t.length() > 48) {
                    return t.substring(0, 45) + "…";
                }
                return t;
            }
            return hostLikeLabelFromUrl(url);
        }
    }

    /** Top sites by URL visit counts from local on-device history. */
    public synchronized List<TopSiteCandidate> getTopSitesByVisitCount(int maxScanRows, int topN) {
        // maxScanRows is clamped to 0..MAX_ROWS and topN to 1..512; only the newest maxScanRows
        // rows are counted.
        maxScanRows = Math.min(MAX_ROWS, maxScanRows);
        if (maxScanRows < 0) {
            maxScanRows = 0;
        }
        topN = Math.max(1, Math.min(512, topN));
        JSONArray arr = loadRowsJson();
        int lim = Math.min(arr.length(), maxScanRows);
        HashMap<String, Agg> agg = new HashMap<>();
        try {
            for (int i = 0; i < lim; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                // Counting uses the exact stored url string, so http and https, or different
                // paths, count as separate sites.
                String u = o.optString("url", "");
                if (u.isEmpty()) {
                    continue;
                }
                long t = o.optLong("t", o.optLong("visited_at_ms", 0L));
                String ti = o.optString("title", "").trim();
                // The first sighting starts an Agg at one visit; each later row adds a visit,
                // moves lastVisitedMs only forward, and takes its title when that is strictly
                // longer or the current title is empty.
                Agg a = agg.get(u);
                if (a == null) {
                    a = new Agg(u, ti, t);
                    agg.put(u, a);
                } else {
                    a.visits++;
                    if (t > a.lastVisitedMs) {
                        a.lastVisitedMs = t;
                    }
                    if (!ti.isEmpty() && (a.bestTitle.isEmpty() || ti.length() > a.bestTitle.length())) {
                        a.bestTitle = ti;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        ArrayList<Agg> list = new ArrayList<>(agg.values());
        // Sorts by more visits first, then by the more recent last visit, then by url
        // alphabetically, so that equal entries come out in a fixed order; of two urls with 3
        // visits each, the one visited most recently ranks first.
        list.sort((a, b) -> {
            int c = Integer.compare(b.visits, a.visits);
            if (c != 0) {
                return c;
            }
            c = Long.compare(b.lastVisitedMs, a.lastVisitedMs);
            if (c != 0) {
                return c;
            }
            return a.url.compareTo(b.url);
        });
        List<TopSiteCandidate> out = new ArrayList<>(Math.min(list.size(), topN));
        for (int i = 0; i < list.size() && out.size() < topN; i++) {
            Agg a = list.get(i);
            out.add(
                    new TopSiteCandidate(a.url, a.visits, a.lastVisitedMs, a.bestTitle)
            );
        }
        return out;
    }

    /**
     * Mutable per-url counter used only while getTopSitesByVisitCount aggregates.
     */
    private static final class Agg {
        final String url;
        int visits;
        long lastVisitedMs;
        String bestTitle;

        Agg(String url, String titleOrEmpty, long t) {
            this.url = url;
            this.visits = 1;
            this.lastVisitedMs = t;
            this.bestTitle = titleOrEmpty == null ? "" : titleOrEmpty;
        }
    }

    /** Public entry for {@link #normalizeUrl}. */
    public static String normalizeHttpsUrl(String raw) {
        // Accepts http as well as https, and returns null wherever normalizeUrl does.
        return normalizeUrl(raw);
    }

    /** Omnibar hosts: add {@code https://} when the string has no http(s) scheme (e.g. {@code youtube.com/x}). */
    public static String withHttpsScheme(@Nullable String url) {
        // Null, empty or whitespace-only input returns null; any other input is trimmed.
        if (url == null) {
            return null;
        }
        String t = url.trim();
        if (t.isEmpty()) {
            return null;
        }
        if (t.regionMatches(true, 0, "http://", 0, 7)
                || t.regionMatches(true, 0, "https://", 0, 8)) {
            return t;
        }
        return "https://" + t;
    }

    /**
     * A missing, empty or unparseable stored value gives an empty array, so callers never see a
     * parse error and the next write replaces a corrupt value.
     */
    private JSONArray loadRowsJson() {
        try {
            String s = prefs.getString(KEY_ROWS, "");
            if (s == null || s.isEmpty()) {
                return new JSONArray();
            }
            return new JSONArray(s);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** http/https only; lowercases scheme and host, keeps port, raw path and raw query, drops fragment. */
    @Nullable
    private static String normalizeUrl(String raw) {
        if (raw == null) {
            return null;
        }
        String t = raw.trim();
        // A cheap case-insensitive prefix check rejects other schemes before URI parsing.
        if (!t.regionMatches(true, 0, "http://", 0, 7) && !t.regionMatches(true, 0, "https://", 0, 8)) {
            return null;
        }
        try {
            // URI.create throws on illegal characters such as unescaped spaces, which the catch
            // turns into null.
            URI u = URI.create(t);
            String scheme = u.getScheme() != null ? u.getScheme().toLowerCase(Locale.ROOT) : "";
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return null;
            }
            String host = u.getHost();
            if (host == null || host.isEmpty()) {
                return null;
            }
            host = host.toLowerCase(Locale.ROOT) + (u.getPort() >= 0 ? ":" + u.getPort() : "");
            String path = u.getRawPath() != null ? u.getRawPath() : "";
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            String q = u.getRawQuery();
            StringBuilder sb = new StringBuilder();
            sb.append(scheme).append("://").append(host).append(path);
            if (q != null && !q.isEmpty()) {
                sb.append('?').append(q);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
