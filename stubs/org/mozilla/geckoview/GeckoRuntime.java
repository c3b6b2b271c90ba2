// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// The runtime holds settings and the extension controller; it starts no engine.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final Context context;
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController = new WebExtensionController();

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = settings != null ? settings : new GeckoRuntimeSettings();
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return new GeckoRuntime(context, settings);
    }

    public static GeckoRuntime create(Context context) {
        return create(context, new GeckoRuntimeSettings());
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    Context getContext() {
        return context;
    }
}
