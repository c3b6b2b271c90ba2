/*
 * Shows a small per-host favicon in a tab's ImageView, fetching it from a remote favicon service
 * when it is not already cached. load turns the page URL into a lowercase host with
 * hostKeyFromPageUrl, draws a cached bitmap at once or a globe placeholder, then fetches on a
 * two-thread pool, caches the result and posts it back to the UI thread. A request number stored
 * as a view tag makes sure only the newest request for a view changes its image.
 * getCachedBitmapForPageUrl and seedCacheForPageUrl use the same host-keyed cache, and fetches go
 * through a loopback HTTP proxy once setGeckoHttpProxyPort has been given a positive port.
 */
package com.fenrevel.hello;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downscales remote favicons (Google s2) for tab icons. Cached by host.
 * Downloads use a local HTTP proxy when Gecko exposes one.
 */
public final class TabFaviconLoader {

    /**
     * LruCache's default sizeOf counts entries, so this holds at most 96 host bitmaps, not 96
     * bytes or kilobytes.
     */
    private static final int CACHE_MAX = 96;
    /**
     * Two worker threads, so at most two downloads run at once and any further fetches wait in the
     * pool's queue.
     */
    private static final Executor EXEC = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(CACHE_MAX);
    /**
     * Source of per-view request numbers; each load that has to fetch takes a new, larger value.
     */
    private static final AtomicInteger REQ = new AtomicInteger();

    /**
     * Volatile so worker threads see a port set from another thread; 0 means connect directly
     * without a proxy.
     */
    private static volatile int sGeckoHttpProxyPort;

    private TabFaviconLoader() {}

    public static void setGeckoHttpProxyPort(int port) {
        // Negative ports are clamped to 0, which turns the proxy off.
        sGeckoHttpProxyPort = Math.max(0, port);
    }

    /** Returns lowercase host for favicon lookup, or null for welcome / invalid. */
    public static String hostKeyFromPageUrl(String pageUrl) {
        if (pageUrl == null) {
            return null;
        }
        // Trimmed first so leading spaces don't fail the scheme check below.
        String u = pageUrl.trim();
        if (!u.regionMatches(true, 0, "http://", 0, 7)
                && !u.regionMatches(true, 0, "https://", 0, 8)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(u);
            String h = uri.getHost();
            if (h == null || h.isEmpty()) {
                return null;
            }
            return h.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    /** Cached favicon for this URL's host, if any. */
    public static Bitmap getCachedBitmapForPageUrl(String pageUrl) {
        String host = hostKeyFromPageUrl(pageUrl);
        if (host == null) {
            return null;
        }
        Bitmap bm = CACHE.get(host);
        // A recycled bitmap can't be drawn, so it counts as a miss; it is left in the cache.
        if (bm == null || bm.isRecycled()) {
            return null;
        }
        return bm;
    }

    /**
     * Pre-warm the in-memory cache so that {@link #load} can draw the icon right away.
     */
    public static void seedCacheForPageUrl(String pageUrl, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        String host = hostKeyFromPageUrl(pageUrl);
        if (host == null) {
            return;
        }
        // Replaces whatever bitmap was already cached for the same host.
        CACHE.put(host, bitmap);
    }

    public static void load(Activity activity,
                              ImageView icon,
                              String pageUrl) {
        // Nothing to draw into, or the activity is closing, so no fetch is started.
        if (icon == null || activity == null || activity.isFinishing()) {
            return;
        }
        final String host = hostKeyFromPageUrl(pageUrl);
        if (host == null) {
            // Pages without an http(s) host always show the globe and never trigger a network
            // request.
            icon.setImageResource(R.drawable.ic_tab_globe);
            return;
        }

        Bitmap cached = CACHE.get(host);
        if (cached != null && !cached.isRecycled()) {
            icon.setImageBitmap(cached);
            return;
        }

        // The placeholder is drawn before fetching so a reused view does not keep showing the
        // previous page's icon.
        icon.setImageResource(R.drawable.ic_tab_globe);
        final int req = REQ.incrementAndGet();
        // Tagging the view with this request's number lets a later load on the same view supersede
        // this one.
        icon.setTag(R.id.tag_favicon_req, req);

        // Two loads for the same uncached host each fetch separately; the cache keeps whichever
        // result is put last.
        EXEC.execute(() -> {
            Bitmap result = fetchForHost(host);
            if (result != null) {
                // Failed fetches are not cached, so a later load for the host tries the network
                // again.
                CACHE.put(host, result);
            }
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) {
                    return;
                }
                Object tag = icon.getTag(R.id.tag_favicon_req);
                // Example: the view was tagged 5, then rebound and tagged 6; when request 5
                // finishes it sees 6 here and leaves the view alone.
                if (!(tag instanceof Integer) || (int) tag != req) {
                    return;
                }
                if (result != null && !result.isRecycled()) {
                    icon.setImageBitmap(result);
                } else {
                    icon.setImageResource(R.drawable.ic_tab_globe);
                }
            });
        });
    }

    /**
     * Runs on a worker thread; any failure (connection, HTTP error status, undecodable data) ends
     * in null.
     */
    private static Bitmap fetchForHost(String host) {
        final int targetPx = 64;
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            // The host is URL-encoded because it is sent as the domain query parameter.
            String enc = URLEncoder.encode(host, StandardCharsets.UTF_8.name());
            URL url = new URL("https://www.google.com/s2/favicons?sz=" + targetPx + "&domain=" + enc);
            int port = sGeckoHttpProxyPort;
            if (port > 0) {
                // HTTP proxy on the loopback address at the configured port.
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setInstanceFollowRedirects(true);
            in = conn.getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(in);
            if (bm == null) {
                return null;
            }
            int w = bm.getWidth();
            int h = bm.getHeight();
            // Only larger images are shrunk, with aspect ratio kept; e.g. 128x96 gives scale 0.5
            // and becomes 64x48, while a 32x32 icon is returned unchanged and never enlarged.
            if (w > targetPx || h > targetPx) {
                float scale = targetPx / (float) Math.max(w, h);
                int nw = Math.max(1, Math.round(w * scale));
                int nh = Math.max(1, Math.round(h * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bm, nw, nh, true);
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (scaled != bm) {
                    bm.recycle();
                }
                return scaled;
            }
            return bm;
        } catch (Exception ignored) {
            return null;
        } finally {
            // The stream is closed before the connection is disconnected, and a close failure does
            // not stop the disconnect.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {}
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
