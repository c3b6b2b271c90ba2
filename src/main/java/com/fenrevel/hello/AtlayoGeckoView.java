package com.fenrevel.hello;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.PanZoomController;

/**
 * The browser's GeckoView. It reports, for each touch, how the page handled it (the pan-zoom detail),
 * so that pull-to-refresh starts only when the page itself can't scroll up.
 */
public class AtlayoGeckoView extends GeckoView {

    public interface PanZoomDetailListener {
        void onPanZoomDetail(PanZoomController.InputResultDetail detail, MotionEvent event);
    }

    private PanZoomDetailListener panZoomDetailListener;

    public AtlayoGeckoView(Context context) {
        super(context);
    }

    public AtlayoGeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanZoomDetailListener(PanZoomDetailListener listener) {
        panZoomDetailListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PanZoomDetailListener listener = panZoomDetailListener;
        if (listener == null || getSession() == null) {
            return super.onTouchEvent(event);
        }
        // The detail arrives later, so the listener gets its own copy of the event.
        MotionEvent copy = MotionEvent.obtain(event);
        onTouchEventForDetailResult(event).accept(detail -> {
            listener.onPanZoomDetail(detail, copy);
            copy.recycle();
        });
        return true;
    }
}
