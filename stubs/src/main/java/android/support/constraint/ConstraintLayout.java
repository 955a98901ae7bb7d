// Stand-in for the support library's ConstraintLayout (stubs/): a RelativeLayout, which lays out
// the children of the screens that use it as their root.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Unlike the library class, constraint attributes are ignored here.
 */
public class ConstraintLayout extends RelativeLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
