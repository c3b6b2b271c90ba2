// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// A response the engine hands to the app instead of showing it (see
// ContentDelegate.onExternalResponse). The stand-in fetches nothing, so it never makes one.
package org.mozilla.geckoview;

import java.util.Map;

public class WebResponse {
    public final String uri;
    public final Map<String, String> headers;

    WebResponse(String uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }
}
