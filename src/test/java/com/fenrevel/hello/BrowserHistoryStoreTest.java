/*
 * Tests for BrowserHistoryStore under Robolectric. They cover its two static URL helpers and its
 * row list: recording visits, removing duplicates, the 8000-row limit on both write paths, omnibar
 * suggestions and merging rows from the cloud. setUp reuses the singleton and calls clear(), so
 * each test starts with no rows. The row helper builds cloud-style rows that carry their time as
 * "visited_at_ms", while stored rows read back with the time under "t".
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserHistoryStoreTest {
    private BrowserHistoryStore store;

    @Before
    public void setUp() {
        store = BrowserHistoryStore.getInstance(RuntimeEnvironment.getApplication());
        store.clear();
    }

    private static JSONObject row(String url, String title, long at) throws Exception {
        return new JSONObject().put("url", url).put("title", title).put("visited_at_ms", at);
    }

    @Test
    public void normalizesUrlsAndAddsScheme() {
        // Trims the input, lowercases the scheme and host, and adds "/" when the path is empty.
        assertEquals("https://example.com/", BrowserHistoryStore.normalizeHttpsUrl("  HTTPS://Example.COM "));
        // Path and query keep their case and order; only the fragment is removed. Plain http is
        // accepted.
        assertEquals("http://a.com/P/x?q=1&b=2", BrowserHistoryStore.normalizeHttpsUrl("http://A.com/P/x?q=1&b=2#frag"));
        // A host with a port is accepted and the port is kept.
        assertEquals("http://localhost:8080/app", BrowserHistoryStore.normalizeHttpsUrl("http://localhost:8080/app"));
        // Percent escapes are kept as written, not decoded.
        assertEquals("https://a.com/a%20b/x%3Fy", BrowserHistoryStore.normalizeHttpsUrl("https://a.com/a%20b/x%3Fy"));
        // Null for any scheme other than http or https, for an empty host, for a space in the host
        // and for null input.
        assertNull(BrowserHistoryStore.normalizeHttpsUrl("ftp://a.com/"));
        assertNull(BrowserHistoryStore.normalizeHttpsUrl("javascript:alert(1)"));
        assertNull(BrowserHistoryStore.normalizeHttpsUrl("https:///nohost"));
        assertNull(BrowserHistoryStore.normalizeHttpsUrl("https://a b.com/"));
        assertNull(BrowserHistoryStore.normalizeHttpsUrl(null));

        assertEquals("https://youtube.com/x", BrowserHistoryStore.withHttpsScheme(" youtube.com/x "));
        // Input that already has a scheme is returned unchanged, even in upper case.
        assertEquals("HTTP://a.com", BrowserHistoryStore.withHttpsScheme("HTTP://a.com"));
        // Blank or null input gives null.
        assertNull(BrowserHistoryStore.withHttpsScheme("   "));
        assertNull(BrowserHistoryStore.withHttpsScheme(null));
    }

    @Test
    public void recordVisitPrependsDedupesAndSkipsNonHttp() throws Exception {
        // A non-http visit is skipped and no row is written.
        store.recordVisitAt("about:blank", "x", 1L);
        assertEquals(0, store.getRecentRowCount());
        store.recordVisitAt("https://a.com/x#1", "old", 10L);
        store.recordVisitAt("https://b.com/", "B", 5L);
        store.recordVisitAt("https://A.com/x#2", "new", 10L); // same url+time: replaces, moves to top
        JSONArray rows = store.getRowsRecentFirst();
        assertEquals(2, rows.length());
        assertEquals("https://a.com/x", rows.getJSONObject(0).getString("url"));
        assertEquals("new", rows.getJSONObject(0).getString("title"));
        assertEquals("https://b.com/", rows.getJSONObject(1).getString("url"));
    }

    @Test
    public void rowCapKeepsNewestOnBothWritePaths() throws Exception {
        JSONArray items = new JSONArray();
        // 8001 rows with t running from 1 to 8001, one over the limit.
        for (int i = 1; i <= 8001; i++) items.put(row("https://s" + i + ".com/", "", i));
        store.mergeCloudHistory(items);
        JSONArray rows = store.getRowsRecentFirst();
        // The merge keeps the 8000 newest: t 8001 comes first and t 1 is dropped, so the last row
        // is t 2.
        assertEquals(8000, rows.length());
        assertEquals(8001L, rows.getJSONObject(0).getLong("t"));
        assertEquals(2L, rows.getJSONObject(7999).getLong("t"));

        // A local visit at t 9000 goes to the top and pushes out t 2, leaving t 3 last.
        store.recordVisitAt("https://new.com/", "", 9000L);
        rows = store.getRowsRecentFirst();
        assertEquals(8000, rows.length());
        assertEquals("https://new.com/", rows.getJSONObject(0).getString("url"));
        assertEquals(3L, rows.getJSONObject(7999).getLong("t"));
    }

    @Test
    public void omnibarMatchesUrlOrTitleNewestPerUrl() {
        // The same news URL is visited at t 1 and t 3 with different titles.
        store.recordVisitAt("https://news.example.com/a", "Daily News", 1L);
        store.recordVisitAt("https://example.org/", "", 2L);
        store.recordVisitAt("https://news.example.com/a", "Latest", 3L);
        store.recordVisitAt("https://other.net/news", "Other", 4L);

        // The query is trimmed and matched without regard to case. There is one suggestion per
        // URL, ordered by newest visit: other.net (t 4) before the news page (t 3), which shows
        // its newest title, "Latest".
        List<BrowserHistoryStore.OmnibarSuggestion> s = store.suggestOmnibar(" NEWS ", 10);
        assertEquals(2, s.size());
        assertEquals("https://other.net/news", s.get(0).url);
        assertEquals("Latest", s.get(1).displayTitle);

        // Only the older row's title contains "daily", so the suggestion carries that row's title.
        s = store.suggestOmnibar("daily", 10); // only the older row's title matches
        assertEquals(1, s.size());
        assertEquals("Daily News", s.get(0).displayTitle);

        s = store.suggestOmnibar("org", 10);
        // The example.org row has an empty title, so its URL is shown as the label.
        assertEquals("https://example.org/", s.get(0).displayTitle); // URL is the fallback label

        // An empty query matches every row, here 3 distinct URLs, so a limit of 2 gives 2. A limit
        // of 0 still gives one suggestion.
        assertEquals(2, store.suggestOmnibar("", 2).size());
        assertEquals(1, store.suggestOmnibar("", 0).size());
        assertEquals(0, store.suggestOmnibar("zzz", 10).size());
    }

    @Test
    public void cloudMergeDedupesKeepsBetterTitleAndSortsNewestFirst() throws Exception {
        store.recordVisitAt("https://a.com/", "", 100L);
        store.recordVisitAt("https://b.com/", "Bee", 300L);
        StringBuilder longTitle = new StringBuilder();
        for (int i = 0; i < 600; i++) longTitle.append('x');
        long before = System.currentTimeMillis();
        // In this batch, "A.com/#x" normalizes to the stored a.com row and fills in its empty
        // title. The b.com title is the same length as the stored one, so "Bee" stays. The c.com
        // row has its time under "t" and no title, and is still accepted. The ftp row is dropped.
        // The e.com row has t 0, so it is given the current time, and its 600-character title is
        // cut to 512.
        store.mergeCloudHistory(new JSONArray()
                .put(row("https://A.com/#x", "Alpha", 100L))
                .put(row("https://b.com/", "Bzz", 300L)) // equal length: stored title stays
                .put(new JSONObject().put("url", "https://c.com/").put("t", 200L))
                .put(row("ftp://d.com/", "D", 400L))
                .put(row("https://e.com/", longTitle.toString(), 0L)));

        JSONArray rows = store.getRowsRecentFirst();
        // Four rows sorted by time, newest first: e.com (now), b.com (300), c.com (200), a.com
        // (100).
        assertEquals(4, rows.length());
        assertEquals("https://e.com/", rows.getJSONObject(0).getString("url"));
        assertTrue(rows.getJSONObject(0).getLong("t") >= before);
        assertEquals(512, rows.getJSONObject(0).getString("title").length());
        assertEquals("Bee", rows.getJSONObject(1).getString("title"));
        assertEquals("https://c.com/", rows.getJSONObject(2).getString("url"));
        assertEquals("https://a.com/", rows.getJSONObject(3).getString("url"));
        assertEquals("Alpha", rows.getJSONObject(3).getString("title"));

        // An empty batch changes nothing, and all four rows remain.
        store.mergeCloudHistory(new JSONArray());
        assertEquals(4, store.getRecentRowCount());
    }
}
