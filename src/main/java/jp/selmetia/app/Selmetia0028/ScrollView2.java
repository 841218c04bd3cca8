/*
 * Reports every scroll position change of this scroll view to one optional listener, passing the
 * view itself plus the new and previous x and y offsets. Setting a listener replaces the earlier
 * one, and setting null turns reporting off.
 */
package jp.selmetia.app.Selmetia0028;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollView2 extends ScrollView {
    public interface ScrollViewListener {
        void onScrollChanged(ScrollView2 scrollView, int xScroll, int yScroll, int xOld, int yOld);
    }

    private ScrollViewListener scrollViewListener;

    public ScrollView2(Context context) {
        super(context);
        scrollViewListener = null;
    }

    public ScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollViewListener = null;
    }

    public ScrollView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollViewListener = null;
    }

    public void setOnScrollViewListener(ScrollViewListener scrollViewListener){
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int xScroll, int yScroll, int xOld, int yOld) {
        // Base handling runs before the listener is told, and when no listener is set the change
        // is simply not reported.
        super.onScrollChanged(xScroll, yScroll, xOld, yOld);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, xScroll, yScroll, xOld, yOld);
        }
    }
}
