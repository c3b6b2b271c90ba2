// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// Per-session settings: stored only.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    private boolean useTrackingProtection;

    public GeckoSessionSettings() {}

    public void setUseTrackingProtection(boolean value) {
        useTrackingProtection = value;
    }

    public boolean getUseTrackingProtection() {
        return useTrackingProtection;
    }
}
