// Stand-in for the support library's pager adapter (stubs/), with the members that its
// subclasses override and ViewPager calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library, every member is abstract and several take fewer arguments.
 */
public abstract class PagerAdapter {
    /** Starts an update of the pages shown in the container. */
    public abstract void startUpdate(ViewGroup container);

    /** Creates or reattaches the page at the position and returns it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Takes a page away. */
    public abstract void destroyItem(Object object);

    /** Marks the page that the pager shows. */
    public abstract void setPrimaryItem(Object object);

    /** Finishes the update. */
    public abstract void finishUpdate();

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract int getCount();
}
