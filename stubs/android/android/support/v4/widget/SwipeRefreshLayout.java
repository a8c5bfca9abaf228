package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the support library's SwipeRefreshLayout: wraps one content child; a pull down
 * from the top of that child starts a refresh, shown by a spinner over the top of the content.
 */
public class SwipeRefreshLayout extends FrameLayout {

    /** Told when a pull starts a refresh. */
    public interface b_2 {
        void e_();
    }

    private final ProgressBar indicator;
    private final int touchSlop;
    private final float pullDistance;
    private View content;
    private b_2 listener;
    private boolean refreshing;
    private boolean pulling;
    private float downX;
    private float downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 64 * dp;
        indicator = new ProgressBar(context);
        indicator.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = (int) (16 * dp);
        indicator.setLayoutParams(params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
        // Added after the layout's child, so it is drawn over it.
        addView(indicator);
    }

    /** Colours the spinner with the first colour (the library cycles through them). */
    public void setColorSchemeResources(int... colorResIds) {
        indicator.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        indicator.setVisibility(refreshing ? VISIBLE : GONE);
    }

    /** Whether it is refreshing. */
    public boolean b() {
        return refreshing;
    }

    public void setOnRefreshListener(b_2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPull(ev);
        // Keeps a gesture that no child took while enabled, so that it can become a pull.
        return isEnabled();
    }

    /** Follows a gesture; true while it is a pull down from the top of the content. */
    private boolean trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (!pulling && isEnabled() && !refreshing && dy > touchSlop
                        && dy > Math.abs(ev.getX() - downX) && !content.canScrollVertically(-1)) {
                    pulling = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pulling && isEnabled() && ev.getY() - downY > pullDistance) {
                    setRefreshing(true);
                    listener.e_();
                }
                pulling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        return pulling;
    }
}
