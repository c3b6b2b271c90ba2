// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// The view shows a session but renders no page: it is an ordinary FrameLayout that draws
// nothing of its own.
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
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows this session, replacing any shown before (the old one is left as it is). */
    public void setSession(GeckoSession session) {
        this.session = session;
        invalidate();
    }

    public GeckoSession getSession() {
        return session;
    }

    /**
     * A bitmap of what the view shows, ARGB_8888 at the view's size (1x1 when it has no size),
     * drawn later on the main looper: white, with the view drawn over it.
     */
    public GeckoResult<Bitmap> capturePixels() {
        final GeckoResult<Bitmap> result = new GeckoResult<>();
        GeckoResult.postToMain(() -> {
            try {
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                        Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.WHITE);
                draw(new Canvas(bmp));
                result.complete(bmp);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    /** Reports how the touch was handled (main looper, later): there is no page to pan. */
    public GeckoResult<PanZoomController.InputResultDetail> onTouchEventForDetailResult(MotionEvent event) {
        return GeckoResult.fromValue(new PanZoomController.InputResultDetail());
    }
}
