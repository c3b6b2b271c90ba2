// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// Runtime settings: accepted and dropped, as there is no engine to apply them to.
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    private GeckoRuntimeSettings() {}

    public static final class Builder {
        public Builder enterpriseRootsEnabled(boolean enabled) {
            return this;
        }

        public Builder configFilePath(String path) {
            return this;
        }

        public Builder preferredColorScheme(int scheme) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }

    public GeckoRuntimeSettings setPreferredColorScheme(int scheme) {
        return this;
    }
}
