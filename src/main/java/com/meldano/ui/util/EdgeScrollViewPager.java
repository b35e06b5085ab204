package com.meldano.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

/**
 * A viewPager helper that makes it possible to swipe the screen from the edges of a webview
 */
public class EdgeScrollViewPager extends ViewPager {

    /**
     * the edge where the scroll in the webview should not continue and the screen should move
     */
    private static final int SCROLL_EDGE_MARGIN = 10;

    public EdgeScrollViewPager(Context context) {
        super(context);
    }

    public EdgeScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param v       the view to check
     * @param checkV  whether the view itself should be checked, or just its children
     * @param dx      the delta scrolled in pixels
     * @param x       x coordinate of the active touch point
     * @param y       y coordinate of the active touch point
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true tells the pager the child takes the drag, so no page swipe starts.
        if (v instanceof WebView) {
            WebView webView = (WebView)v;

            int widthOfView = webView.getWidth();
            // The margin is in raw pixels, not dp. With a width of 1080, x from 11 to 1069 stays
            // in the web view; nearer either edge the default check decides. The direction dx is
            // not considered.
            if (x > SCROLL_EDGE_MARGIN && x < (widthOfView - SCROLL_EDGE_MARGIN)) {
                return true;
            }
        }

        return super.canScroll(v, checkV, dx, x, y);
    }
}
