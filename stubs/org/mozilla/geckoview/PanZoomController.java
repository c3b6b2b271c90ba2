// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// There is no page content to pan or zoom, so every touch comes back UNHANDLED with nothing
// scrollable; the result is still delivered asynchronously on the main looper.
package org.mozilla.geckoview;

import android.view.MotionEvent;

public final class PanZoomController {
    public static final int INPUT_RESULT_UNHANDLED = 0;
    public static final int INPUT_RESULT_HANDLED = 1;
    public static final int INPUT_RESULT_HANDLED_CONTENT = 2;
    public static final int INPUT_RESULT_IGNORED = 3;

    public static final int SCROLLABLE_FLAG_NONE = 0;
    public static final int SCROLLABLE_FLAG_TOP = 1;
    public static final int SCROLLABLE_FLAG_RIGHT = 2;
    public static final int SCROLLABLE_FLAG_BOTTOM = 4;
    public static final int SCROLLABLE_FLAG_LEFT = 8;

    public static final int OVERSCROLL_FLAG_NONE = 0;
    public static final int OVERSCROLL_FLAG_HORIZONTAL = 1;
    public static final int OVERSCROLL_FLAG_VERTICAL = 2;

    /** How one MotionEvent was handled. */
    public static class InputResultDetail {
        private final int handledResult;
        private final int scrollableDirections;
        private final int overscrollDirections;

        /** Public in the stand-in so tests can make one. */
        public InputResultDetail(int handledResult, int scrollableDirections, int overscrollDirections) {
            this.handledResult = handledResult;
            this.scrollableDirections = scrollableDirections;
            this.overscrollDirections = overscrollDirections;
        }

        public int handledResult() {
            return handledResult;
        }

        public int scrollableDirections() {
            return scrollableDirections;
        }

        public int overscrollDirections() {
            return overscrollDirections;
        }

        @Override
        public String toString() {
            return "InputResultDetail{handled=" + handledResult + ", scrollable=" + scrollableDirections
                    + ", overscroll=" + overscrollDirections + "}";
        }
    }

    private final GeckoSession session;

    PanZoomController(GeckoSession session) {
        this.session = session;
    }

    /** Feeds a touch to the (absent) page. */
    public void onTouchEvent(MotionEvent event) {
        // Nothing to pan: no page content.
    }

    /** Feeds a touch and reports how it was handled (main looper, later). */
    public GeckoResult<InputResultDetail> onTouchEventForDetailResult(MotionEvent event) {
        onTouchEvent(event);
        return GeckoResult.fromValue(unhandled());
    }

    static InputResultDetail unhandled() {
        return new InputResultDetail(INPUT_RESULT_UNHANDLED, SCROLLABLE_FLAG_NONE, OVERSCROLL_FLAG_NONE);
    }
}
