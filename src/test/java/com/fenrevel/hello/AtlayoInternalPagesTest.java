package com.fenrevel.hello;

import static com.fenrevel.hello.AtlayoInternalPages.parse;
import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.fenrevel.hello.AtlayoInternalPages.Kind;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtlayoInternalPagesTest {
    private static final String DATA = "data:text/html;charset=utf-8,";
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // The stores are singletons that would keep an earlier test's Context and rows.
        reset(BrowserHistoryStore.class, "sInstance");
        reset(BrowserPasswordStore.class, "sInstance");
        reset(BrowserDownloadStore.class, "instance");
        // KeychainUnlockSession holds static state as well, so it is cleared for the same reason.
        KeychainUnlockSession.clear();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeDownloads() {
        // setUp drops the store reference without closing it, so the download store is closed here
        // after each test.
        BrowserDownloadStore.getInstance(ctx).close();
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The page the browser shows for an atlayo:// URL, decoded from its data URI. */
    private String html(String url) {
        String uri = AtlayoInternalPages.dataUriFor(ctx, parse(url), url);
        assertTrue(uri, uri.startsWith(DATA));
        // Everything after the prefix is percent-encoded, so it is decoded before any text is
        // compared.
        return Uri.decode(uri.substring(DATA.length()));
    }

    @Test
    public void parseKnowsEachKindAndNothingElse() {
        assertEquals(Kind.WELCOME, parse("atlayo://welcome"));
        // The case of the scheme and host, leading spaces and a query string do not change the
        // kind.
        assertEquals(Kind.HISTORY, parse(" ATLAYO://History?page=2"));
        assertEquals(Kind.DOWNLOADS, parse("atlayo://downloads"));
        assertEquals(Kind.SETTINGS, parse("atlayo://settings?homepage=x"));
        assertEquals(Kind.KEYCHAIN, parse("atlayo://keychain?id=1"));
        assertNull(parse("atlayo://elsewhere"));
        // Only the atlayo scheme counts, even when the host names a kind.
        assertNull(parse("https://history/"));
        assertNull(parse(null));
    }

    @Test
    public void pagesShowWhatTheStoresHold() throws Exception {
        BrowserHistoryStore.getInstance(ctx).recordVisit("https://news.example/a?x=1&y=2", "<b>Tom & Jerry</b>");
        BrowserDownloadStore.getInstance(ctx).addDownload("https://files.example/r.pdf", "report.pdf", 1000L);
        BrowserPasswordStore.getInstance(ctx).upsertCredential("https://login.example/", "alice@mail.example", "pw");

        String history = html("atlayo://history");
        // The ampersand in the link and the markup in the title must both arrive escaped, and the
        // raw tag must not appear.
        assertTrue(history, history.contains("href=\"https://news.example/a?x=1&amp;y=2\">&lt;b&gt;Tom &amp; Jerry&lt;/b&gt;"));
        assertFalse(history.contains("<b>Tom"));
        assertTrue(html("atlayo://downloads").contains(">report.pdf<"));
        assertTrue(html("atlayo://keychain").contains("alice@mail.example"));
        assertTrue(html("atlayo://welcome").contains("href=\"https://news.example"));
    }

    @Test
    public void settingsLinkWritesTheProfileOnlyWithThePageToken() {
        // Captures the page's own link for switching to bing, with the whole query string,
        // including the token.
        Matcher m = Pattern.compile("href=\"(atlayo://settings\\?search_engine=bing[^\"]*)\"").matcher(html("atlayo://settings"));
        assertTrue(m.find());
        // The browser strips keychain changes, then builds the page for the URL, which applies it.
        String after = html(AtlayoInternalPages.applyAndStripKeychainMutations(ctx, m.group(1).replace("&amp;", "&")));
        assertEquals("bing", ctx.getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE).getString("search_engine", null));
        // The rebuilt page marks bing as the selected option.
        assertTrue(after.contains("class=\"opt sel\" href=\"atlayo://settings?search_engine=bing"));

        html("atlayo://settings?search_engine=google"); // a web page's link: no token
        // The stored engine is still bing because the link without a token was not applied.
        assertEquals("bing", ctx.getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE).getString("search_engine", null));
    }
}
