// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// The engine's default selection/clipboard UI. The stand-in shows none and never raises a
// clipboard request by itself; the interface's defaults answer for it.
package org.mozilla.geckoview;

import android.app.Activity;

public class BasicSelectionActionDelegate implements GeckoSession.SelectionActionDelegate {
    public BasicSelectionActionDelegate(Activity activity) {}
}
