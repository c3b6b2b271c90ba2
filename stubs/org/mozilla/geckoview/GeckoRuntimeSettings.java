// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// Runtime settings: stored only; nothing reads the config file or enterprise roots.
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    public static final int COLOR_SCHEME_SYSTEM = -1;
    public static final int COLOR_SCHEME_LIGHT = 0;
    public static final int COLOR_SCHEME_DARK = 1;

    private boolean enterpriseRootsEnabled;
    private String configFilePath;
    private int preferredColorScheme = COLOR_SCHEME_SYSTEM;

    public GeckoRuntimeSettings() {}

    public static final class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder() {}

        public Builder enterpriseRootsEnabled(boolean enabled) {
            settings.enterpriseRootsEnabled = enabled;
            return this;
        }

        public Builder configFilePath(String path) {
            settings.configFilePath = path;
            return this;
        }

        public Builder preferredColorScheme(int scheme) {
            settings.setPreferredColorScheme(scheme);
            return this;
        }

        public GeckoRuntimeSettings build() {
            GeckoRuntimeSettings out = new GeckoRuntimeSettings();
            out.enterpriseRootsEnabled = settings.enterpriseRootsEnabled;
            out.configFilePath = settings.configFilePath;
            out.preferredColorScheme = settings.preferredColorScheme;
            return out;
        }
    }

    public boolean getEnterpriseRootsEnabled() {
        return enterpriseRootsEnabled;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public int getPreferredColorScheme() {
        return preferredColorScheme;
    }

    public GeckoRuntimeSettings setPreferredColorScheme(int scheme) {
        if (scheme != COLOR_SCHEME_SYSTEM && scheme != COLOR_SCHEME_LIGHT && scheme != COLOR_SCHEME_DARK) {
            throw new IllegalArgumentException("unknown color scheme " + scheme);
        }
        preferredColorScheme = scheme;
        return this;
    }
}
