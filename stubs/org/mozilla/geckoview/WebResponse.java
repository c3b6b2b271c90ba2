// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// A response the engine hands to the app instead of showing it (see
// ContentDelegate.onExternalResponse). The stand-in fetches nothing, so only tests or fakes make one.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public class WebResponse {
    public final String uri;
    /** Response headers; never null. */
    public final Map<String, String> headers;
    public final int statusCode;
    /** The body, or null. */
    public final InputStream body;

    public WebResponse(String uri, Map<String, String> headers, int statusCode, InputStream body) {
        this.uri = uri;
        this.headers = headers != null ? headers : Collections.<String, String>emptyMap();
        this.statusCode = statusCode;
        this.body = body;
    }
}
