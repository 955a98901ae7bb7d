/*
 * Checks the Info screen under Robolectric: its action-bar tabs and fragment pager, the starting
 * tab chosen by an extra, the back button's result and the privacy link. Pages are looked up by
 * the same tag the pager adapter builds from the pager's id and position. A page counts as shown
 * only when it is attached and its view sits inside the pager. Swipes are built from down, move
 * and up events so the test can check that the pager and the tabs follow each other.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /** Starts Info the way MainMenu's ? button does, with any extra status. */
    private Info open(Integer status) {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.qmButton).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // A null status leaves the intent exactly as MainMenu built it.
        if (status != null) {
            intent.putExtra("status", status);
        }
        return Robolectric.buildActivity(Info.class, intent).setup().get();
    }

    /** The fragment that the pager holds for a position, by the adapter's tag. */
    private static Fragment page(Info info, int position) {
        return info.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static boolean shown(Info info, int position) {
        Fragment page = page(info, position);
        // A page the manager keeps but has detached, or one whose view sits outside the pager,
        // does not count as shown.
        return page != null && !page.isDetached() && page.getView() != null && page.getView().getParent() == info.findViewById(R.id.pager);
    }

    private static void swipe(View pager, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // All three events share one down time, with move and up 50 and 100 ms later. A leftward
        // drag from 300 to 50 moves to the next page and the reverse drag goes back, as the tabs
        // test checks.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void tabsAndPagerFollowEachOther() {
        Info info = open(null);
        ActionBar bar = info.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        String[] titles = {"Privacy Policy", "General Info", "Wave Generator", "Wave Info"};
        assertEquals(titles.length, bar.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText());
        }
        assertTrue(shown(info, 0));
        assertTrue(page(info, 0) instanceof PrivacyPolicyFragment);

        // Selecting a tab switches the pager, and the page left behind is detached, so it no
        // longer counts as shown.
        bar.setSelectedNavigationItem(2);
        assertTrue(shown(info, 2));
        assertTrue(page(info, 2) instanceof GeneratorInfoFragment);
        assertFalse(shown(info, 0));

        View pager = info.findViewById(R.id.pager);
        swipe(pager, 300, 50);
        assertEquals(3, bar.getSelectedNavigationIndex());
        assertTrue(page(info, 3) instanceof BinauralInfoFragment);
        assertTrue(shown(info, 3));
        swipe(pager, 50, 300);
        assertEquals(2, bar.getSelectedNavigationIndex());
        assertTrue(shown(info, 2));
    }

    @Test
    public void statusOneOpensTheSecondTab() {
        // Status 1 selects index 1, the second tab, instead of the first.
        Info info = open(1);
        assertEquals(1, info.getActionBar().getSelectedNavigationIndex());
        assertTrue(shown(info, 1));
        assertTrue(page(info, 1) instanceof GeneralInfoFragment);
    }

    @Test
    public void backFinishesWithStatus() {
        Info info = open(null);
        info.findViewById(R.id.backButton).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("Status", false));
    }

    @Test
    public void privacyButtonOpensThePolicyOrSaysTheSiteIsNotAvailable() {
        Info info = open(null);
        info.findViewById(R.id.privacyButton).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://policies.example/app/android-Brain-Wave-Therapy-Pro-Binaural#seventh"), link.getData());
        // The masked check passes when every expected flag bit is set, whatever other flags the
        // intent carries.
        assertEquals(1208483840, link.getFlags() & 1208483840);

        // With activity checking on, nothing resolves the view intent, so the click takes its
        // failure path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        info.findViewById(R.id.privacyButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Site not available right now!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageMetAgainIsReattachedNotAddedTwice() {
        Info info = open(null);
        Fragment first = page(info, 0);
        info.getActionBar().setSelectedNavigationItem(1);
        info.getActionBar().setSelectedNavigationItem(0);
        // assertSame proves that the tag lookup reattached the first fragment instead of getItem
        // creating another.
        assertSame(first, page(info, 0));
        assertTrue(shown(info, 0));
        // Page 1 is detached and kept for its tag; page 0 stands once among the added pages.
        assertTrue(page(info, 1).isDetached());
        assertEquals(1, info.getFragmentManager().getFragments().size());
    }

    @Test
    public void aContainerWithoutAnIdIsRefused() {
        Info info = open(null);
        try {
            // A FrameLayout made in code has no id, so startUpdate must throw before any tag could
            // be built from it.
            new TabsPagerAdapter(info.getFragmentManager()).startUpdate(new FrameLayout(info));
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
