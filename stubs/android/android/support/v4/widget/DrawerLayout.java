package android.support.v4.widget;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout: a FrameLayout whose NavigationView child is
 * the start-side drawer, hidden until the drawer toggle or a drag from the start edge opens it.
 */
public class DrawerLayout extends FrameLayout {

    /** Told when the drawer opens or closes (the drawer toggle). */
    public interface DrawerListener {
        void onDrawerOpened();

        void onDrawerClosed();
    }

    private final int touchSlop;
    private final float edgeSize;
    private View drawer;
    private DrawerListener listener;
    private boolean fromEdge;
    private float downX;
    private float downY;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeSize = 20 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof NavigationView) {
                drawer = getChildAt(i);
            }
        }
        drawer.setVisibility(GONE);
        // Raised over its siblings (content, buttons) for drawing and for touches.
        drawer.setElevation(16 * getResources().getDisplayMetrics().density);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** Opens the drawer; public for the drawer toggle in android.support.v7.app. */
    public void openDrawer() {
        if (!g(Gravity.START)) {
            drawer.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onDrawerOpened();
            }
        }
    }

    /** Closes the drawer (its only drawer is the start one, whatever the gravity). */
    public void f(int gravity) {
        if (g(gravity)) {
            drawer.setVisibility(GONE);
            if (listener != null) {
                listener.onDrawerClosed();
            }
        }
    }

    /** Whether the drawer is open (its only drawer is the start one, whatever the gravity). */
    public boolean g(int gravity) {
        return drawer.getVisibility() == VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackEdgeDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Keeps a gesture that starts at the edge and no child took, so that it can open the drawer.
        return trackEdgeDrag(ev) || fromEdge;
    }

    /** Follows a gesture; true when a drag right from the start edge has just opened the drawer. */
    private boolean trackEdgeDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                fromEdge = !g(Gravity.START) && downX < edgeSize;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (fromEdge && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    fromEdge = false;
                    openDrawer();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fromEdge = false;
                break;
        }
        return false;
    }
}
