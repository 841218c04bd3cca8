// A small stand-in for the Android support library's v7 GridLayout, written for this project; it is not the
// real library. It is the framework's android.widget.GridLayout (LayoutParams and spec() are inherited), so
// layouts give it android: attributes (android:columnCount, android:rowCount).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
