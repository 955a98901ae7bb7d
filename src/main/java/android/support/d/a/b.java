package android.support.d.a;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.n;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter that keeps one Fragment per page, attaching it when the page is
 * instantiated and detaching it when the page is destroyed.
 */
@Deprecated
public abstract class b extends n {
    private final FragmentManager a_5;
    /**
     * b is the pending transaction. It is opened lazily by instantiate or destroy and committed
     * and cleared in a(). c is the page currently marked primary.
     */
    private FragmentTransaction b = null;
    private Fragment c = null;

    /**
     * Constructor.
     *
     * @param fragMan The {@link FragmentManager} this adapter will use.
     */
    @Deprecated
    public b(FragmentManager fragMan) {
        this.a_5 = fragMan;
    }

    /**
     * The tag ties a fragment to its container and position. Container id 7 and position 3 give
     * "android:switcher:7:3".
     */
    private static String a(int parentId, long id) {
        return "android:switcher:" + parentId + ":" + id;
    }

    @Deprecated
    @Override
    public final Object a(ViewGroup container, int position) {
        if (b == null) {
            b = a_5.beginTransaction();
        }

        long itemId = position;

        // Get fragment from manager if already created, otherwise create a
        // new one and attach it to the transaction
        String tag = a(container.getId(), itemId);
        Fragment fragment = a_5.findFragmentByTag(tag);
        if (fragment != null) {
            b.attach(fragment);
        } else {
            fragment = a(position);
            // The tag matches the lookup above, so the next call for this position reattaches
            // instead of adding a duplicate.
            b.add(container.getId(), fragment, a(container.getId(), itemId));
        }

        // New or reattached pages start with menu and hint off unless already primary. b(Object)
        // turns them on.
        if (fragment != c) {
            fragment.setMenuVisibility(false);
            a.a(fragment, false);
        }

        return fragment;
    }

    @Deprecated
    @Override
    public final void a() {
        if (b != null) {
            // Allowing state loss avoids an exception after state is saved. The field is cleared
            // so the next call opens a new transaction, and executing runs the commit right away.
            b.commitAllowingStateLoss();
            b = null;
            a_5.executePendingTransactions();
        }
    }

    @Deprecated
    @Override
    public final void a(ViewGroup container) {
        // Tags embed the container id, so a container without one cannot be used.
        if (container.getId() == ViewGroup.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Deprecated
    @Override
    public final void a(Object object) {
        if (b == null) {
            b = a_5.beginTransaction();
        }
        // Detach keeps the fragment in the manager, so the tag lookup finds it next time.
        b.detach((Fragment) object);
    }

    @Deprecated
    @Override
    public final boolean a(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Deprecated
    public abstract Fragment a(int position);

    @Deprecated
    @Override
    public final void b(Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only on a change: it hides the old primary and shows the new one. Null clears the
        // primary.
        if (fragment != c) {
            if (c != null) {
                c.setMenuVisibility(false);
                a.a(c, false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                a.a(fragment, true);
            }
            c = fragment;
        }
    }
}
