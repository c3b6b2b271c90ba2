// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// The engine's default selection/clipboard UI. The stand-in shows none: a clipboard-read request
// is denied unless a subclass answers it, and nothing ever raises one by itself.
package org.mozilla.geckoview;

import android.app.Activity;

public class BasicSelectionActionDelegate implements GeckoSession.SelectionActionDelegate {
    protected final Activity mActivity;

    public BasicSelectionActionDelegate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        mActivity = activity;
    }

    @Override
    public GeckoResult<AllowOrDeny> onShowClipboardPermissionRequest(
            GeckoSession session, GeckoSession.SelectionActionDelegate.ClipboardPermission permission) {
        return GeckoResult.fromValue(AllowOrDeny.DENY);
    }

    @Override
    public void onDismissClipboardPermissionRequest(GeckoSession session) {
        // No UI to take down.
    }
}
