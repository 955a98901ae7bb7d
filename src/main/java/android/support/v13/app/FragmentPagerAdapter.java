/*
 * Backs a pager with fragments held by a FragmentManager and batches each round of page changes
 * into one transaction. The pager calls startUpdate first. It then calls instantiateItem,
 * destroyItem and setPrimaryItem as pages come and go, and last finishUpdate, which commits and
 * runs the batched work. The open transaction and the current primary fragment are the state these
 * calls share. Pages are found again by a tag built from the container id and position, so getItem
 * creates a page's fragment only the first time its position is seen.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter that keeps one Fragment per page, attaching it when the page is
 * instantiated and detaching it when the page is destroyed.
 */
@Deprecated
public abstract class FragmentPagerAdapter extends PagerAdapter {
    /**
     * Every transaction and every tag lookup goes through this manager.
     */
    private final FragmentManager mFragmentManager;
    /**
     * mCurTransaction is the pending transaction. It is opened lazily by instantiateItem or
     * destroyItem and committed and cleared in finishUpdate(). mCurrentPrimaryItem is the page
     * currently marked primary.
     */
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    /**
     * Constructor.
     *
     * @param fragMan The {@link FragmentManager} this adapter will use.
     */
    @Deprecated
    public FragmentPagerAdapter(FragmentManager fragMan) {
        this.mFragmentManager = fragMan;
    }

    /**
     * The tag ties a fragment to its container and position. Container id 7 and position 3 give
     * "android:switcher:7:3".
     */
    private static String makeFragmentName(int parentId, long id) {
        return "android:switcher:" + parentId + ":" + id;
    }

    @Deprecated
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Opened on the first change of an update round and reused for the rest of it, so all
        // attaches, adds and detaches commit together in finishUpdate.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // The item id is just the position, so the tag depends only on the index and a page's
        // fragment stays tied to that index.
        long itemId = position;

        // Get fragment from manager if already created, otherwise create a
        // new one and attach it to the transaction
        String tag = makeFragmentName(container.getId(), itemId);
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            // Reached only when no fragment carries the tag, so getItem is expected to return a
            // fresh fragment each time it is called.
            fragment = getItem(position);
            // The tag matches the lookup above, so the next call for this position reattaches
            // instead of adding a duplicate.
            mCurTransaction.add(container.getId(), fragment,
                    makeFragmentName(container.getId(), itemId));
        }

        // New or reattached pages start with menu and hint off unless already primary.
        // setPrimaryItem turns them on.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            FragmentCompat.setUserVisibleHint(fragment, false);
        }

        return fragment;
    }

    @Deprecated
    @Override
    public final void finishUpdate() {
        if (mCurTransaction != null) {
            // Allowing state loss avoids an exception after state is saved. The field is cleared
            // so the next call opens a new transaction, and executing runs the commit right away.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Deprecated
    @Override
    public final void startUpdate(ViewGroup container) {
        // Tags embed the container id, so a container without one cannot be used.
        if (container.getId() == ViewGroup.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Deprecated
    @Override
    public final void destroyItem(Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach keeps the fragment in the manager, so the tag lookup finds it next time.
        mCurTransaction.detach((Fragment) object);
    }

    @Deprecated
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // A page matches a view only when that view is the fragment's own root view.
        return ((Fragment) object).getView() == view;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Deprecated
    public abstract Fragment getItem(int position);

    @Deprecated
    @Override
    public final void setPrimaryItem(Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only on a change: it hides the old primary and shows the new one. Null clears the
        // primary.
        if (fragment != mCurrentPrimaryItem) {
            // The old primary is hidden before the new one is shown, so at most one page has its
            // menu and hint on at any time.
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                FragmentCompat.setUserVisibleHint(mCurrentPrimaryItem, false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                FragmentCompat.setUserVisibleHint(fragment, true);
            }
            // Recording the fragment lets instantiateItem skip hiding a page that is still primary
            // when it is reattached.
            mCurrentPrimaryItem = fragment;
        }
    }
}
