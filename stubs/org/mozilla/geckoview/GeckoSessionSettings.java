// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// Per-session settings: accepted and dropped (no tracking protection to turn on).
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    GeckoSessionSettings() {}

    public void setUseTrackingProtection(boolean value) {}
}
