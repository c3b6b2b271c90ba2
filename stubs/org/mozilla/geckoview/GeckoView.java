// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// The view shows a session but renders no page: it is an ordinary FrameLayout that draws
// nothing of its own. Touches go to the session's PanZoomController.
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
        init();
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
    }

    /** Shows this session, replacing any shown before (the old one is left as it is). */
    public void setSession(GeckoSession session) {
        this.session = session;
        invalidate();
    }

    public GeckoSession getSession() {
        return session;
    }

    /** Stops showing the session and returns it (null when none was shown). */
    public GeckoSession releaseSession() {
        GeckoSession old = session;
        session = null;
        invalidate();
        return old;
    }

    /**
     * A bitmap of what the view shows, ARGB_8888 at the view's size (1x1 when it has no size),
     * drawn later on the main looper: white, with the view drawn over it. Fails when no session is
     * shown at the call.
     */
    public GeckoResult<Bitmap> capturePixels() {
        if (session == null) {
            return GeckoResult.fromException(new IllegalStateException("no session to capture"));
        }
        final GeckoResult<Bitmap> result = new GeckoResult<>();
        GeckoResult.postToMain(() -> {
            try {
                int w = getWidth();
                int h = getHeight();
                Bitmap bmp;
                if (w <= 0 || h <= 0) {
                    bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    bmp.eraseColor(Color.WHITE);
                } else {
                    bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bmp.eraseColor(Color.WHITE);
                    draw(new Canvas(bmp));
                }
                result.complete(bmp);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    /**
     * Sends the touch to the shown session's PanZoomController and reports how it was handled.
     * Subclasses that want the detail override onTouchEvent and call this instead of super.
     * The event is passed on at once; copy it (MotionEvent.obtain) to keep it for the result.
     */
    public GeckoResult<PanZoomController.InputResultDetail> onTouchEventForDetailResult(MotionEvent event) {
        GeckoSession s = session;
        if (s == null) {
            return GeckoResult.fromValue(PanZoomController.unhandled());
        }
        return s.getPanZoomController().onTouchEventForDetailResult(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GeckoSession s = session;
        if (s == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            requestFocus();
        }
        s.getPanZoomController().onTouchEvent(event);
        return true;
    }
}
