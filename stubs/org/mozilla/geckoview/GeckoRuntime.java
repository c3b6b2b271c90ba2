// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// The runtime holds settings and the extension controller; it starts no engine.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController = new WebExtensionController();

    private GeckoRuntime(GeckoRuntimeSettings settings) {
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings);
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
