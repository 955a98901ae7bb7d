// Stand-in for the support library's ViewPager (stubs/): a container that shows one page of its
// adapter at a time, turns to another page on setCurrentItem or on a horizontal swipe, and tells
// its listener which page it turned to.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    public static class SimpleOnPageChangeListener {
        public void onPageSelected(int position) {
        }
    }

    private PagerAdapter adapter;
    private SimpleOnPageChangeListener listener;
    private Object page;
    private int current;
    private float downX;
    private final int touchSlop;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        page = null;
        show(0);
    }

    public void setOnPageChangeListener(SimpleOnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int position) {
        // Out-of-range positions are ignored here, while the library clamps them to the first or
        // last page.
        if (adapter == null || position == current || position < 0 || position >= adapter.getCount()) {
            return;
        }
        show(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    /**
     * Only one page lives at a time here; the library also keeps neighbouring pages instantiated.
     */
    private void show(int position) {
        adapter.startUpdate(this);
        if (page != null) {
            adapter.destroyItem(page);
        }
        page = adapter.instantiateItem(this, position);
        adapter.setPrimaryItem(page);
        adapter.finishUpdate();
        current = position;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > touchSlop) {
            setCurrentItem(event.getX() < downX ? current + 1 : current - 1);
        }
        return true;
    }
}
