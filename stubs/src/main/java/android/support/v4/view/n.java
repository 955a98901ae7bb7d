// Stand-in for the support library's pager adapter (stubs/), with the members that its
// subclasses override and ViewPager calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class n {
    /** Starts an update of the pages shown in the container. */
    public abstract void a(ViewGroup container);

    /** Creates or reattaches the page at the position and returns it. */
    public abstract Object a(ViewGroup container, int position);

    /** Takes a page away. */
    public abstract void a(Object object);

    /** Marks the page that the pager shows. */
    public abstract void b(Object object);

    /** Finishes the update. */
    public abstract void a();

    public abstract boolean a(View view, Object object);

    /** The page count. */
    public abstract int b();
}
