/*
 * Horizontal scroll view that passes every scroll offset change on to at most one registered
 * listener.
 */
package jp.selmetia.app.Selmetia0028;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollView2 extends HorizontalScrollView {

    /**
     * Null means no callback is made.
     */
    private HorizontalScrollViewListener scrollViewListener = null;

    public HorizontalScrollView2(Context context) {
        super(context);
    }

    public HorizontalScrollView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener, and passing null stops the callbacks.
     */
    public void setOnScrollViewListener(HorizontalScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, so the listener sees the view with the new offset already
        // applied.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onHorizontalScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public static interface HorizontalScrollViewListener {
        void onHorizontalScrollChanged(HorizontalScrollView2 scrollView,
                               int x, int y, int oldx, int oldy);
    }
}
