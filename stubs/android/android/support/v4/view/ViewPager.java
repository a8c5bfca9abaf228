package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's ViewPager: shows the adapter's current page, filling the
 * pager; a horizontal swipe or setCurrentItem turns to another page.
 */
public class ViewPager extends FrameLayout {

    /** Stand-in for ViewPager.OnPageChangeListener. */
    public interface f {
        /** The pages are scrolled: position is the page at the left edge, offset its part out. */
        void a(int position, float offset, int offsetPixels);

        /** The page at this position became current. */
        void a(int position);

        /** The scroll state: 0 idle, 1 dragging, 2 settling. */
        void b(int state);
    }

    private final List<f> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private final VelocityTracker velocity = VelocityTracker.obtain();
    private r adapter;
    private int current;
    private Object page;
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    /** Drops the old adapter's page and shows the current page of the new one. */
    public void setAdapter(r adapter) {
        if (page != null) {
            this.adapter.a(this, current, page);
            page = null;
        }
        this.adapter = adapter;
        current = Math.max(0, Math.min(current, adapter.b() - 1));
        if (adapter.b() > 0) {
            page = adapter.a(this, current);
        }
    }

    public r getAdapter() {
        return adapter;
    }

    /** Shows the page at this position (kept for the adapter if none is set yet). */
    public void setCurrentItem(int item) {
        if (adapter == null) {
            current = item;
        } else {
            turnTo(item);
        }
    }

    public int getCurrentItem() {
        return current;
    }

    /** Adds a page listener. */
    public void a(f listener) {
        listeners.add(listener);
    }

    private void turnTo(int position) {
        position = Math.max(0, Math.min(position, adapter.b() - 1));
        if (position == current) {
            return;
        }
        Object old = page;
        page = adapter.a(this, position);
        adapter.a(this, current, old);
        current = position;
        for (f listener : new ArrayList<>(listeners)) {
            listener.a(current);
        }
    }

    private void stateChanged(int state) {
        for (f listener : new ArrayList<>(listeners)) {
            listener.b(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        swipe(event);
        return adapter != null;
    }

    /** Follows a horizontal swipe; true while dragging. */
    private boolean swipe(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocity.clear();
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        }
        velocity.addMovement(event);
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    stateChanged(1);
                }
                if (dragging) {
                    scrolled(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity();
                    dragging = false;
                    if (Math.abs(vx) > minFlingVelocity) {
                        turnTo(vx < 0 ? current + 1 : current - 1);
                    } else if (Math.abs(dx) > getWidth() / 4f) {
                        turnTo(dx < 0 ? current + 1 : current - 1);
                    }
                    stateChanged(0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    stateChanged(0);
                }
                break;
        }
        return dragging;
    }

    /** Tells the listeners how far the pages are dragged, dx pixels from the current one. */
    private void scrolled(float dx) {
        int width = getWidth();
        float scroll = Math.max(0, Math.min(current * width - dx, (adapter.b() - 1) * width));
        int position = (int) (scroll / width);
        int pixels = (int) (scroll - position * width);
        for (f listener : new ArrayList<>(listeners)) {
            listener.a(position, pixels / (float) width, pixels);
        }
    }
}
