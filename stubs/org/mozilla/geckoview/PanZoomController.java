// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// There is no page content to pan or zoom, so no touch finds anything scrollable.
package org.mozilla.geckoview;

public final class PanZoomController {
    public static final int SCROLLABLE_FLAG_TOP = 1;

    private PanZoomController() {}

    /** How one MotionEvent was handled. */
    public static class InputResultDetail {
        InputResultDetail() {}

        /** SCROLLABLE_FLAG_* bits: none, as nothing scrolls. */
        public int scrollableDirections() {
            return 0;
        }
    }
}
