/*
 * Gives every instance the ListView2 style by wrapping the context before the ListView superclass
 * reads its XML attributes.
 */
package jp.selmetia.app.Selmetia0028;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

public class ListView2 extends ListView {

    public ListView2(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ListView2), attrs);
    }

}
