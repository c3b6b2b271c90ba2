// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// Installs nothing: ensureBuiltIn hands back one WebExtension object per id.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
    private final Map<String, WebExtension> builtIns = new HashMap<>();

    WebExtensionController() {}

    /** Completes (on the main looper) with the extension of that id; the same object each time. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension ext;
        synchronized (builtIns) {
            ext = builtIns.get(id);
            if (ext == null) {
                ext = new WebExtension(id);
                builtIns.put(id, ext);
            }
        }
        return GeckoResult.fromValue(ext);
    }
}
